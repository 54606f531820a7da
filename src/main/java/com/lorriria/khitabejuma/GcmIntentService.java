/*
 * Receives GCM push messages on the IntentService worker thread and turns each ordinary message
 * into one status-bar notification whose style and tap target depend on the numeric type extra.
 * onHandleIntent filters by message type, waits about 25 seconds, calls sendNotification, and then
 * releases the wake lock taken by GcmBroadcastReceiver. sendNotification downloads the large icon
 * through getBitmapFromURL and picks a sound. For types 2 and 6 it also writes the payload into
 * the local database through DatabaseHandler before posting. Every notification is posted under
 * the same id, so a new one replaces the one still showing.
 */
package com.lorriria.khitabejuma;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Shared id for every notify call, so each message replaces the notification left by the
     * previous one.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    private static final String TAG = "GcmIntentService";

    /**
     * Looked up again in each sendNotification call just before it is used.
     */
    private NotificationManager mNotificationManager;

    /**
     * IntentService needs a name for its worker thread. Intents are handled one at a time on that
     * thread, so the sleeps below also delay any messages queued after this one.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An empty extras bundle skips all handling but still reaches the wake-lock release at the
        // end of the method.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
// The getMessageType() intent parameter must be the intent you received
// in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only MESSAGE_TYPE_MESSAGE leads to work. The send-error and deleted types match branches
        // that do nothing, and unrecognised types match no branch at all.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
          /*
           * Filter messages based on message type. Since it is likely that GCM
           * will be extended in the future with new message types, just ignore
           * any message types you're not interested in, or that you don't
           * recognize.
           */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i = 0; i < 5; i++) {
                    // Five rounds of 5000 ms give roughly 25 seconds before the notification is
                    // posted. An interrupt only cuts the current round short, because the
                    // exception is swallowed and the loop goes on.
                    Log.i(TAG, "Working... " + (i + 1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Builds the notification from the message extras: title and text for the content, large_icon
     * for the picture, type as an integer string, and app_url, whose meaning depends on the type.
     * A missing or non-numeric type makes Integer.valueOf throw before anything is posted.
     */
    private void sendNotification(Bundle extras) {
        String appurl = extras.getString("app_url");
        String LargeIcon = extras.getString("large_icon");
        int notificationType = Integer.valueOf(extras.getString("type"));
        Bitmap bitmap;
        Log.e(TAG, "Icon:" + LargeIcon);
        // Downloaded synchronously on the worker thread before the builder is made. The result is
        // null when the download or decoding fails, and only types 2 and 6 use it.
        bitmap = getBitmapFromURL(LargeIcon);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Default tap target, which opens SplashActivity with update=true. With request code 0 and
        // FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused and its extras are
        // replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class).putExtra("update", "true"), PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(extras.getString("title"))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentText(extras.getString("text"));

        //Checking Notification Sound Option
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Falls back from the default notification sound to the ringtone and then to the alarm.
        // setSound gets null only when none of the three defaults is set.
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }


        //Assuming 1)text notification 2)App notification 3)Rating Notification
        switch (notificationType) {
            //Single Text Notification
            case 1:
                // Type 1 expands to show the full text, and a tap opens the splash screen.
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(extras.getString("text")));
                mBuilder.setContentIntent(contentIntent);
                break;

            //New App Notification
            case 2:
                // Type 2 saves the announcement in the notifications table with showed=0 before
                // posting. A database failure is only logged, so the notification still appears.
                ContentValues insertmap = new ContentValues();
                insertmap.put("title", extras.getString("title"));
                insertmap.put("type", Integer.valueOf(extras.getString("type")));
                insertmap.put("text", extras.getString("text"));
                insertmap.put("app_url", extras.getString("app_url"));
                insertmap.put("large_icon", extras.getString("large_icon"));
                insertmap.put("showed", 0);
                try {
                    Log.e(TAG,"Log new app record");
                    DatabaseHandler dbHelper = new DatabaseHandler(this);
                    dbHelper.insert("notifications", insertmap);
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e);
                }
                // The downloaded bitmap fills the expanded view, with title and text repeated as
                // the big title and the summary.
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap).setBigContentTitle(extras.getString("title"))
                        .setSummaryText(extras.getString("text")));
                // Here app_url is appended to the store details URI as a package id. Both the
                // Install button and a tap on the body open that page.
                Uri newAppuri = Uri.parse("market://details?id=" + appurl);
                Intent AppLinkToMarket = new Intent(Intent.ACTION_VIEW, newAppuri);
                PendingIntent newAppIntent = PendingIntent.getActivity(this, 0, AppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(android.R.drawable.stat_sys_download,
                        "Install", newAppIntent);
                mBuilder.setContentIntent(newAppIntent);
                break;

            // Rating type Notification
            case 3:

                // Your Application Link
                Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
                // Type 3 points the Rate Us action at this app's own store page, while a tap on
                // the body still opens the splash screen.
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                PendingIntent ratingIntent = PendingIntent.getActivity(this, 0, myAppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(android.R.drawable.btn_star_big_on,
                        "Rate Us", ratingIntent);
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(extras.getString("text")));
                break;

            // Type 6 carries a whole audio record as JSON in app_url. The record is inserted or
            // updated in the records table, keyed by serverId, and the notification then opens the
            // app on that record.
            case 6:
                Intent vidIntent;
                // If the JSON cannot be parsed, itemID stays null and CategoryID stays empty, yet
                // the notification is still built with those values.
                String itemID = null;
                PendingIntent videoIntent = null;
                String CategoryID = "";
                Log.e(TAG,"Record : "+appurl);
                try {

                    // Single audio record received from the server
                    JSONObject jsonObj = new JSONObject(appurl);

                    ContentValues map = new ContentValues();
                    map.put("serverId", jsonObj.getString("id"));
                    map.put("title", jsonObj.getString("title"));
                    map.put("duration", jsonObj.getString("duration"));
                    // Both textlong and pub_date are taken from the JSON extras field.
                    map.put("textlong", jsonObj.getString("extras"));
                    map.put("category", jsonObj.getString("category"));
                    map.put("audioId", jsonObj.getString("source"));
                    map.put("pub_date", jsonObj.getString("extras"));
                    map.put("status", jsonObj.getString("status"));
                    map.put("seq", jsonObj.getString("seq"));
                    CategoryID = jsonObj.getString("category");
                    Log.e(TAG,"Noti Data:"+map.toString());
                    try {
                        DatabaseHandler dbHelper = new DatabaseHandler(this);
                        // Existence check by serverId. sqlEscapeString quotes the id, so it is
                        // compared as a string literal. When no row matches, a new row is inserted
                        // and itemID becomes the id returned by insert. Otherwise the stored _id
                        // is reused and the row is overwritten.
                        Cursor cursor = dbHelper.query("select _id from records where serverId="+DatabaseUtils.sqlEscapeString(jsonObj.getString("id")));
                        if(cursor.getCount() == 0)
                        {
                            itemID = String.valueOf(dbHelper.insert("records", map));
                            Log.e(TAG,"Insert of "+itemID+" & Cat : "+CategoryID);
                        }
                        else
                        {
                            itemID = String.valueOf(cursor.getInt(0));
                            dbHelper.update("records", map, "serverId=" + DatabaseUtils.sqlEscapeString(map.getAsString("serverId")));
                            Log.e(TAG,"Update of "+itemID+" & Cat : "+CategoryID);
                        }
                        cursor.close();
                        // After the upsert, is_new is cleared on every record and then set on the
                        // records whose pub_date equals the largest one. If several records share
                        // that date, all of them stay marked.
                        String latestDate = dbHelper.queryValue("SELECT MAX(pub_date) FROM records limit 1");
                        dbHelper.query("update records set is_new='0'").close();
                        dbHelper.query("update records set is_new='1' where pub_date="+DatabaseUtils.sqlEscapeString(latestDate)).close();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception:" + e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                //This is Audio record Notification that open App
                vidIntent = new Intent(this,
                        SplashActivity.class);
                // SplashActivity receives the local row id and the category so that it can open
                // that record.
                vidIntent.putExtra("itemID", itemID);
                vidIntent.putExtra("category", CategoryID);
                // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent and creates a new
                // one that carries these extras.
                videoIntent = PendingIntent.getActivity(this, 0,
                        vidIntent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_NEW_TASK);
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap).setBigContentTitle(extras.getString("title"))
                        .setSummaryText(extras.getString("text")));
                mBuilder.addAction(android.R.drawable.ic_media_play, "Listen", videoIntent);
                mBuilder.setContentIntent(videoIntent);
                break;
            // Any other type, including 4 and 5, is handled the same way as type 1.
            default:
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(extras.getString("text")));
                break;

        }
        mBuilder.setSound(alarmSound);
        mBuilder.setAutoCancel(true);


        // Because the id is fixed, posting here replaces any notification from an earlier message.
        mNotificationManager.notify(
                NOTIFICATION_ID,
                mBuilder.build());

    }

    /**
     * Opens the URL, decodes the response body into a Bitmap, and closes the stream and the
     * connection. A malformed URL or a network failure is an IOException and yields null, and
     * BitmapFactory also returns null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * method to check if the application is in foreground or not.
     */
    public static boolean isAppInForeground(Context context) {
        // Asks only for the single most recent task and compares the package of its top activity
        // with this app's package, ignoring case. If no task is running, the result is false.
        List<ActivityManager.RunningTaskInfo> task = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (task.isEmpty()) {
            return false;
        }
        return task.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
    }



}
