/*
 * Builds the list once in onCreate from a query on the records table, highest seq first, and hands
 * the rows to the adapter. playIndex looks up a record's title and audioId, marks it as playing,
 * and asks the audio API for the track's URL. It then passes that URL, the title and the autoplay
 * flag to MainPlayer_Activity.sendBroadcast. The service is started first, so its receiver is
 * registered before a play command goes out.
 */
package com.lorriria.khitabejuma;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sermon list: the records of the database (of one category when the intent names it), and
 * the title of the one playing. Started with "itemID" and "category", it plays that record.
 */
public class VideoMainActivity extends Activity {

    // Row map keys, each with the records column it is read from
    private static final String[][] ROW_COLUMNS = {{"_id", "_id"}, {"title", "title"},
            {"duration", "duration"}, {"pub_date", "pub_date"}, {"url", "audioId"},
            {"category", "category"}, {"isLatest", "is_new"}};

    /**
     * Static so code outside this activity can reach the title view; it holds the view of the most
     * recently created list.
     */
    public static TextView songTitleField;

    private DatabaseHandler dbhelper;
    private AQuery aq;
    private CustomVideosAdp adapter;
    private String playingId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_main);
        songTitleField = findViewById(R.id.songTitle);
        dbhelper = new DatabaseHandler(this);
        aq = new AQuery(this);
        startService(new Intent(this, AudioPlayerService.class));

        String category = getIntent().getStringExtra("category");
        // A missing or empty category lists every record; ordering by seq DESC puts seq 3 in row 0
        // and seq 1 last.
        Cursor cursor = category == null || category.isEmpty()
                ? dbhelper.db.rawQuery("select * from records order by seq DESC", null)
                : dbhelper.db.rawQuery("select * from records where category=? order by seq DESC", new String[]{category});
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (String[] column : ROW_COLUMNS) {
                // Two map keys differ from their columns: url is filled from audioId and isLatest
                // from is_new.
                map.put(column[0], cursor.getString(cursor.getColumnIndex(column[1])));
            }
            rows.add(map);
        }
        cursor.close();
        adapter = new CustomVideosAdp(this, rows, false);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);

        String itemID = getIntent().getStringExtra("itemID");
        if (itemID != null) {
            // An intent with itemID must also carry a numeric category, which Integer.valueOf
            // parses.
            playIndex(Integer.valueOf(itemID), Integer.valueOf(category), true);
        }
    }

    public String playingId() {
        return playingId;
    }

    /**
     * Plays the record with this _id: its audioId is resolved through the audio API, and the URL it
     * answers goes to AudioPlayerService.
     */
    public void playIndex(int id, int category, final boolean autoPlay) {
        Cursor cursor = dbhelper.db.rawQuery("select title, audioId from records where _id=?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            final String title = cursor.getString(0);
            // Set before the network answers, so the row and title show as playing even if the
            // lookup then fails.
            playingId = String.valueOf(id);
            songTitleField.setText(title);
            adapter.notifyDataSetChanged();
            String url = "http://api.audio-service.example/1.2/audio/8e48b100242df1107838e1c027e3cfa1/" + cursor.getString(1) + "/";
            aq.ajax(url, String.class, new AjaxCallback<String>() {

                @Override
                public void callback(String url, String html, AjaxStatus status) {
                    // The response body is the playable URL. A null body, as for an audioId the
                    // API does not know, gives a toast and no play command.
                    if (html != null) {
                        MainPlayer_Activity.sendBroadcast(VideoMainActivity.this, html, title, autoPlay);
                    } else {
                        Toast.makeText(getApplicationContext(), "Try Again!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // When no row has this id, nothing changes.
        cursor.close();
    }

    public void sendBroadcastPause() {
        MainPlayer_Activity.sendBroadCastPause(this);
    }
}
