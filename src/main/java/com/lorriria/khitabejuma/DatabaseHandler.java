/*
 * Opens the app's SQLite database, creating the notifications, category and records tables on
 * first use. It wraps raw inserts, updates, deletes and queries over one shared SQLiteDatabase
 * field. The constructor opens the writable database at once. startBulkUpdate and
 * completeBulkUpdate bracket a transaction on that same field, which insert and update use without
 * reopening it. Besides storage, it checks connectivity and sends a HEAD request for click
 * reports.
 */
package com.lorriria.khitabejuma;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.androidquery.AQuery;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String TAG = "Database Handler";
	private static final String DATABASE_NAME = "dnf_khutbat";
	private static final int DATABASE_VERSION = 1;
	private static final int CALLBACK = 0;
	Context _context;
	private ArrayList<HashMap<String, String>> rssItemList;
	private Config config;
	SQLiteDatabase db;
	DatabaseHandler dbHelper;
	AQuery aq;
	
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_context = context;
		config = new Config(_context);
		// Opening the database here runs onCreate on a fresh install, so the tables exist before
		// any other call.
		db = getWritableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// In SQLite, DEFAULT 255 sets the value stored when an insert leaves that column out, and
		// VARCHAR lengths are not enforced. downloadedVid has no default and stays NULL until
		// DownloadTask writes the saved file name.
		String records_table = "CREATE TABLE IF NOT EXISTS \"records\" " +
		"(\"_id\" " +
		"INTEGER PRIMARY KEY " +
		" AUTOINCREMENT " +
		" NOT NULL ," +
		"\"serverId\" INTEGER , " +
		"\"seq\" INTEGER , " +
		"\"title\" VARCHAR DEFAULT 255, " +
		"\"duration\" VARCHAR DEFAULT 255, " +
		"\"textlong\" VARCHAR DEFAULT 255, " +
		"\"embed\" VARCHAR DEFAULT 255, " +
		"\"audioId\" VARCHAR DEFAULT 255, " +
		"\"onlineVidSource\" TEXT , " +
		"\"downloadedVid\" VARCHAR(255), " +
		"\"category\" INTEGER, " +
		"\"favourite\" INTEGER DEFAULT 0, " +
		"\"fav_date\" DATETIME, " +
		"\"pub_date\" DATETIME, " +
		"\"is_new\" INTEGER DEFAULT 0, " +
		"\"status\" INTEGER DEFAULT 0, " +
		"\"is_seen\" INTEGER DEFAULT 0, " +
		"\"created_on\" DATETIME DEFAULT (current_date)" +
		")";

		String categories_table = "CREATE TABLE IF NOT EXISTS \"category\"" +
		" (\"_id\"" +
		" INTEGER PRIMARY KEY " +
		" AUTOINCREMENT " +
		" NOT NULL ,\"serverId\" INTEGER , \"seq\" INTEGER , \"title\" VARCHAR DEFAULT 255, \"image\" VARCHAR DEFAULT 255, \"created_on\" DATETIME DEFAULT (current_date)" +
		")";

		String notifications_table = "CREATE TABLE IF NOT EXISTS \"notifications\"" +
		" (\"_id\"" +
		" INTEGER PRIMARY KEY " +
		" AUTOINCREMENT " +
		" NOT NULL ," +
		"\"title\" VARCHAR DEFAULT 255," +
		" \"type\" INTEGER , " +
		"\"text\" VARCHAR DEFAULT 255, " +
		"\"app_url\" VARCHAR DEFAULT 255, " +
		"\"large_icon\" VARCHAR DEFAULT 255, " +
		"\"showed\" INTEGER , " +
		"\"created_on\" DATETIME DEFAULT (current_date)" +
		")";

		db.execSQL(notifications_table);
		db.execSQL(categories_table);
		db.execSQL(records_table);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only records and category are dropped, so notifications rows survive an upgrade;
		// onCreate's IF NOT EXISTS leaves that table in place.
		db.execSQL("DROP TABLE IF EXISTS records");
		db.execSQL("DROP TABLE IF EXISTS category");
	    onCreate(db);
	}
	
	public void startBulkUpdate() {
		db = getWritableDatabase();
		db.beginTransaction();
	}

	/**
	 * Must follow startBulkUpdate. It commits every insert and update made on db since then as one
	 * transaction.
	 */
	public void completeBulkUpdate() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	public long insert(String tablename, ContentValues values) {
		return db.insert(tablename, null, values);
	}

	/**
	 * criteria is a literal WHERE clause with no bound arguments, such as "_id=12". The result is
	 * the number of changed rows.
	 */
	public long update(String tablename, ContentValues values, String criteria) {
		return db.update(tablename, values, criteria, null);
	}

	public boolean deleteRow(String table, String key, String rowId) {
		db = getWritableDatabase();
		// The condition is built as key=rowId, so deleteRow("records", "_id", "7") deletes where
		// _id=7. The method returns false whatever was deleted.
		db.delete(table, key + "=" + rowId, null);
		return false;
	}

	/**
	 * Returns the cursor moved to its first row, and the caller reads and closes it. On an empty
	 * result there is no row to read.
	 */
	public Cursor query(String query) {
		db = getWritableDatabase();
		Cursor mcursor = null;
		try {
			mcursor = db.rawQuery(query, null);
		} catch (Exception e) {

		}
		mcursor.moveToFirst();
		return mcursor;
	}
	/**
	 * Returns the first column of the first row as text and closes the cursor; for example, a
	 * COUNT(*) query yields its count. The query must return a row, or getString throws.
	 */
	public String queryValue(String query) {
		db = getWritableDatabase();
		Cursor mcursor = null;
	    try{
	    	mcursor = getWritableDatabase().rawQuery(query, null);
	      }catch(Exception e){

	      }
		mcursor.moveToFirst();
		String value = mcursor.getString(0);
		mcursor.close();
		return  value;
	}
	

	/**
	 * Sends a HEAD request whose path carries the device's ANDROID_ID, packages and type, and only
	 * prints the status code. It blocks on the network, so Android requires a non-UI thread for
	 * it. Failures are printed and swallowed.
	 */
	public void gotClick(String packages,String type) {
		final String device_id = Settings.Secure.getString(_context.getContentResolver(),  Settings.Secure.ANDROID_ID);
		String _url = "http://api.appsternetwork.com/1.2/click/YOUR_API_KEY/"+device_id+"/"+packages+"/"+type+"/";
		HttpURLConnection con = null;
        try{

            URL url=new URL(_url);
            con=(HttpURLConnection)url.openConnection();
            con.setRequestMethod("HEAD");
            int httpStatusCode=con.getResponseCode();
            System.out.println(""+httpStatusCode);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        finally {
            if (con!=null) {
                con.disconnect();
            }
        }
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = 
		(ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
}
