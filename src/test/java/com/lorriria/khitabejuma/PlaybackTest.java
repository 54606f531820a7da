/*
 * Drives playback end to end through the list, the service and the player screen in Robolectric.
 * Each test starts with three records in one category: ordering by seq DESC puts charity in row 0,
 * honesty in row 1 and patience in row 2. Only a101 and a102 are served, each given a 60000 ms
 * length. Broadcasts are read back from the application's sent list, newest first, and the main
 * looper clock is moved by hand so the service's one-second status loop runs.
 */
package com.lorriria.khitabejuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {

    private static final String PREFIX = "8e48b100242df1107838e1c027e3cfa1";
    private Application app;
    private VideoMainActivity list;
    private ListView listView;
    private long first;

    @Before
    public void openList() {
        app = RuntimeEnvironment.getApplication();
        // The device's part: the length of each served track
        for (String file : new String[]{"a101.mp3", "a102.mp3"}) {
            // MediaInfo(60000, 0) gives each served track a 60000 ms duration and no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        first = addRecord("Sermon on patience", "a101", 852, 1, "2026-11-20", 0);
        addRecord("Sermon on honesty", "a102", 852, 2, "2026-11-27", 0);
        addRecord("Sermon on charity", "a404", 852, 3, "2026-12-04", 1);
        // setup runs onCreate, which records the service start without creating the service.
        list = Robolectric.buildActivity(VideoMainActivity.class).setup().get();
        // The framework's part: create the service that the list started
        Robolectric.buildService(AudioPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        listView = list.findViewById(R.id.list);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row on each call.
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Scans from the newest sent broadcast, so a repeated command returns its latest copy; returns
     * null when none carries this cammand.
     */
    private Intent lastBroadcast(String cammand) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (cammand.equals(sent.get(i).getStringExtra("cammand"))) {
                return sent.get(i);
            }
        }
        return null;
    }

    private Intent status() {
        // Moving the clock one second lets the status loop post another broadcast and advances the
        // shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return lastBroadcast(PREFIX + "status");
    }

    /** Taps the row of "Sermon on patience", waits for its track, and opens the player screen. */
    private MainPlayer_Activity tapAndOpenPlayer() throws Exception {
        row(2).performClick();
        // Status is only broadcast after onPrepared, so its presence shows the track is loaded.
        waitFor(() -> lastBroadcast(PREFIX + "status") != null);
        // The tap itself starts the player screen; the test builds the screen from that same
        // intent.
        Intent player = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(MainPlayer_Activity.class, player).setup().get();
    }

    @Test
    public void tapOnlinePlaysResolvedUrlAndOpensPlayerScreen() throws Exception {
        MainPlayer_Activity player = tapAndOpenPlayer();
        // The play command carries the URL the API answered for a101, with autoplay as the string
        // true.
        Intent play = lastBroadcast(PREFIX + "play");
        assertEquals(FILES + "a101.mp3", play.getStringExtra("url"));
        assertEquals("true", play.getStringExtra("autoplay"));
        // A pause command also went out during the tap-and-open sequence.
        assertNotNull(lastBroadcast(PREFIX + "pause"));
        assertEquals(1, status().getIntExtra("isplaying", 0));
        assertEquals("Sermon on patience", VideoMainActivity.songTitleField.getText().toString());
        assertEquals("Sermon on patience", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.mufti_tariq_masood,
                shadowOf(player.findViewById(R.id.landingPage).getBackground()).getCreatedFromResId());

        // The playing row is highlighted, the others not
        View playing = row(2);
        // playingId holds the tapped record's _id as a string.
        assertEquals(String.valueOf(first), list.playingId());
        assertEquals(R.drawable.ic_av_pause_arrow, shadowOf(((ImageView) playing.findViewById(R.id.car_image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.card_bg_selected, shadowOf(playing.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.card_bg, shadowOf(row(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tapOfflineWarnsOnOnlineListAndPlaysOnOfflineList() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.internet_warning_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.internet_warning), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The warning blocks playback: no player screen is started.
        assertNull(shadowOf(list).getNextStartedActivity());

        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // The cast holds because the list adapter's items are the row maps built in onCreate.
        rows.add((HashMap<String, String>) listView.getAdapter().getItem(2));
        // An adapter built with true over the same row plays without checking the network.
        CustomVideosAdp offline = new CustomVideosAdp(list, rows, true);
        offline.getView(0, null, listView).performClick();
        waitFor(() -> lastBroadcast(PREFIX + "play") != null);
        assertEquals(FILES + "a101.mp3", lastBroadcast(PREFIX + "play").getStringExtra("url"));
        assertEquals(MainPlayer_Activity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void actionButtonPausesAndResumes() throws Exception {
        MainPlayer_Activity player = tapAndOpenPlayer();
        ImageView action = player.findViewById(R.id.actionbtn);
        action.performClick();
        assertEquals(R.drawable.play_button, shadowOf(action.getDrawable()).getCreatedFromResId());
        assertEquals(0, status().getIntExtra("isplaying", 1));
        action.performClick();
        assertEquals(R.drawable.pause_button, shadowOf(action.getDrawable()).getCreatedFromResId());
        assertEquals(1, status().getIntExtra("isplaying", 0));
    }

    @Test
    public void nextAndPreviousFollowTheGivenQuery() throws Exception {
        MainPlayer_Activity player = tapAndOpenPlayer();
        // Next from the first record: the higher ids, highest seq first; the stand-in has no a404
        player.findViewById(R.id.nextBtn).performClick();
        assertEquals("Sermon on charity", VideoMainActivity.songTitleField.getText().toString());
        // The server does not serve charity's a404, so its lookup ends in the Try Again toast.
        waitFor(() -> "Try Again!".equals(ShadowToast.getTextOfLatestToast()));

        player.findViewById(R.id.nextBtn).performClick();
        // Charity has no higher id, so next finds no record.
        assertEquals("No Audio Available", ShadowToast.getTextOfLatestToast());

        // Previous from charity looks at lower ids, and honesty has the highest seq among them.
        player.findViewById(R.id.prev).performClick();
        assertEquals("Sermon on honesty", VideoMainActivity.songTitleField.getText().toString());
        assertEquals("Sermon on honesty", ((TextView) player.findViewById(R.id.title)).getText().toString());
        waitFor(() -> (FILES + "a102.mp3").equals(lastBroadcast(PREFIX + "play").getStringExtra("url")));
    }

    @Test
    public void statusAndSeekReachThePlayerScreen() throws Exception {
        MainPlayer_Activity player = tapAndOpenPlayer();
        SeekBar seekBar = player.findViewById(R.id.seekBar1);
        // Six seconds plus the one in status() put the position at about 7000 ms; the range allows
        // for when the track actually started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent status = status();
        long elapsed = status.getLongExtra("currentPos", 0);
        assertTrue(elapsed >= 5000 && elapsed < 8000);
        // For elapsed 7000, time(7000) is 0:07 and time(60000) is 1:00, giving 0:07/1:00.
        assertEquals(String.format("0:%02d/1:00", elapsed / 1000), status.getStringExtra("duration"));
        assertEquals(String.format("0:%02d", elapsed / 1000), ((TextView) player.findViewById(R.id.duration)).getText().toString());
        assertEquals("1:00", ((TextView) player.findViewById(R.id.totalduration)).getText().toString());
        // Seek bar progress is a whole percent, for example 7000 * 100 / 60000 = 11.
        assertEquals(elapsed * 100 / 60000, seekBar.getProgress());

        // A user drag to 50 sends seekto with pos 50, that is 30000 ms of 60000, so the next
        // status reads 0:3x.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        assertTrue(status().getStringExtra("duration").startsWith("0:3"));

        // 31 more seconds pass the 60000 ms end from about 31000 ms, which fires onCompletion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNotNull(lastBroadcast(PREFIX + "complete"));

        // A closed player screen takes no more status
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        Robolectric.buildActivity(MainPlayer_Activity.class).setup().destroy();
        // The count is the same after create and destroy, because the screen unregisters what it
        // registers.
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void callsPauseAndIdleResumes() throws Exception {
        tapAndOpenPlayer();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses, idle resumes and offhook pauses again, each checked on the next status.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, status().getIntExtra("isplaying", 1));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, status().getIntExtra("isplaying", 0));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(0, status().getIntExtra("isplaying", 1));
    }
}
