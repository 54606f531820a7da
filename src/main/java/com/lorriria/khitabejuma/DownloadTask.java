/*
 * Downloads a video URL in the background to a timestamp-named .mp4 in the Khutbatejumma folder on
 * external storage, showing progress in a notification. execute takes the URL first and the
 * records row id second. onPreExecute opens the notification, doInBackground streams the file and
 * reports percents, and onPostExecute closes the notification and stores the file name in that
 * row's downloadedVid column. The saved file is also announced to the media scanner.
 */
package com.lorriria.khitabejuma;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, Integer, String> {

	private final int TIMEOUT_CONNECTION = 5000;// 5sec
	private final int TIMEOUT_SOCKET = 30000;// 30sec
	private Context _context;
	private NotificationHelper mNotificationHelper;
	private String TAG = "Download Task";
	private DatabaseHandler dbHelper;
	private String recordId = "";
	private String videoFile = "";
	/**
	 * The next percent at which the notification is refreshed.
	 */
	private int currentPrograss = 0;

	public DownloadTask(Context context) {
		this._context = context;
		mNotificationHelper = new NotificationHelper(context);
		dbHelper = new DatabaseHandler(_context);
	}

	@SuppressWarnings("resource")
	@Override
	protected String doInBackground(String... Urls) {
		try {
			URL url = new URL(Urls[0]);

			long startTime = System.currentTimeMillis();
			Log.e(TAG, "image download beginning: " + Urls[0]);
			// Saved now so that onPostExecute, on the UI thread, knows which row to update.
			recordId =  Urls[1];
			URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(TIMEOUT_CONNECTION);
			ucon.setReadTimeout(TIMEOUT_SOCKET);
			int fileLength =  ucon.getContentLength();

			// Define InputStreams to read from the URLConnection.
			InputStream is = ucon.getInputStream();
			BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/Khutbatejumma");
			// The result of mkdir is ignored, so an existing folder is simply reused.
			file.mkdir();

			long unixTime = System.currentTimeMillis() / 1000L;
			// The name uses whole seconds since the epoch. Only this name, not the folder path,
			// reaches the database.
			videoFile = "video-" + unixTime + ".mp4";
			FileOutputStream outStream = new FileOutputStream(file + "/"
					+ videoFile);
			byte[] buff = new byte[5 * 1024];

			// Read bytes (and store them) until there is nothing more to read(-1)
			long total = 0;
			int len;
			while ((len = inStream.read(buff)) != -1) {
				total += len;
				outStream.write(buff, 0, len);
				// The percent uses long arithmetic: 2,621,440 of 10,485,760 bytes gives 25.
				publishProgress((int) (total * 100 / fileLength));
			}

			// clean up
			outStream.flush();
			outStream.close();
			inStream.close();
			galleryRepopulate(Environment.getExternalStorageDirectory()
					+ "/Khutbatejumma/" + videoFile);
			return videoFile;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Broadcasts a media-scan request for the file so that media apps can list it.
	 */
	public void galleryRepopulate(String file) {
		File f = new File(file);
		Log.e(TAG, "Populate file:" + f.getAbsolutePath());
		Uri contentUri = Uri.fromFile(f);
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
		_context.sendBroadcast(mediaScanIntent);
	}

	@Override
	protected void onPreExecute() {
		mNotificationHelper.createNotification();
		currentPrograss = 0;
		Log.e(TAG, "Create Notification");
	}

	@Override
	protected void onPostExecute(String result) {
		
		// Runs after failures too, since doInBackground catches every exception. The row is
		// updated only when the file was saved whole (result is its name).
		mNotificationHelper.completed();
		Log.e(TAG, "Cancle Notification");
		if (result == null)
			return;
		try {
			ContentValues map = new ContentValues();
			map.put("downloadedVid", videoFile);
			// The WHERE clause is "_id=" plus the row id from Urls[1], for example _id=7.
			dbHelper.update("records", map, "_id=" + recordId);
		} catch (Exception e) {
			Log.e(TAG, "Got Error");
		}

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Only refresh the notification in steps of about 5 percent
		if (progress[0] > currentPrograss) {
			mNotificationHelper.progressUpdate(progress[0]);
			// The threshold moves 5 past the reported value and caps at 99. A report of 3
			// refreshes and sets 8, so 4 to 8 are skipped; 96 sets 99, and 100 still refreshes.
			currentPrograss = progress[0] + 5 <=99 ? progress[0] + 5 : 99 ;
			Log.e(TAG, "Downloading Prograss:" + progress[0]);
		}
	}
}
