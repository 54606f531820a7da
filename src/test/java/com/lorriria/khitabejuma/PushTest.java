/*
 * Sends each GCM message type through the real receiver, then runs the intent service's handler
 * directly and checks the notification it posts, its actions and the intents they open. Types 1
 * and 3 and unknown values open the app with update. Type 2 stores an app notice and offers an
 * install link, and type 3 also offers rating. Type 6 stores or updates a sermon record and offers
 * Listen, which plays it through the splash and list screens.
 */
package com.lorriria.khitabejuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/** Each push takes the service's own 25 seconds of work. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends a push message as GCM delivers it, and runs the service that the receiver starts. */
    private Notification push(String type, String appUrl) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        message.putExtra("type", type);
        message.putExtra("title", "Title " + type);
        message.putExtra("text", "Text " + type);
        message.putExtra("app_url", appUrl);
        // Cleared first so getNextStartedService returns this push's service, not an earlier one.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(message);
        // Idling delivers the broadcast to GcmBroadcastReceiver, which starts the service
        // wakefully.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent runs on the test thread, so the notification exists when it returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    private static Intent opened(PendingIntent pendingIntent) {
        // This is the intent that was wrapped when the PendingIntent was made.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    private static void assertOpensAppWithUpdate(Notification notice) {
        assertEquals(SplashActivity.class.getName(), opened(notice.contentIntent).getComponent().getClassName());
        assertEquals("true", opened(notice.contentIntent).getStringExtra("update"));
    }

    @Test
    public void textNoticeOpensAppThatSendsUpdate() {
        Notification notice = push("1", null);
        // The wake lock taken by the receiver is released by the time the handler returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Text 1", notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertOpensAppWithUpdate(notice);

        // Opening the notice's intent makes the splash broadcast the update command on the action
        // the service uses toward the player screen.
        Robolectric.buildActivity(SplashActivity.class, opened(notice.contentIntent)).setup();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals("8e48b100242df1107838e1c027e3cfa1ToActivity", update.getAction());
        assertEquals("8e48b100242df1107838e1c027e3cfa1update", update.getStringExtra("cammand"));
    }

    @Test
    public void appNoticeIsStoredWithInstall() {
        Notification notice = push("2", "com.example.quran");
        // Type 2 stores the notice with showed=0.
        assertEquals("Title 2", new DatabaseHandler(app).queryValue("select title from notifications where type=2 and showed=0"));
        assertEquals("Install", notice.actions[0].title.toString());
        // The install action opens the store details page for app_url.
        assertEquals("market://details?id=com.example.quran", opened(notice.actions[0].actionIntent).getDataString());
    }

    @Test
    public void ratingNoticeHasRateUs() {
        Notification notice = push("3", null);
        assertEquals("Rate Us", notice.actions[0].title.toString());
        // The rating action points at this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), opened(notice.actions[0].actionIntent).getDataString());
        assertOpensAppWithUpdate(notice);
    }

    @Test
    public void otherTypeIsPlainNotice() {
        Notification notice = push("5", null);
        assertEquals("Text 5", notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Unknown types add no action buttons.
        assertEquals(null, notice.actions);
        assertOpensAppWithUpdate(notice);
    }

    @Test
    public void sermonNoticeStoresRecordAndListenPlaysIt() throws Exception {
        // An existing record marked is_new, to check that a new sermon clears that mark from the
        // others.
        addRecord("Sermon on honesty", "a102", 852, 1, "2026-11-27", 1);
        String record = "{\"id\":\"77\",\"title\":\"Sermon on mercy\",\"duration\":\"25 min\",\"extras\":\"2026-12-11\","
                + "\"category\":\"852\",\"source\":\"a101\",\"status\":\"1\",\"seq\":\"2\"}";
        push("6", record);
        // The second push with the same id 77 updates that record instead of adding one, so the
        // count is two: the earlier record plus record 77.
        Notification notice = push("6", record.replace("mercy", "mercy, part one"));
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals("2", db.queryValue("select count(*) from records"));
        String itemID = db.queryValue("select _id from records where serverId=77");
        assertEquals("Sermon on mercy, part one", db.queryValue("select title from records where serverId=77"));
        // Only record 77 stays marked new; otherwise group_concat would list both ids.
        assertEquals(itemID, db.queryValue("select group_concat(_id) from records where is_new=1"));

        assertEquals("Listen", notice.actions[0].title.toString());
        Intent listen = opened(notice.actions[0].actionIntent);
        // Listen carries the local _id, not the server id, and the category as a string.
        assertEquals(itemID, listen.getStringExtra("itemID"));
        assertEquals("852", listen.getStringExtra("category"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, listen).setup().get();
        // The splash passes its extras on, so the list starts playing itemID.
        VideoMainActivity list = Robolectric.buildActivity(VideoMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals(itemID, list.playingId());
        assertEquals("Sermon on mercy, part one", VideoMainActivity.songTitleField.getText().toString());
        // The last broadcast must carry the URL served for the record's source, a101.
        waitFor(() -> {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            return (FILES + "a101.mp3").equals(sent.get(sent.size() - 1).getStringExtra("url"));
        });

        // A text notice after it opens the app with update, not with the sermon's extras
        assertOpensAppWithUpdate(push("1", null));
    }
}
