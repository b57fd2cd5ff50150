/*
 * Runs one widget command per start, chosen by the Type extra, on the widget ids passed in
 * "appWidgetIds". Update and FirstRun refresh the local "Cars" database from the server under
 * DbLock. They then read up to eight flagged articles, download or reuse each article's image in
 * the "widget" files folder, show the first two, and reset Page. MoveNext and MovePrev step the
 * shared "Page" preference and redraw from the cached images only. The open commands launch
 * UIManager at the article under the tapped side. All work runs inside onStart, and the service
 * then stops itself.
 */
package com.solrevik.carz.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.DbLock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

public class UpdateWidgetService extends Service {

	/**
	 * Directory of the "Cars" database, with a trailing slash. onStart sets it, and every database
	 * method needs it first.
	 */
	private String DB_PATH;
	private static final String DB_NAME = "Cars";
	
	private static String WidgetImagesFolder = "widget";
	
	/**
	 * Values of the Type extra. onStart handles FirstRun the same way as Update.
	 */
	public static final int FirstRun = 1;
	public static final int Update = 2;
	public static final int MoveNext = 3;
	public static final int MovePrev = 4;
	public static final int OpenArticleRight = 5;
	public static final int OpenArticleLeft = 6;
	
	public static final int Delete = 7;
	
	public static final String Type = "Type";
	
	/**
	 * Per-start state that each onStart overwrites and the command methods read.
	 */
	private int type;
	private String path;
	private int[] appWidgetIds;
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		DB_PATH = getDatabasePath(DB_NAME).getParent() + "/";
		
		appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
		// A missing Type gives 0, which matches no case, so the start only stops the service.
		type = intent.getIntExtra(Type, 0);
		path = getFilesDir().getAbsolutePath() + File.separator + WidgetImagesFolder;
		
		// With an empty id array nothing is drawn or opened.
		if(appWidgetIds.length > 0) {
			switch(type) {
			case FirstRun:
			case Update:
				runUpdate();
				break;
			case MovePrev:
			case MoveNext:
				move();
				break;
			case OpenArticleLeft:
			case OpenArticleRight:
				openArticle();
				break;
			}
		}
		stopSelf();
	}
	
	public void openArticle() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);    
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Page holds the index of the left article, so the right side opens Page + 1. For example,
		// Page 4 opens article 5.
		int pos = getApplicationContext().getSharedPreferences("CarBuzz", 0).getInt("Page", 0);
		if(type == OpenArticleRight)
			++pos;
		intent.putExtra("ArticlePos", pos);

		intent.setComponent(new ComponentName(getApplicationContext(), UIManager.class));
		getApplicationContext().startActivity(intent);
	}
	
	/**
	 * Page only takes the values 0, 2, 4 and 6. Next from 6 gives 8, which is above 7 and wraps to
	 * 0. Previous from 0 gives -2, which wraps to 6.
	 */
	public void move() {
		int page = getApplicationContext().getSharedPreferences("CarBuzz", 0).getInt("Page", 0);
		
		if(type == MoveNext) {
			page += 2;
			if(page > 7)
				page = 0;
		}
		else {
			page -= 2;
			if(page < 0)
				page = 6;
		}
		
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("CarBuzz", 0).edit();
		editor.putInt("Page", page);
		editor.commit();
		
		// The article list is read under DbLock, so it does not overlap with runUpdate rewriting
		// the database. Images come only from files runUpdate saved earlier, with no network use.
		DbLock.lock();
		ArrayList<ArticleObject> articles = getLatestArticlesForWidget();
		DbLock.unlock();
		
		RemoteViews views;
		for(int id : appWidgetIds) {
			views = new RemoteViews(getPackageName(), R.layout.widget);
			// With fewer than eight articles, or no database, a side past the last one stays empty.
			if(page < articles.size()) {
				ArticleObject article = articles.get(page);
				views.setImageViewBitmap(R.id.left_image, BitmapFactory.decodeFile(path + File.separator + "widget_" + article.MainImage + ".jpg"));
				views.setTextViewText(R.id.left_text, article.Name);
			}
			if(page + 1 < articles.size()) {
				ArticleObject article = articles.get(page + 1);
				views.setImageViewBitmap(R.id.right_image, BitmapFactory.decodeFile(path + File.separator + "widget_" + article.MainImage + ".jpg"));
				views.setTextViewText(R.id.right_text, article.Name);
			}
			
			int image;
			int i = 0;
			int r = 0;
			while(i < 4) {
				switch(i) {
				case 0:r = R.id.dot_1;break;
				case 1:r = R.id.dot_2;break;
				case 2:r = R.id.dot_3;break;
				case 3:r = R.id.dot_4;break;
				}
				
				// Each dot stands for one pair. For example, page 4 gives 4 / 2 = 2, which lights
				// dot_3.
				if(i == page / 2)
					image = R.drawable.widget_dot_on;
				else
					image = R.drawable.widget_dot_off;
				
				views.setImageViewResource(r, image);
				++i;
			}

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(id, views);
		}
	}
	
	/**
	 * The folder must exist before save writes into it. The database merge must finish before
	 * articles are read, which is why both calls share one lock.
	 */
	private void runUpdate() {
		File folder = new File(path);
		if(!folder.exists())
			folder.mkdir();
		
		DbLock.lock();
		updateApplicationFile();
		ArrayList<ArticleObject> articles = getLatestArticlesForWidget();
		DbLock.unlock();
		
		RemoteViews views = null;
		for(int id : appWidgetIds) {
			views = new RemoteViews(getPackageName(), R.layout.widget);
			if(views == null)
				continue;
			
			// Holds file names with the extension cut off. Each name that matches a current
			// article is removed from it, so what is left afterwards are images no current article
			// uses.
			ArrayList<String> images = getFolderImagesList();
			StringBuilder builder = new StringBuilder();
			File file;
			String image;
			InputStream stream;
			Bitmap bitmap;
			int i = 0;
			for(ArticleObject article : articles) {
				bitmap = null;
				image = "widget_" + article.MainImage;
				// A cached file is reused when it decodes. A file that is missing, or that decodes
				// to null (such as an empty file from a failed save), is downloaded again.
				if(images.contains(image)) {
					if(exist(image + ".jpg"))
						bitmap = BitmapFactory.decodeFile(path + File.separator + image + ".jpg");
					if(bitmap == null) {
						stream = DataConnection.OpenHttpConnection(getBitGravityUrl(article.MainImage, false));
						file = save(image + ".jpg", stream);
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
					images.remove(image);
				} else {
					stream = DataConnection.OpenHttpConnection(getBitGravityUrl(article.MainImage, false));
					file = save(image + ".jpg", stream);
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
				if(builder.length() > 0)
					builder.append(',');
				builder.append(image);
				
				// Only the first two articles are drawn, i = 0 on the left and i = 1 on the right.
				// The rest are downloaded only so that move can show them from disk.
				if(i < 2) {
					if(i == 0) {
						views.setImageViewBitmap(R.id.left_image, bitmap);
						views.setTextViewText(R.id.left_text, article.Name);
					}
					else {
						views.setImageViewBitmap(R.id.right_image, bitmap);
						views.setTextViewText(R.id.right_text, article.Name);
					}
				}
				
				++i;
			}
			
			// Remove images of articles that are no longer shown
			for(String imageFile : images) {
				file = new File(path, imageFile + ".jpg");
				file.delete();
			}
			
			i = 0;
			int image2;
			int r = 0;
			while(i < 4) {
				switch(i) {
				case 0:r = R.id.dot_1;break;
				case 1:r = R.id.dot_2;break;
				case 2:r = R.id.dot_3;break;
				case 3:r = R.id.dot_4;break;
				}
				
				// The first dot is lit to match Page being reset to 0 below.
				if(i == 0)
					image2 = R.drawable.widget_dot_on;
				else
					image2 = R.drawable.widget_dot_off;
				
				views.setImageViewResource(r, image2);
				++i;
			}
			
			SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("CarBuzz", 0).edit();
			editor.putInt("Page", 0);
			editor.commit();
			
			if(views != null) {
				try {
					AppWidgetManager manager = AppWidgetManager.getInstance(this);
					manager.updateAppWidget(id, views);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Returns at most eight articles, newest first, whose Flags have bit 2 set. It returns an
	 * empty list when the database file does not exist. The column order of the SELECT is the
	 * order parserArticle reads by index.
	 */
	private ArrayList<ArticleObject> getLatestArticlesForWidget() {
		ArrayList<ArticleObject> list = new ArrayList<ArticleObject>();
        
        String myPath = DB_PATH + DB_NAME;
    	File dbFile = new File(myPath);
    	
    	if (dbFile.exists())
    	{
        	SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(dbFile
        	          .getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        	
        	String sql = "SELECT Id, Name, Main_Image, All_Images, Date, Lable FROM Articles " +
			 "WHERE (Flags & 2) > 0  ORDER BY Date DESC LIMIT 8";
        	Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
            	list.add(parserArticle(cursor));
            }
            cursor.close();
            db.close();
    	} 
    	
    	return list;
	}
	
	/**
	 * Reads columns by position in getLatestArticlesForWidget's SELECT. Date is multiplied by
	 * 1000, so a stored 1,300,000 becomes 1,300,000,000.
	 */
	private ArticleObject parserArticle(Cursor cursor){
		ArticleObject article = new ArticleObject();
		article.Id = cursor.getInt(0);
		article.Name = getNotNullString(cursor, 1);
		article.MainImage = cursor.getInt(2);
		article.AllImages = getNotNullString(cursor, 3);
		article.Date = cursor.getLong(4) * 1000;
		article.Label = getNotNullString(cursor, 5);
		
		return article;
		
	}
	
	/**
	 * Turns SQL NULL into "" so that Name, AllImages and Label are never null.
	 */
	private String getNotNullString(Cursor cursor, int location) {
		String str = cursor.getString(location);
		if (str != null)
			return str;
		else
			return "";
	}
	
	 private ArrayList<String> getFolderImagesList() {
		 ArrayList<String> filesList = new ArrayList<String>();
		 File folder = new File(path);
		 File[] files = folder.listFiles();
		 
		 String name;
		 if(files != null)
			 for(File file : files) {
				 name = file.getName();
				 // Keeps the part before the first dot. For example, "widget_123.jpg" becomes
				 // "widget_123".
				 filesList.add(name.substring(0, name.indexOf('.')));
			 }
		 
		 return filesList;
	}
	
	 private boolean exist(String name) {
		 File file = new File(path, name);
		 return file.exists();
	}
	
	/**
	 * Always returns the File, even on failure. Callers check its length or whether it decodes.
	 */
	private File save(String name, InputStream stream) {
		File file = new File(path, name);
		FileOutputStream out = null;
		BufferedInputStream buf_in = null;
		try {
			// false means overwrite: an earlier file with the same name is truncated.
			out = new FileOutputStream(file, false);
			buf_in = new BufferedInputStream(stream, 8192);
			byte[] buffer = new byte[8192];
			int len;
			while( ( len = buf_in.read(buffer) ) > 0){
				out.write(buffer,0,len);
			}
		} catch(Exception e) {
			// A failed read leaves no partial file behind: the caller sees an empty one.
			file.delete();
		} finally {
			// Closing happens in finally, so a failed copy still releases the streams. Errors
			// while closing are ignored.
			try {
				out.close();
				stream.close();
				buf_in.close();
			} catch (Exception e2) {}
		}
		
		return file;
	}
	
	/**
	 * Makes sure a local database exists, then reads the stored ArticlesUpdateVersion and asks the
	 * server for changes since that version. Any rows it gets back are merged table by table
	 * through an attached copy of the downloaded file.
	 */
	private void updateApplicationFile()
	{				
		createDataBase();
		
		String myPath = DB_PATH + DB_NAME;
		
		File dbFile = new File(myPath);

		if (dbFile.exists())
		{


			SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(dbFile
					.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

			String version = null;
			
			String sql = "SELECT Value FROM User_Data WHERE Name = 'ArticlesUpdateVersion'";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst())
				version = cursor.getString(0);

			cursor.close();
			
			InputStream is = DataConnection.OpenHttpConnection(getString(R.string.server_url) + "GetDbFileV5.aspx?Version=" + version);

			// A failed or empty download gives a zero-length file, which the check below treats as
			// nothing to apply.
			File file = save("dbTemp.sqlite", is);

			// If Error or no updates
			if (file.length() == 0)
			{
				db.close();
				file.delete();
				return;
			}


			// Try To Attach with the new DB-File
			try
			{
				db.execSQL("ATTACH DATABASE '" + file.getAbsolutePath() + "' AS UpdateDb");
			}
			catch (Exception e)
			{
				// If Error the downloaded file is corrupted
				db.close();
				file.delete();
				return;
			}

			db.beginTransaction(); 

			// Articles lists its columns in the order the local table expects. The other tables
			// use SELECT *, which relies on both sides having the same column order. With OR
			// REPLACE, rows whose key conflicts with an existing one replace it.
			tryToExcute("INSERT OR REPLACE INTO Articles SELECT Id, Name, Date, First_Page_Image, Main_Image, All_Images, Pages_Set, Flags, Lable  FROM UpdateDb.Articles;", db);
			tryToExcute("INSERT OR REPLACE INTO Trims_2 SELECT * FROM UpdateDb.Trims_2;", db);
			tryToExcute("INSERT OR REPLACE INTO Article_Relations SELECT * FROM UpdateDb.Article_Relations;", db);
			tryToExcute("INSERT OR REPLACE INTO Keywords SELECT * FROM UpdateDb.Keywords;", db);
			tryToExcute("INSERT OR REPLACE INTO User_Data SELECT * FROM UpdateDb.User_Data;", db);
			tryToExcute("INSERT OR REPLACE INTO Models SELECT * FROM UpdateDb.Models;", db);
			tryToExcute("INSERT OR REPLACE INTO Manufactures SELECT * FROM UpdateDb.Manufactures;", db);


			// The transaction is marked successful even if some of the inserts failed and were
			// skipped.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("DETACH DATABASE UpdateDb");
			db.close();

			file.delete();

		}

	}
	
	/**
	 * Swallows errors, so one statement failing does not stop the later tables from merging.
	 */
	private void tryToExcute(String str, SQLiteDatabase db)
	{
		try
		{	
			db.execSQL(str);
		}
		catch (Exception Ex)
		{}
	}
	
	/**
	 * Copies the bundled database when the DbExist flag is unset, or when the flag is set but the
	 * file has gone.
	 */
	private void createDataBase() {
		
		SharedPreferences settings = getApplicationContext().getSharedPreferences("CarBuzz", 0);
		boolean firstRunDb = settings.getBoolean("DbExist", false);
		if (!firstRunDb) {
			copyDataBase();
		}
		else{
			String myPath = DB_PATH + DB_NAME;
			
			File dbFile = new File(myPath);
			if (!dbFile.exists()){
				copyDataBase();
			}
		}
	}
	
	/**
	 * Extracts the first entry of the asset Cars.zip into DB_PATH + DB_NAME, then records DbExist
	 * together with a flag keyed by the app's version name. Any exception is swallowed before the
	 * commit, so DbExist stays unset and the next createDataBase tries the copy again.
	 */
	private void copyDataBase() {
		Context ctx = getApplicationContext();
		try {
			InputStream myInput = ctx.getAssets().open("Cars.zip");
			ZipInputStream zip = new ZipInputStream(new BufferedInputStream(myInput)); 
			
			// Only the first entry is read. Any other entries in the archive are ignored.
			zip.getNextEntry();
			// Path to the just created empty db
			String outFileName = DB_PATH + DB_NAME;
			File newDir = new File(DB_PATH);
			if(!newDir.exists())
				newDir.mkdir();
			
			File file = new File(outFileName);
			if(!file.exists())
				file.createNewFile();
			
			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);
	
			// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			while ((length = zip.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
	
			// Close the streams
			myOutput.flush();
			myOutput.close();
			zip.close();
			
			SharedPreferences.Editor editor = ctx.getSharedPreferences("CarBuzz", 0).edit();
			editor.putBoolean("DbExist", true);
			PackageInfo pInfo = null;
			try {
				pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			}catch(Exception e){}
			editor.putBoolean(pInfo.versionName, true);
			editor.commit();
		} 
		catch (Exception e) {}
	}
	
	// Images are grouped into ten-thousands / thousands / hundreds folders
	private String getBitGravityUrl(int ImageId, boolean isSmall)
	{		
		if(ImageId == 0)
			return "";
		
		// For ImageId 123456: tenThousands = 120000, which leaves 3456; thousands = 3000, which
		// leaves 456; hundreds = 400. The path ends in 120000/3000/400/123456.jpg.
		int img = ImageId, tenThousands = 0;
		tenThousands = ( img / 10000 ) * 10000;
		img = img - tenThousands;
		int thousands = 0;
		thousands = ( img / 1000 ) * 1000;
		img = img - thousands;
		int hundreds = 0;
		hundreds = ( img / 100 ) * 100;	
		
			// isSmall adds a Thumbnails/ segment, but every call here passes false.
			return "http://alt-a.bitg.net/nightmobile/cars/images2/" + (isSmall ? "Thumbnails/" : "") + tenThousands + "/" + thousands + "/" + hundreds + "/" + ImageId +  ".jpg";

	}
}
