/*
 * Keeps one MediaPlayer for the service's whole life, reset and reused for each track. A play
 * command resets it and prepares the URL asynchronously. onPrepared then marks the track ready,
 * starts it when asked, and begins a status loop that reposts itself every second on the
 * main-thread Handler. The prepared flag is shared by the receiver and the callbacks, and it keeps
 * pause, resume and seekto away from a player with no ready track.
 */
package com.lorriria.khitabejuma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the sermons in the background. It takes its commands (play, pause, resume, seekto) as
 * broadcasts, and while a track is loaded it reports its status to the player screen every
 * second, and complete at the track's end.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = "AudioPlayerService";
    /**
     * Shared head of both action names and of every command value; the player screen must build
     * its strings with the same head.
     */
    private static final String PREFIX = "8e48b100242df1107838e1c027e3cfa1";
    private static final String ACTION_STRING_SERVICE = PREFIX + "play";
    private static final String ACTION_STRING_ACTIVITY = PREFIX + "ToActivity";

    private MediaPlayer player;
    /**
     * False from each play call until onPrepared, so commands other than play are dropped while
     * nothing is ready.
     */
    private boolean prepared = false;
    private boolean autoPlay;
    private int bufferPercent = 0;
    private Handler handler = new Handler();

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cammand = intent.getStringExtra("cammand");
            // Play is handled in any state, so a new track can replace one that is still
            // preparing.
            if ((PREFIX + "play").equals(cammand)) {
                play(intent.getStringExtra("url"), "true".equals(intent.getStringExtra("autoplay")));
            } else if (!prepared) {
                Log.e(TAG, "No track loaded for " + cammand);
            } else if ((PREFIX + "pause").equals(cammand)) {
                player.pause();
            } else if ((PREFIX + "resume").equals(cammand)) {
                player.start();
            } else if ((PREFIX + "seekto").equals(cammand)) {
                // pos is a percent of the track: with a 60000 ms track and pos 50 it seeks to
                // 60000 * 50 / 100 = 30000 ms; a missing pos seeks to 0.
                player.seekTo(player.getDuration() * intent.getIntExtra("pos", 0) / 100);
            }
        }
    };

    private Runnable statusUpdate = new Runnable() {
        @Override
        public void run() {
            int currentPos = player.getCurrentPosition();
            int totalDuration = player.getDuration();
            Intent status = new Intent(ACTION_STRING_ACTIVITY);
            status.putExtra("cammand", PREFIX + "status");
            status.putExtra("secPercentage", bufferPercent);
            // Both positions are sent as long extras, so readers must use getLongExtra.
            status.putExtra("totalDuration", (long) totalDuration);
            status.putExtra("currentPos", (long) currentPos);
            status.putExtra("isplaying", player.isPlaying() ? 1 : 0);
            status.putExtra("duration", time(currentPos) + "/" + time(totalDuration));
            sendBroadcast(status);
            // Only removeCallbacks in play or onDestroy ends this loop, so it keeps reporting
            // after the track completes, with isplaying 0.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        registerReceiver(serviceReceiver, new IntentFilter(ACTION_STRING_SERVICE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the status loop before release so it never reads a released player.
        handler.removeCallbacks(statusUpdate);
        unregisterReceiver(serviceReceiver);
        player.release();
        super.onDestroy();
    }

    private void play(String url, boolean autoPlay) {
        // Ends the previous track's loop; onPrepared starts a fresh one, so only one loop runs at
        // a time.
        handler.removeCallbacks(statusUpdate);
        prepared = false;
        bufferPercent = 0;
        this.autoPlay = autoPlay;
        player.reset();
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            // After this failure prepared stays false, so later pause, resume or seekto commands
            // are only logged.
            Log.e(TAG, "Cannot play " + url, e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (autoPlay) {
            mp.start();
        }
        handler.post(statusUpdate);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Intent complete = new Intent(ACTION_STRING_ACTIVITY);
        complete.putExtra("cammand", PREFIX + "complete");
        sendBroadcast(complete);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    // Milliseconds as m:ss
    private static String time(int millis) {
        // For 65000 ms: 65000 / 60000 = 1 minute and 65000 / 1000 % 60 = 5 seconds, giving 1:05;
        // minutes never wrap into hours.
        return String.format("%d:%02d", millis / 60000, millis / 1000 % 60);
    }
}
