/*
 * Keeps one SQLite file of car data, copied out of a zipped asset into the app's database folder,
 * and serves reads and writes against it. Each query method opens the file (taking DbLock), runs
 * SQL, turns rows into ArticleObject, ModelObject, ManufactureObject, TrimObject or KeywordObject
 * through fixed column positions, then closes the cursor and calls close() to release the handle
 * and the lock. Shared state is the single db handle plus cached user id, bookmark list and
 * dynamic JSON content. The constructor copies the database when needed and publishes itself as
 * the static instance, which getInstance hands out only once databaseReady is true. checkDb
 * rebuilds the file when the app version changes and keeps the bookmarks across the rebuild.
 */
package com.solrevik.carz.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.data.KeywordObject;
import com.solrevik.carz.data.ManufactureObject;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.data.TrimObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class DatabaseManager {
	/**
	 * Set by the constructor only when the database file exists, and cleared by checkDb just
	 * before a replacement manager is built.
	 */
	private static DatabaseManager instance;

	private final static String DB_NAME = "Cars";
	/**
	 * Directory of the database file with a trailing slash, for example the parent of
	 * getDatabasePath("Cars") plus "/". Each construction overwrites it, and the copy and recreate
	 * steps build the file path from it.
	 */
	private static String DB_PATH;

	private Context context;
	/**
	 * Open only between openDataBase and close; close sets it back to null.
	 */
	private SQLiteDatabase db;
	private File dbPath;
	/**
	 * True once the file is found or copied without error; getInstance returns null while it is
	 * false.
	 */
	private boolean databaseReady = false;
	/**
	 * Cache of the user id; once it is non-null, getUserId returns it without touching the
	 * database.
	 */
	private String userId;
	/**
	 * Filled by setDynamicContent or getDynamicContent. isMaximumLikesForType and
	 * getPopularArticles read this field directly, so one of those two loaders must run first.
	 */
	private JSONObject dynamicContent;

	public DatabaseManager(Context context) {
		this.context = context;
		// DB_PATH must be set before createDataBase, because copyDataBase builds the output path
		// from it.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";

		createDataBase();

		String outFileName = DB_PATH + DB_NAME;
		dbPath = new File(outFileName);

		// The manager is published only when the file is present; if no file results, the static
		// field keeps whatever it held before.
		if (dbPath.exists())
			instance = this;
	}

	public String getUserId() {

		if (userId != null) {
			return userId;
		}

		try {
			// If no User_Id row exists, userId stays null and null is returned, so the next call
			// queries again.
			Cursor cursor = excuteQuery("SELECT Value FROM User_Data WHERE Name = 'User_Id'");

			if (cursor.moveToFirst()) {
				userId = cursor.getString(0);
			}

			cursor.close();
			close();
		} catch (Exception e) {
			// Releases the handle and the lock when the query failed after the open.
			if (db != null)
				close();
			// On any failure the whole file is replaced from the asset, which drops stored user
			// data. The fallback "0" is only cached, not written to the database.
			recreateDb();
			
			userId = "0";
		}

		return userId;
	}

	public int getKeywordId(String name) {
		int keywordId = 0;

		// Returns 0 when no keyword has that exact name; LIMIT 1 takes the first match.
		Cursor cursor = excuteQuery("SELECT Keyword_Id FROM Keywords WHERE Keyword_Name = '" + escape(name) + "' LIMIT 1");

		if (cursor.moveToFirst()) {
			keywordId = cursor.getInt(0);
		}

		cursor.close();
		close();

		return keywordId;
	}

	public void setUserId(String id) {
		this.userId = id;

		// The cache is updated before the write. UPDATE only changes an existing User_Id row and
		// never inserts one.
		excuteNonQuery("UPDATE User_Data SET Value = '" + escape(id) + "' WHERE Name = 'User_Id'");
	}

	public void setUserData(String name, String data) {
		// Like setUserId, this updates only a row that already exists with that name; an unknown
		// name changes nothing.
		excuteNonQuery("UPDATE User_Data SET Value = '" + escape(data) + "' WHERE Name = '" + escape(name) + "'");
	}

	public String getUserData(String name) {
		String value = "";

		Cursor cursor = excuteQuery("SELECT Value FROM User_Data WHERE Name = '" + escape(name) + "'");

		if (cursor.moveToFirst()) {
			// A missing row and a NULL value both give "".
			value = getNotNullString(cursor, 0);
		}

		cursor.close();
		close();

		return value;
	}

	// Doubles single quotes so the value can be placed inside an SQL string literal
	private static String escape(String value) {
		// For example, O'Neil becomes O''Neil. A null value comes back as null, and string
		// concatenation then places the text null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	public boolean isUserLike(int modelId, int likeTYpe) {
		Cursor cursor = excuteQuery("SELECT Model FROM Likes WHERE Model = " + modelId + " AND Type = " + likeTYpe);
		// True when at least one Likes row matches both the model and the type.
		boolean like = cursor.moveToFirst();

		cursor.close();
		close();

		return like;
	}

	/**
	 * Article ids parsed from the comma separated Bookmarks value in User_Data; null means the
	 * list must be read again on the next access.
	 */
	private ArrayList<Integer> bookmarks;

	public ArrayList<Integer> getBookmarks() {
		if (bookmarks == null) {
			bookmarks = new ArrayList<Integer>();

			// LIKE with no wildcard matches only the Bookmarks name, though SQLite compares ASCII
			// letters without regard to case.
			Cursor cursor = excuteQuery("SELECT Value FROM User_Data WHERE Name LIKE 'Bookmarks'");

			if (cursor.moveToFirst()) {
				String bookmarksStr = cursor.getString(0);

				if (bookmarksStr != null && bookmarksStr.trim().length() > 0) {
					ArrayList<String> bookmarksArrayString = Utils.split(bookmarksStr, ",");

					for (String id : bookmarksArrayString) {
						// Empty pieces from doubled or trailing commas are skipped. Each other
						// piece must be a plain integer for parseInt.
						if (id.length() > 0) {
							bookmarks.add(Integer.parseInt(id));
						}
					}
				}
			}

			cursor.close();
			close();
		}

		return bookmarks;
	}

	public int getBookmarksCount() {
		return getBookmarks().size();
	}

	/**
	 * Rebuilds the whole comma list from the cached ids and writes it back. For example, with
	 * [3,5], adding 8 writes "3,5,8" and removing 5 writes "3". Adding an id that is already
	 * listed appends it a second time.
	 */
	public void setArticleBookmark(boolean isBookmark, int articleId) {
		StringBuilder bookmarksString = new StringBuilder();

		boolean first = true;

		for (Integer bArticleId : getBookmarks()) {
			// The Integer is unboxed, so ids are compared by value.
			if (!isBookmark && articleId == bArticleId) {
				continue;
			}

			if (!first) {
				bookmarksString.append(",");
			}

			bookmarksString.append(bArticleId);

			first = false;
		}

		if (isBookmark) {
			if (!first) {
				bookmarksString.append(",");
			}

			bookmarksString.append(articleId);
		}

		// Dropping the cache makes the next getBookmarks reread the value that was just written.
		bookmarks = null;

		excuteNonQuery("UPDATE User_Data SET Value = '" + bookmarksString + "' WHERE Name LIKE 'Bookmarks'");
	}

	public ArrayList<ArticleObject> getBookmarkedArticles(int limit, int offset) {
		ArrayList<ArticleObject> list = new ArrayList<ArticleObject>();

		StringBuilder bookmarksString = new StringBuilder();

		boolean first = true;

		for (Integer bArticleId : getBookmarks()) {
			if (!first) {
				bookmarksString.append(",");
			}

			bookmarksString.append(bArticleId);

			first = false;
		}

		// With no bookmarks the list is empty and SQLite's empty IN () matches nothing. Results
		// are sorted by Date ascending, unlike most other article lists here.
		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " AND Id IN (" + bookmarksString + ") ORDER BY Date LIMIT " + limit + " OFFSET " + offset);

		while (cursor.moveToNext()) {
			list.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return list;
	}

	public void removeModelFromLikeList(int modelId, int type) {

		excuteNonQuery("DELETE FROM Likes WHERE Model = " + modelId + " AND Type = " + type);
	}

	public void clearLikeList() {

		excuteNonQuery("DELETE FROM Likes");
	}

	/**
	 * Type 2 (dream car) is checked against Max_Allowed_Dream_Cars and any other type against
	 * Max_Allowed_My_Car. dynamicContent must already be loaded and hold numeric values, or
	 * parseInt throws. If no count row comes back, the result is false.
	 */
	public boolean isMaximumLikesForType(int type) {
		boolean like = false;
		// -1 marks that no count row came back, which leaves the result false. For example, with
		// Max_Allowed_Dream_Cars "3" and three type-2 rows, 3 >= 3 gives true.
		int count = -1;

		Cursor cursor = excuteQuery("SELECT COUNT(*) AS CountNumber FROM Likes WHERE Type = " + type);

		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}

		cursor.close();
		close();

		if (count >= 0) {
			if (type == 2) {
				if (count >= Integer.parseInt(dynamicContent.optString("Max_Allowed_Dream_Cars")))
					like = true;
				else
					like = false;
			} else {
				if (count >= Integer.parseInt(dynamicContent.optString("Max_Allowed_My_Car")))
					like = true;
				else
					like = false;
			}
		}

		return like;
	}

	public void addToLikeList(int modelId, int type) {
		excuteNonQuery("INSERT INTO Likes(Model, Type) VALUES (" + modelId + "," + type + ")");
	}

	public void setDynamicContent(JSONObject obj) {
		// The in-memory copy is replaced even if the write that follows fails.
		dynamicContent = obj;

		// Single quotes in the JSON text are doubled so the whole text fits in one SQL string
		// literal.
		Cursor cursor = excuteQuery("UPDATE User_Data SET Value = '" + obj.toString().replace("'", "''") + "' WHERE Name = 'DynamicContent'");

		// rawQuery does not run the statement until the cursor is first moved, so this call is
		// what runs the UPDATE.
		cursor.moveToFirst();

		cursor.close();

		close();
	}

	public JSONObject getDynamicContent() {

		if (dynamicContent == null) {
			String dyamic = null;

			Cursor cursor = excuteQuery("SELECT Value FROM User_Data WHERE Name = 'DynamicContent'");

			if (cursor.moveToFirst()) {
				dyamic = cursor.getString(0);
			}

			cursor.close();
			close();

			// Any parse failure, including a missing row, is swallowed. The field stays null, null
			// is returned and the next call queries again.
			try {
				dynamicContent = new JSONObject(dyamic);
			} catch (Exception e) {
			}
		}

		return dynamicContent;
	}

	public ManufactureObject getManufacture(int id) {
		ManufactureObject obj = null;

		Cursor cursor = excuteQuery("SELECT * FROM Manufactures WHERE Manufacture_Id = " + id);

		if (cursor.moveToFirst()) {
			obj = parserManufacture(cursor);
		}

		cursor.close();
		close();

		return obj;
	}
	
	public ManufactureObject getManufacture(String name) {
		ManufactureObject obj = null;

		// LIKE matches the name without regard to ASCII case, and % or _ inside the name act as
		// wildcards. Only the first row is used, and null is returned when nothing matches.
		Cursor cursor = excuteQuery("SELECT * FROM Manufactures WHERE Manufacture_Name LIKE '" + escape(name) + "'");

		if (cursor.moveToFirst()) {
			obj = parserManufacture(cursor);
		}

		cursor.close();
		close();

		return obj;
	}

	public ModelObject getModel(int id) {
		ModelObject obj = null;

		// Inactive models give null.
		Cursor cursor = excuteQuery(ModelSearchQuery + " WHERE Model_Id = " + id + " AND Active = 1");

		if (cursor.moveToFirst()) {
			obj = parseModel(cursor);
		}

		cursor.close();
		close();

		return obj;
	}

	public ArrayList<ArticleObject> getReviewArticles(int limit, int offset) {
		ArrayList<ArticleObject> artilcles = new ArrayList<ArticleObject>();

		// Active articles that also carry the review flag, newest first, paged by limit and
		// offset.
		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " AND " + ArticleObject.DbFlagQuery(ArticleObject.FlagReview, true) + " ORDER BY Date DESC LIMIT " + limit + " OFFSET " + offset);

		while (cursor.moveToNext()) {
			artilcles.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return artilcles;
	}

	public int getNumberOfBookmarkedArticles() {
		int number = 0;

		// Counts by the per-article Bookmark column that setArticleBookmark(String, boolean)
		// writes, which is separate from the Bookmarks list in User_Data.
		Cursor cursor = excuteQuery("SELECT COUNT(*) AS BookmarkCount FROM Articles WHERE Bookmark = 'true'");

		if (cursor.moveToFirst()) {
			number = cursor.getInt(0);
		}

		cursor.close();
		close();

		return number;
	}

	public ArrayList<ArticleObject> getArticlesForKeywordId(int id, int limit, int offset) {
		ArrayList<ArticleObject> artilcles = new ArrayList<ArticleObject>();

		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE Id IN (SELECT Article_Id FROM Keywords WHERE Keyword_Id = " + id + ") AND " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " ORDER BY Date DESC LIMIT " + limit + " OFFSET " + offset);

		while (cursor.moveToNext()) {
			artilcles.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return artilcles;
	}

	public ArrayList<ArticleObject> getPopularArticles(int limit, int offset) {
		ArrayList<ArticleObject> artilcles = new ArrayList<ArticleObject>();

		ArrayList<String> args = new ArrayList<String>();
		// org.json optString gives "" for a missing key, which yields an empty IN list and no
		// rows. Each id is bound as a parameter rather than spliced into the SQL.
		String inList = inListPlaceholders(dynamicContent.optString("Popular"), args);

		// With no ORDER BY, rows come back in whatever order SQLite returns them, not in the order
		// of the Popular list.
		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE Id IN (" + inList + ") AND " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " LIMIT " + limit + " OFFSET " + offset, args.toArray(new String[args.size()]));

		while (cursor.moveToNext()) {
			artilcles.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return artilcles;
	}

	public boolean isManufactureEuropean(int id) {

		Cursor cursor = excuteQuery("SELECT Manufacture_Id FROM Manufactures WHERE Manufacture_Id = " + id + " AND European = 1");

		boolean european = cursor.moveToFirst();

		cursor.close();
		close();

		return european;
	}

	public ArrayList<ArticleObject> getManufactureArticles(int manufactureId, int limit, int offset) {
		ArrayList<ArticleObject> artilcles = new ArrayList<ArticleObject>();

		// Articles linked to the manufacturer through Article_Relations, newest first.
		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE Id IN (SELECT Article_Id FROM Article_Relations WHERE Manufacture_Id =" + manufactureId + ") AND " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " ORDER BY Date DESC LIMIT " + limit + " OFFSET " + offset);

		while (cursor.moveToNext()) {
			artilcles.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return artilcles;
	}

	public ArrayList<ManufactureObject> getUsManufactures() {
		ArrayList<ManufactureObject> manufactuctures = new ArrayList<ManufactureObject>();

		// Active manufacturers with European = 0, sorted by name; getUkManufactures is the same
		// query with European = 1.
		Cursor cursor = excuteQuery("SELECT * FROM Manufactures WHERE Active = 1 AND European = 0 ORDER BY Manufacture_Name");

		while (cursor.moveToNext()) {
			manufactuctures.add(parserManufacture(cursor));
		}

		cursor.close();
		close();

		return manufactuctures;
	}

	public ArrayList<ManufactureObject> getUkManufactures() {
		ArrayList<ManufactureObject> manufactuctures = new ArrayList<ManufactureObject>();

		Cursor cursor = excuteQuery("SELECT * FROM Manufactures WHERE Active = 1 AND European = 1 ORDER BY Manufacture_Name");

		while (cursor.moveToNext()) {
			manufactuctures.add(parserManufacture(cursor));
		}

		cursor.close();
		close();

		return manufactuctures;
	}

	public ArrayList<ManufactureObject> getAllManufactures() {
		ArrayList<ManufactureObject> manufactuctures = new ArrayList<ManufactureObject>();

		Cursor cursor = excuteQuery("SELECT * FROM Manufactures WHERE Active = 1 ORDER BY Manufacture_Name");

		while (cursor.moveToNext()) {
			manufactuctures.add(parserManufacture(cursor));
		}

		cursor.close();
		close();

		return manufactuctures;
	}

	public ArrayList<ModelObject> getModelsRelatedToArticle(int id) {
		ArrayList<ModelObject> models = new ArrayList<ModelObject>();
		
		// At most two active models linked to the article.
		Cursor cursor = excuteQuery(ModelSearchQuery + " WHERE Model_Id IN (SELECT DISTINCT Model_Id FROM  Article_Relations WHERE Article_Id = " + id + ") AND Active=1 LIMIT 2");

		while (cursor.moveToNext()) {
			models.add(parseModel(cursor));
		}

		cursor.close();
		close();

		return models;
	}

	public ArrayList<ModelObject> getUpcomingModels() {
		ArrayList<ModelObject> models = new ArrayList<ModelObject>();

		// The ten active models with the latest Date; the Upcoming column is not tested.
		Cursor cursor = excuteQuery(ModelSearchQuery + " WHERE Active = 1 ORDER BY Date DESC LIMIT 10");

		while (cursor.moveToNext()) {
			models.add(parseModel(cursor));
		}

		cursor.close();
		close();

		return models;
	}

	public ArrayList<ModelObject> getAllManufactureModels(int manufactureId) {
		ArrayList<ModelObject> models = new ArrayList<ModelObject>();

		// Appearance_Order is sorted descending, so the highest value comes first.
		Cursor cursor = excuteQuery(ModelSearchQuery + " WHERE Manufacture_Id = " + manufactureId + " AND Active = 1 ORDER BY Appearance_Order DESC");

		while (cursor.moveToNext()) {
			models.add(parseModel(cursor));
		}

		cursor.close();
		close();

		return models;
	}

	public int getModelsCount(int manufactureId) {
		int count = 0;

		Cursor cursor = excuteQuery("SELECT COUNT(*) AS ModelsCount FROM Models WHERE Manufacture_Id = " + manufactureId + " AND Active = 1");

		if (cursor.moveToNext()) {

			count = cursor.getInt(0);
		}

		cursor.close();
		close();

		return count;
	}

	public int getSameClassCount(ModelObject obj) {
		int count = 0;

		// Counts active models in the same class from other manufacturers, the same set that
		// getSameClassModels returns.
		Cursor cursor = excuteQuery("SELECT COUNT (*) FROM Models WHERE Class = " + obj.ClassId + " AND Manufacture_Id != " + obj.ManufactureId + " AND Active = 1 ORDER BY Appearance_Order");

		if (cursor.moveToNext()) {

			count = cursor.getInt(0);
		}

		cursor.close();
		close();

		return count;
	}

	public ArrayList<ModelObject> getSameClassModels(ModelObject obj) {
		ArrayList<ModelObject> list = new ArrayList<ModelObject>();

		Cursor cursor = excuteQuery(ModelSearchQuery + " WHERE Active = 1 AND Class = " + obj.ClassId + " AND Manufacture_Id != " + obj.ManufactureId);

		while (cursor.moveToNext()) {

			list.add(parseModel(cursor));
		}

		cursor.close();
		close();

		return list;
	}

	public boolean isTrimInBasket(int trimId) {

		Cursor cursor = excuteQuery("SELECT Trim_Id FROM Trims_Basket WHERE Trim_Id = " + trimId);

		boolean exist = cursor.moveToNext();

		cursor.close();
		close();

		return exist;
	}

	public void removeTrimFromBasket(int trimId) {

		excuteNonQuery("DELETE FROM Trims_Basket WHERE Trim_Id = " + trimId);
	}

	public void addTrimToBasket(int trimId) {

		// The basket table is filled positionally with a single value, the trim id.
		excuteNonQuery("INSERT INTO Trims_Basket VALUES (" + trimId + ")");
	}

	public ArrayList<TrimObject> getTrimsInBasket() {
		ArrayList<TrimObject> list = new ArrayList<TrimObject>();

		// SELECT * means the Trims_2 column order must match the indexes read in parseTrim.
		Cursor cursor = excuteQuery("SELECT * FROM Trims_2 WHERE Id IN (SELECT Trim_Id FROM Trims_Basket)");

		while (cursor.moveToNext()) {

			list.add(parseTrim(cursor));
		}

		cursor.close();
		close();

		return list;
	}

	public ArticleObject getArticle(int id) {
		ArticleObject obj = null;

		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE Id = " + id);

		// If several rows share the id, the last one read wins. No Active filter is applied here,
		// unlike the list queries.
		while (cursor.moveToNext()) {

			obj = parserArticle(cursor);
		}

		cursor.close();
		close();

		return obj;
	}

	public Hashtable<String, ArticleObject> getArticles(String ids) {
		Hashtable<String, ArticleObject> list = new Hashtable<String, ArticleObject>();

		ArrayList<String> args = new ArrayList<String>();
		// For example, "4, 9" gives "?,?" with args ["4","9"].
		String inList = inListPlaceholders(ids, args);

		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " AND Id IN (" + inList + ")", args.toArray(new String[args.size()]));

		while (cursor.moveToNext()) {
			ArticleObject obj = parserArticle(cursor);

			// Keys are the id as text, and a repeated id replaces the earlier entry.
			list.put(String.valueOf(obj.Id), obj);
		}

		cursor.close();
		close();

		return list;
	}

	private String getNotNullString(Cursor cursor, int location) {
		String str = cursor.getString(location);

		return str == null ? "" : str;
	}

	public ArrayList<ArticleObject> getArticlesForManufactureId(int id) {
		ArrayList<ArticleObject> articles = new ArrayList<ArticleObject>();

		// The eleven newest active articles linked to the manufacturer.
		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE Id IN (SELECT DISTINCT Article_Id FROM Article_Relations WHERE Manufacture_Id = " + id + ") AND " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " ORDER BY Date DESC LIMIT 11");

		while (cursor.moveToNext()) {
			articles.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return articles;
	}

	public ArrayList<ArticleObject> getArticlesForModelId(int id, int limit, int offset) {
		ArrayList<ArticleObject> articles = new ArrayList<ArticleObject>();

		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE Id IN (SELECT Article_Id FROM Article_Relations WHERE Model_Id = " + id + ") AND " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " ORDER BY Date DESC LIMIT " + limit + " OFFSET " + offset);

		while (cursor.moveToNext()) {
			articles.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return articles;
	}

	public ArticleObject getTopStoryArticle() {
		ArticleObject obj = null;

		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " AND " + ArticleObject.DbFlagQuery(ArticleObject.FlagTopStory, true) + " ORDER BY Date DESC LIMIT 1");

		if (cursor.moveToFirst()) {
			obj = parserArticle(cursor);
		}

		cursor.close();
		close();

		return obj;
	}

	public int getNumberOfTrims(int modelId) {
		int count = 0;

		Cursor cursor = excuteQuery("SELECT COUNT(Id) AS Count FROM Trims_2 WHERE Model_Id = " + modelId);

		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}

		cursor.close();
		close();

		return count;
	}

	public ArrayList<KeywordObject> getKeywordRelatedToArticle(int id) {
		ArrayList<KeywordObject> list = new ArrayList<KeywordObject>();

		// Column 0 is the name and column 1 the id. GROUP BY folds duplicate name and id pairs
		// into one row.
		Cursor cursor = excuteQuery("SELECT Keyword_Name, Keyword_Id FROM Keywords WHERE Article_Id = " + id + " GROUP BY Keyword_Name, Keyword_Id");

		while (cursor.moveToNext()) {
			KeywordObject obj = new KeywordObject();
			obj.Id = cursor.getInt(1);
			obj.Name = cursor.getString(0);

			list.add(obj);
		}

		cursor.close();
		close();

		return list;
	}

	public ArrayList<KeywordObject> getAllKeywrodsList(int limit) {
		ArrayList<KeywordObject> list = new ArrayList<KeywordObject>();

		// Keywords are ranked by how many rows they have, excluding Article_Id 0. Possition is the
		// 0-based rank, so the most used keyword gets 0.
		Cursor cursor = excuteQuery("SELECT Keyword_Name, Keyword_Id, COUNT(*) AS ArticlesCount FROM Keywords WHERE Article_Id != 0 GROUP BY Keyword_Name, Keyword_Id ORDER BY ArticlesCount DESC LIMIT " + limit);

		int pos = 0;

		while (cursor.moveToNext()) {
			KeywordObject obj = new KeywordObject();
			obj.Id = cursor.getInt(1);
			obj.Name = cursor.getString(0);
			obj.Possition = pos;

			pos++;

			list.add(obj);
		}

		cursor.close();
		close();

		return list;
	}

	public ArrayList<String> getManufacturesNameForNewLable() {
		ArrayList<String> ids = new ArrayList<String>();

		// Article dates are stored in seconds (parserArticle scales them by 1000). strftime('%s',
		// 'now', 'start of day') gives the seconds at the start of the current UTC day, so only
		// articles dated after that are counted.
		Cursor cursor = excuteQuery("SELECT Manufacture_Name FROM Manufactures WHERE Manufacture_Id IN(SELECT DISTINCT Manufacture_Id FROM Article_Relations WHERE Article_Id IN (SELECT Id FROM Articles WHERE Date > strftime('%s', 'now', 'start of day')))");

		while (cursor.moveToNext()) {
			ids.add(getNotNullString(cursor, 0));
		}

		cursor.close();
		close();

		return ids;
	}

	public void setArticleBookmark(String id, boolean bookmark) {
		openDataBase();

		// Concatenating the boolean writes the literal text 'true' or 'false', which the Bookmark
		// = 'true' queries test. The id is bound as a parameter.
		db.execSQL("UPDATE Articles SET Bookmark = '" + bookmark + "' WHERE Id = ?", new Object[] { id });

		close();
	}

	public ArrayList<ArticleObject> getFavoritesBrandsArticles(int limit, int offset) {
		ArrayList<ArticleObject> array = new ArrayList<ArticleObject>();

		ArrayList<String> args = new ArrayList<String>();
		// getUserData finishes its own open and close before the article query opens the file
		// again.
		String inList = inListPlaceholders(getUserData("Favorites_Brands"), args);

		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE Id IN (SELECT Article_Id FROM Article_Relations WHERE Manufacture_Id IN(" + inList + ")) AND " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " ORDER BY Date DESC LIMIT " + limit + " OFFSET " + offset, args.toArray(new String[args.size()]));

		while (cursor.moveToNext()) {
			array.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return array;
	}

	public ArrayList<ArticleObject> getArticlesForMainScreenStartingFromIndex(int index) {
		ArrayList<ArticleObject> array = new ArrayList<ArticleObject>();

		// Pages of ten active articles, newest first, skipping index rows.
		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + "  ORDER BY Date DESC LIMIT 10 OFFSET " + index);

		while (cursor.moveToNext()) {
			array.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return array;
	}

	public ArrayList<ArticleObject> getBookmarkedArticles() {
		ArrayList<ArticleObject> array = new ArrayList<ArticleObject>();

		// Uses the per-article Bookmark column, not the User_Data list, with no paging.
		Cursor cursor = excuteQuery(ArticleSearchQuery + " WHERE " + ArticleObject.DbFlagQuery(ArticleObject.FlagActive, true) + " AND Bookmark = 'true' ORDER BY Date DESC");

		while (cursor.moveToNext()) {
			array.add(parserArticle(cursor));
		}

		cursor.close();
		close();

		return array;
	}

	public ArrayList<ManufactureObject> getManufactureRelatedToArticleId(int id) {
		ArrayList<ManufactureObject> list = new ArrayList<ManufactureObject>();

		Cursor cursor = excuteQuery("SELECT * FROM Manufactures WHERE Manufacture_Id IN (SELECT Manufacture_Id FROM Article_Relations WHERE Article_Id = " + id + ") AND Active=1");

		while (cursor.moveToNext()) {
			ManufactureObject obj = parserManufacture(cursor);

			list.add(obj);
		}

		cursor.close();
		close();

		return list;
	}

	public String getManufactureNameRelatedToArticle(int id) {
		String name = null;

		// Returns null when no active manufacturer is linked; otherwise it returns the first name
		// found.
		Cursor cursor = excuteQuery("SELECT Manufacture_Name FROM Manufactures WHERE Manufacture_Id IN (SELECT Manufacture_Id FROM Article_Relations WHERE Article_Id = " + id + ") AND Active=1 LIMIT 1");

		if (cursor.moveToNext()) {
			name = cursor.getString(0);
		}

		cursor.close();
		close();

		return name;
	}

	public ArrayList<TrimObject> getTrimsForModel(int modelId) {
		ArrayList<TrimObject> array = new ArrayList<TrimObject>();

		// Cheapest trim first.
		Cursor cursor = excuteQuery("SELECT * FROM Trims_2 WHERE Model_Id = " + modelId + " ORDER BY Price");

		while (cursor.moveToNext()) {
			array.add(parseTrim(cursor));
		}

		cursor.close();
		close();

		return array;
	}

	public String getTrimText(String value, String unit) {

		// value must be non-null. For example, "" gives "N/A" and "300" with " hp" gives "300 hp".
		return value.equals("") ? "N/A" : value + unit;
	}

	public int countSearchResultsForQueryString(String query) {
		int count = 0;

		// The given query runs as a subquery, for example SELECT COUNT(*) FROM (SELECT * FROM
		// Models WHERE Active = 1).
		Cursor cursor = excuteQuery("SELECT COUNT(*) FROM (" + query + ")");

		if (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}

		cursor.close();
		close();

		return count;
	}

	/**
	 * str must select the ModelSearchQuery columns in the same order, because parseModel reads by
	 * position. Note that the parameters are (offset, limit) while the SQL appends LIMIT before
	 * OFFSET.
	 */
	public ArrayList<ModelObject> excuteResearchString(String str, int offset, int limit) {
		ArrayList<ModelObject> list = new ArrayList<ModelObject>();

		Cursor cursor = excuteQuery(str + " LIMIT " + limit + " OFFSET " + offset);

		while (cursor.moveToNext()) {
			list.add(parseModel(cursor));
		}

		cursor.close();
		close();

		return list;
	}

	public int getTrimsBasketCount() {
		int count = 0;

		Cursor cursor = excuteQuery("SELECT COUNT(*) AS TrimsCount FROM Trims_Basket");

		if (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}

		cursor.close();
		close();

		return count;
	}

	public void AttatchUpdateDatabase() {
		openDataBase();

		try {
			// Attaches dbTemp.sqlite from the app's files directory under the alias UpdateDb. If
			// the attach fails, the handle and lock are released and nothing is merged.
			db.execSQL("ATTACH DATABASE '" + context.getFilesDir().getAbsolutePath() + "/dbTemp.sqlite' AS UpdateDb");
		} catch (Exception e) {
			close();

			return;
		}

		// All seven copies run in one transaction. Each failure is swallowed by tryToExcute, so
		// the transaction is still marked successful with whatever statements did succeed.
		db.beginTransaction();

		// Articles is copied through a named column list: Id, Name, Date, First_Page_Image,
		// Main_Image, All_Images, Pages_Set, Flags, Lable. The local table's columns must be in
		// that order. INSERT OR REPLACE overwrites rows with a conflicting key.
		tryToExcute("INSERT OR REPLACE INTO Articles SELECT Id, Name, Date, First_Page_Image, Main_Image, All_Images, Pages_Set, Flags, Lable  FROM UpdateDb.Articles;");
		tryToExcute("INSERT OR REPLACE INTO Trims_2 SELECT * FROM UpdateDb.Trims_2;");
		tryToExcute("INSERT OR REPLACE INTO Article_Relations SELECT * FROM UpdateDb.Article_Relations;");
		tryToExcute("INSERT OR REPLACE INTO Keywords SELECT * FROM UpdateDb.Keywords;");
		tryToExcute("INSERT OR REPLACE INTO User_Data SELECT * FROM UpdateDb.User_Data;");
		tryToExcute("INSERT OR REPLACE INTO Models SELECT * FROM UpdateDb.Models;");
		tryToExcute("INSERT OR REPLACE INTO Manufactures SELECT * FROM UpdateDb.Manufactures;");

		db.setTransactionSuccessful();

		db.endTransaction();

		// SQLite refuses DETACH inside an open transaction, so the detach must come after
		// endTransaction.
		db.execSQL("DETACH DATABASE UpdateDb");

		close();
	}

	private void tryToExcute(String str) {

		try {
			// Any error is dropped so that the remaining merge statements still run.
			db.execSQL(str);
		} catch (Exception e) {
		}
	}

	private ArticleObject parserArticle(Cursor cursor) {
		ArticleObject obj = new ArticleObject();

		// The indexes follow ArticleSearchQuery: Id, Name, Main_Image, All_Images, Date, Lable,
		// Flags.
		obj.Id = cursor.getInt(0);
		obj.Name = getNotNullString(cursor, 1);
		obj.MainImage = cursor.getInt(2);
		obj.AllImages = getNotNullString(cursor, 3);
		// Seconds are turned into milliseconds, for example 86400 becomes 86400000.
		obj.Date = cursor.getLong(4) * 1000;
		obj.Label = getNotNullString(cursor, 5);
		obj.Flags = cursor.getInt(6);

		return obj;
	}

	private ModelObject parseModel(Cursor cursor) {
		ModelObject obj = new ModelObject();

		// The indexes 0 to 14 follow the fifteen columns of ModelSearchQuery in order.
		obj.Id = cursor.getInt(0);
		obj.ManufactureId = cursor.getInt(1);
		obj.Name = getNotNullString(cursor, 2);
		obj.MainImages = getNotNullString(cursor, 3);
		obj.AllImages = getNotNullString(cursor, 4);
		obj.Year = cursor.getInt(5);
		obj.SmallImage = cursor.getInt(6);
		obj.ManufactureName = getNotNullString(cursor, 7);
		obj.setPrice(cursor.getInt(8));
		// Small integer flags become booleans, where any positive value means true.
		obj.Upcoming = cursor.getShort(9) > 0;
		obj.EstimatedPrice = cursor.getShort(10) > 0;
		obj.ClassId = cursor.getInt(11);
		obj.Active = cursor.getShort(12) > 0;
		obj.Date = cursor.getLong(13) * 1000;
		obj.Description = getNotNullString(cursor, 14);

		return obj;
	}

	private ManufactureObject parserManufacture(Cursor cursor) {
		ManufactureObject obj = new ManufactureObject();

		// Reads the first four columns of SELECT * FROM Manufactures, so that table must start
		// with id, name, image id and description.
		obj.Id = cursor.getInt(0);
		obj.Name = getNotNullString(cursor, 1);
		obj.ImageId = cursor.getInt(2);
		obj.Description = getNotNullString(cursor, 3);

		return obj;
	}

	private TrimObject parseTrim(Cursor cursor) {
		TrimObject obj = new TrimObject();

		obj.Id = cursor.getInt(0);
		obj.ModelId = cursor.getInt(1);
		obj.Name = getNotNullString(cursor, 2);
		obj.BodyStyle = (byte) cursor.getInt(3);
		obj.Doors = (byte) cursor.getInt(4);
		obj.Seats = (byte) cursor.getInt(5);
		obj._price = cursor.getInt(6);
		obj.Engine = getNotNullString(cursor, 7);
		// The stored integer is used as an enum ordinal, for example 0 picks the first constant. A
		// value outside the enum's range throws.
		obj.EngineType = TrimObject.EngineTypes.values()[cursor.getInt(8)];
		obj.HorsePower = cursor.getInt(9);
		obj.HorsePowerRPM = cursor.getInt(10);
		// Same ordinal rule as EngineType, here for TransmissionType.
		obj.Transmission = TrimObject.TransmissionType.values()[cursor.getInt(11)];
		obj.TransmissionsCount = (byte) cursor.getInt(12);
		obj.Driveline = TrimObject.DrivelineTypes.values()[cursor.getInt(13)];
		obj.Torque = cursor.getInt(14);
		obj.TorqueRPM = cursor.getInt(15);
		// Byte fields keep only the low eight bits, so stored values must fit in a byte.
		obj.FuelCity = (byte) cursor.getInt(16);
		obj.FuelHwy = (byte) cursor.getInt(17);
		obj.TopSpeed = cursor.getInt(18);
		obj.To60 = cursor.getFloat(19);
		obj.Range = cursor.getInt(20);

		return obj;
	}

	private void excuteNonQuery(String query) {
		openDataBase();

		// Opens and closes around a single statement, so callers never hold the lock afterwards.
		db.execSQL(query);

		close();
	}

	private Cursor excuteQuery(String query) {
		String str = query;
		if (query == null) {
			// A null query is replaced by a query on Model_Id 0, so callers still get a cursor to
			// close.
			str = "SELECT * FROM Models WHERE Model_Id = 0";
		}

		openDataBase();

		// The caller owns the cursor and must close it and then call close(), which releases the
		// lock taken by openDataBase.
		return db.rawQuery(str, null);
	}

	private Cursor excuteQuery(String query, String[] args) {
		openDataBase();

		// The values in args fill the ? placeholders in order.
		return db.rawQuery(query, args);
	}

	// Turns a comma separated list into "?,?,..." placeholders and collects the values as arguments
	private static String inListPlaceholders(String values, ArrayList<String> args) {
		StringBuilder placeholders = new StringBuilder();

		if (values != null) {
			// For example, "4, 9,,4" splits into "4", " 9", "", "4"; after trimming and skipping
			// the empty piece it gives "?,?,?" with args ["4","9","4"].
			for (String value : values.split(",")) {
				String item = value.trim();

				if (item.length() == 0) {
					continue;
				}

				if (placeholders.length() > 0) {
					placeholders.append(",");
				}

				placeholders.append("?");
				args.add(item);
			}
		}

		return placeholders.toString();
	}

	private void openDataBase() {
		// The lock is taken before opening and is released only by close, so each open must be
		// paired with exactly one close.
		DbLock.lock();

		db = SQLiteDatabase.openDatabase(dbPath.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	public static DatabaseManager getInstance() {
		// Hands out the manager only when its file is ready; otherwise null.
		return instance.databaseReady ? instance : null;
	}

	private void createDataBase() {
		// DbExist in the CarBuzz preferences is set by copyDataBase. A copy runs when the flag is
		// false or when the file has gone missing.
		boolean dbExist = context.getSharedPreferences("CarBuzz", Context.MODE_PRIVATE).getBoolean("DbExist", false);

		if (!dbExist)
			copyDataBase();
		else {
			String outFileName = DB_PATH + DB_NAME;
			File file = new File(outFileName);

			if (!file.exists()) {
				copyDataBase();
			} else {
				databaseReady = true;
			}
		}
	}

	public void checkDb() {
		// copyDataBase stores a true flag under the app's version name, so a version with no flag
		// has not had its database copied yet.
		SharedPreferences prefs = context.getSharedPreferences("CarBuzz", Context.MODE_PRIVATE);

		PackageInfo pInfo = null;

		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

		} catch (Exception e) {
		}

		// A new app version ships a new bundled database; keep the user's bookmarks across the swap
		if (!prefs.getBoolean(pInfo.versionName, false)) {
			// Bookmarks are read before the file is replaced, because recreateDb overwrites
			// User_Data with the asset's copy.
			String bookmarks = getUserData("Bookmarks");

			// Bookmarks are restored only when the fresh copy succeeded.
			if (recreateDb())
				setUserData("Bookmarks", bookmarks);

			instance = null;

			// The new manager finds DbExist set and the file present, marks itself ready and
			// replaces the static instance.
			new DatabaseManager(context);
		}
	}

	/**
	 * Deletes the file and copies it again from the asset, returning whether the copy succeeded.
	 */
	public boolean recreateDb() {
		String path = DB_PATH + DB_NAME;
		File file = new File(path);

		if (file.exists())
			file.delete();

		databaseReady = false;

		copyDataBase();

		return databaseReady;
	}

	private void copyDataBase() {
		try {
			InputStream myInput = context.getAssets().open("Cars.zip");

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(myInput));

			// Only the first entry of Cars.zip is copied.
			zis.getNextEntry();

			String outFileName = DB_PATH + DB_NAME;

			File file = new File(DB_PATH);

			// mkdir creates only the last directory level.
			if (!file.exists())
				file.mkdir();

			file = new File(outFileName);

			if (!file.exists()) {
				file.createNewFile();
			}

			OutputStream myOutput = new FileOutputStream(outFileName);

			byte[] buffer = new byte[1024];

			int length;

			// read returns -1 at the end of the entry, which ends the loop.
			while ((length = zis.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			zis.close();

			SharedPreferences.Editor editor = context.getSharedPreferences("CarBuzz", Context.MODE_PRIVATE).edit();

			editor.putBoolean("DbExist", true);

			PackageInfo pInfo = null;

			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			} catch (Exception e) {
			}

			// Marks the current version as holding a fresh copy, which checkDb looks for.
			editor.putBoolean(pInfo.versionName, true);

			editor.commit();

			databaseReady = true;
		} catch (Exception e) {
			// Any failure during the copy or the preference write leaves the manager marked not
			// ready.
			databaseReady = false;
		}
	}

	public void close() {

		// Must follow each openDataBase exactly once; it drops the handle and then releases the
		// lock.
		db.close();
		db = null;

		DbLock.unlock();
	}

	/**
	 * Public so that callers can build search strings for excuteResearchString. The trailing space
	 * lets a WHERE clause be appended, and the column order fixes the indexes parseModel reads.
	 */
	public final static String ModelSearchQuery = "SELECT Model_Id, Manufacture_Id, Model_Name, Model_Main_Images, Model_All_Images, Model_Year, Model_Small_Image, Manufacture_Name, Price, Upcoming, Estimated_Price, Class, Active,Date, Model_Descritption FROM Models ";
	/**
	 * The column order fixes the indexes parserArticle reads; the trailing space allows a WHERE
	 * clause to be appended.
	 */
	private final static String ArticleSearchQuery = "SELECT Id, Name, Main_Image, All_Images, Date, Lable, Flags FROM Articles ";
}
