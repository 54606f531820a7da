/*
 * Base for the Robolectric tests. One server per test class serves a temp folder holding two small
 * mp3 files with known text contents, and two helpers insert records and wait for asynchronous
 * results.
 */
package com.lorriria.khitabejuma;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.AudioApiServer;

/** Starts the stand-in audio API server on port 80, where stubs/hosts points the app's hosts. */
public abstract class AppTestBase {

    static final String FILES = "http://api.audio-service.example/files/";
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File folder = Files.createTempDirectory("audio").toFile();
        Files.write(new File(folder, "a101.mp3").toPath(), "first sermon audio".getBytes());
        Files.write(new File(folder, "a102.mp3").toPath(), "second sermon audio".getBytes());
        // Binding port 80 must succeed on the machine running the tests.
        server = AudioApiServer.start(80, folder);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Fills every records column the list reads, with a fixed duration, and returns the inserted
     * row's id.
     */
    static long addRecord(String title, String audioId, int category, int seq, String pubDate, int isNew) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("duration", "30 min");
        values.put("audioId", audioId);
        values.put("category", category);
        values.put("seq", seq);
        values.put("pub_date", pubDate);
        values.put("is_new", isNew);
        return new DatabaseHandler(RuntimeEnvironment.getApplication()).insert("records", values);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds with 50 ms sleeps give about 15 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            // Runs tasks posted to the main looper, such as network callbacks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
