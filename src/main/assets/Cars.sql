-- Schema and first rows of the bundled database (Cars.zip holds this as an SQLite file).
-- The server's update files use the same tables in the same column order.
CREATE TABLE Articles (Id INTEGER PRIMARY KEY, Name TEXT, Date INTEGER, First_Page_Image INTEGER, Main_Image INTEGER, All_Images TEXT, Pages_Set TEXT, Flags INTEGER, Lable TEXT);
CREATE TABLE Models (Model_Id INTEGER PRIMARY KEY, Manufacture_Id INTEGER, Model_Name TEXT, Model_Main_Images TEXT, Model_All_Images TEXT, Model_Year INTEGER, Model_Small_Image INTEGER, Manufacture_Name TEXT, Price INTEGER, Upcoming INTEGER, Estimated_Price INTEGER, Class INTEGER, Active INTEGER, Date INTEGER, Model_Descritption TEXT, Appearance_Order INTEGER);
CREATE TABLE Manufactures (Manufacture_Id INTEGER PRIMARY KEY, Manufacture_Name TEXT, Manufacture_Image INTEGER, Manufacture_Description TEXT, Active INTEGER, European INTEGER);
CREATE TABLE Trims_2 (Id INTEGER PRIMARY KEY, Model_Id INTEGER, Name TEXT, Body_Style INTEGER, Doors INTEGER, Seats INTEGER, Price INTEGER, Engine TEXT, Engine_Type INTEGER, Horse_Power INTEGER, Horse_Power_RPM INTEGER, Transmition INTEGER, Transmissions_Count INTEGER, Driveline INTEGER, Torque INTEGER, Torque_RPM INTEGER, Fuel_City INTEGER, Fuel_Hwy INTEGER, Top_Speed INTEGER, To_60 REAL, Range INTEGER);
CREATE TABLE Article_Relations (Article_Id INTEGER, Manufacture_Id INTEGER, Model_Id INTEGER, PRIMARY KEY (Article_Id, Manufacture_Id, Model_Id));
CREATE TABLE Keywords (Keyword_Id INTEGER, Keyword_Name TEXT, Article_Id INTEGER, PRIMARY KEY (Keyword_Id, Article_Id));
CREATE TABLE Likes (Model INTEGER, Type INTEGER);
CREATE TABLE Trims_Basket (Trim_Id INTEGER);
CREATE TABLE User_Data (Name TEXT PRIMARY KEY, Value TEXT);
INSERT INTO User_Data VALUES ('User_Id', '0');
INSERT INTO User_Data VALUES ('ArticlesUpdateVersion', '0');
INSERT INTO User_Data VALUES ('UpdateVersion', '0');
INSERT INTO User_Data VALUES ('Bookmarks', '');
INSERT INTO User_Data VALUES ('Favorites_Brands', '');
INSERT INTO User_Data VALUES ('One_Time_Message_Version', '0');
INSERT INTO User_Data VALUES ('History_File_Loaded', 'False');
INSERT INTO User_Data VALUES ('DynamicContent', '{"Table_Titles_New_2":"[{\"Values\":[{\"Type\":\"8\",\"Name\":\"US Brands\"},{\"European Brands\":[{\"Type\":\"9\",\"Name\":\"European Brands\"}]},{\"Type\":\"1\",\"Name\":\"Popular\"},{\"Type\":\"2\",\"Name\":\"First Look\"},{\"Type\":\"3\",\"Name\":\"Buzz Score\"},{\"Type\":\"4\",\"Name\":\"Bookmarks\"},{\"Type\":\"5\",\"Name\":\"My Brands\"},{\"Type\":\"10\",\"Name\":\"Electric\"},{\"Type\":\"11\",\"Name\":\"New Models\"},{\"Type\":\"12\",\"Name\":\"Browse All\"},{\"Type\":\"13\",\"Name\":\"Research\"},{\"Type\":\"14\",\"Name\":\"Comparison\"},{\"Type\":\"6\",\"Name\":\"Settings\"},{\"Type\":\"7\",\"Name\":\"About\"}]}]","Max_Allowed_Dream_Cars":"3","Max_Allowed_My_Car":"2","Popular":"","Show_Trims_For_European_Models":"true","Ads_Active":false,"Ads_Locations":"","Ads_Targeted_Brand":0}');
