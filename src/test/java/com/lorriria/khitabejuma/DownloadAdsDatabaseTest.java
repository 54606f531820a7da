/*
 * Checks download, ads and database behaviour against the served files. A download stores the
 * file, names it in the record and removes its notification, and the footer banner depends on a
 * Config setting. It also checks that a click report prints its request, and that
 * DatabaseHandler's bulk insert, delete and network check give the expected results.
 */
package com.lorriria.khitabejuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadAdsDatabaseTest extends AppTestBase {

    private Application app;
    private DatabaseHandler db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(app);
    }

    @Test
    public void downloadSavesServedFileAndMarksRecord() throws Exception {
        long id = addRecord("Sermon on patience", "a101", 852, 1, "2026-11-20", 0);
        new DownloadTask(app).execute(FILES + "a101.mp3", String.valueOf(id));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notification id 2 is NotificationHelper's, and it is ongoing as soon as the download
        // starts.
        assertTrue((shadowOf(manager).getNotification(2).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // downloadedVid stays null until the download finishes, so this polls for the saved name.
        waitFor(() -> db.queryValue("select downloadedVid from records where _id=" + id) != null);
        String name = db.queryValue("select downloadedVid from records where _id=" + id);
        File saved = new File(Environment.getExternalStorageDirectory(), "Khutbatejumma/" + name);
        assertEquals("first sermon audio", new String(Files.readAllBytes(saved.toPath())));
        // The progress notification is cancelled once the file is saved.
        assertNull(shadowOf(manager).getNotification(2));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast asks the media scanner to index the saved file's path.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
        assertEquals(saved.getAbsolutePath(), sent.get(sent.size() - 1).getData().getPath());

        // A file that the server does not have leaves the record without a name
        long missing = addRecord("Sermon on mercy", "a103", 852, 2, "2026-12-11", 0);
        new DownloadTask(app).execute(FILES + "a103.mp3", String.valueOf(missing));
        // The notification goes away even when the server has no such file.
        waitFor(() -> shadowOf(manager).getNotification(2) == null);
        assertNull(db.queryValue("select downloadedVid from records where _id=" + missing));
    }

    @Test
    public void bannerIsAddedOnlyWithAdUnitSetting() {
        MainPlayer_Activity player = Robolectric.buildActivity(MainPlayer_Activity.class).setup().get();
        // With no admobFooter setting, the ads container stays empty.
        assertEquals(0, ((LinearLayout) player.findViewById(R.id.ads)).getChildCount());

        // Config writes persist, so the next activity built reads this ad unit.
        new Config(app).setLocal("admobFooter", "ca-app-pub-test/footer");
        player = Robolectric.buildActivity(MainPlayer_Activity.class).setup().get();
        LinearLayout ads = player.findViewById(R.id.ads);
        assertEquals("ca-app-pub-test/footer", ((AdView) ads.getChildAt(0)).getAdUnitId());
    }

    @Test
    public void clickReportReachesTheAdNetwork() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured because the click report can only be observed in what gets printed;
        // finally restores System.out even if the call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            db.gotClick("com.example.quran", "install");
        } finally {
            System.setOut(out);
        }
        // The printed text must hold the package-and-action path and a 200 status.
        assertTrue(printed.toString(), printed.toString().contains("/com.example.quran/install/"));
        assertTrue(printed.toString(), printed.toString().contains("200"));
    }

    @Test
    public void databaseCalls() {
        // Both inserts run between startBulkUpdate and completeBulkUpdate, and both must be
        // counted after completion.
        db.startBulkUpdate();
        long first = addRecordIn("Sermon one");
        addRecordIn("Sermon two");
        db.completeBulkUpdate();
        assertEquals("2", db.queryValue("select count(*) from records"));

        // deleteRow returns false here, yet the row is removed, leaving only the second title.
        assertFalse(db.deleteRow("records", "_id", String.valueOf(first)));
        assertEquals("Sermon two", db.queryValue("select title from records"));

        assertTrue(db.isNetworkAvailable());
        // With no active network, the check turns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(db.isNetworkAvailable());
    }

    private long addRecordIn(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        return db.insert("records", values);
    }
}
