/*
 * Player screen that controls AudioPlayerService only through broadcasts. Commands go out on one
 * action, with a cammand extra naming pause, resume, play or seekto, and status broadcasts come
 * back on ACTION_STRING_ACTIVITY to refresh the seek bar and time labels. The record and category
 * come from intent extras or are restored from Config, and the category picks the background. The
 * next and previous buttons look up a neighbouring row in the records table, resolve its audio id
 * to a stream URL through AQuery, and playAudio sends the play command after 5 seconds.
 */
package com.lorriria.khitabejuma;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class MainPlayer_Activity extends Activity {

    /**
     * Action this activity's receiver listens on for status from the service. Commands to the
     * service use a different action string.
     */
    private static final String ACTION_STRING_ACTIVITY = "8e48b100242df1107838e1c027e3cfa1ToActivity";


    /**
     * Cleared while a call is ringing or active. The play button will not send resume while this
     * is false.
     */
    private boolean canPlayAudio = true;
    private int playerIndex = 0;

    // AQuery
    AQuery aq;

    DatabaseHandler dbhelper;
    /**
     * True from a next/prev selection until 5 seconds after playAudio. While it is set, status
     * updates keep showing Buffering.. instead of the elapsed time.
     */
    Boolean isBuffering = false;
    Utilities utility = new Utilities();
    private String url;
    private String songTitle;
    int primaryProgress = 0;
    /**
     * seconderyProgress, totalDuration, currentPos, isplaying and audioStatus are all overwritten
     * from each status broadcast before updatePlayerUI reads them.
     */
    int seconderyProgress;
    public Long totalDuration;
    public Long currentPos;
    private boolean enableClicks = false;
    private int isplaying = 0;
    String audioStatus = "";
    public boolean isPlayingFlag = false;
    Context parent = this;
    /**
     * Mirrors the play/pause button: true means the pause icon is shown and the next press sends
     * pause.
     */
    Boolean playing;
    Fragment fragment;
    TextView durationT;
    TextView totalDurationT;
    TextView title;
    private String categoryId;
    private String RecordID;
    private String itemId;
    RelativeLayout mainCon;
    SeekBar progressBar;
    ImageButton imgBtn;
    Config config;

    // Banner Add
    private AdView adView;

    VideoMainActivity videomain;

    // Broadcast receiver for status bar update from service to activity

    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // matches treats the stored command string as a regular expression over the whole
            // value. A status command copies the service's numbers into the fields and redraws the
            // screen, while complete and update are only logged.
            if (intent.getAction().matches(ACTION_STRING_ACTIVITY)) {
                Bundle _data = intent.getExtras();
                if (_data.get("cammand").toString().matches("8e48b100242df1107838e1c027e3cfa1status")) {
                    seconderyProgress = (Integer) _data.get("secPercentage");
                    totalDuration = (Long) _data.get("totalDuration");
                    currentPos = (Long) _data.get("currentPos");
                    isplaying = (Integer) _data.get("isplaying");
                    // The duration extra holds two times joined by a slash, which updatePlayerUI
                    // splits into the elapsed and total labels.
                    audioStatus = (String) _data.get("duration");
                    updatePlayerUI();
                } else if (_data.get("cammand").toString().matches("8e48b100242df1107838e1c027e3cfa1complete")) {
                    Log.e("Main Player", "Track Complete move to next item");
                } else if (_data.get("cammand").toString().matches("8e48b100242df1107838e1c027e3cfa1update")) {
                    Log.e("Main Player", "update by splash activity");

                }
            }
        }
    };

    ImageButton plyBtn, next, prev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_screen);
        // Starts in the playing state, so the first press of the action button sends pause.
        playing = true;
        config = new Config(this);
        dbhelper = new DatabaseHandler(this);
        durationT = findViewById(R.id.duration);
        totalDurationT = findViewById(R.id.totalduration);
        title = findViewById(R.id.title);
        progressBar = findViewById(R.id.seekBar1);
        videomain = new VideoMainActivity();
        mainCon = findViewById(R.id.landingPage);
        imgBtn = findViewById(R.id.actionbtn);

        Intent intent = getIntent();
        durationT.setText("Buffering..");
        aq = new AQuery(this);

        // Extras from the launching screen are saved in Config, so a later launch without catId
        // restores the same record, category and title.
        if (intent.hasExtra("catId")) {
            Log.e("Player Activity", "--record--" + intent.getStringExtra("recordId") + "--cat--" + intent.getStringExtra("catId") + "--position--" + intent.getIntExtra("position", 0));
            RecordID = intent.getStringExtra("recordId");
            categoryId = intent.getStringExtra("catId");
            title.setText(intent.getStringExtra("title"));
            config.setLocal("recordId", RecordID);
            config.setLocal("catId", categoryId);
            config.setLocal("title", title.getText().toString());
        } else {
            RecordID = config.getLocal("recordId");
            categoryId = config.getLocal("catId");
            title.setText(config.getLocal("title"));
        }

        Log.e("PLAYER", "I am called Create");
        // categoryId must be numeric here, or Integer.valueOf throws. Each listed id sets its own
        // background drawable, and any other id keeps the layout's default background.
        if (categoryId != null) {
            switch (Integer.valueOf(categoryId)) {
                case 851:
                    mainCon.setBackgroundResource(R.drawable.mufti_zar_walikhan);
                    break;
                case 852:
                    mainCon.setBackgroundResource(R.drawable.mufti_tariq_masood);
                    break;
                case 855:
                    mainCon.setBackgroundResource(R.drawable.mufti_abdulsattar);
                    break;
                case 856:
                    mainCon.setBackgroundResource(R.drawable.haji_shakeel_ahmed);
                    break;
                case 858:
                    mainCon.setBackgroundResource(R.drawable.navalur_rehman);
                    break;
                case 880:
                    mainCon.setBackgroundResource(R.drawable.mufti_rizwanul_haq);
                    break;
                case 1255:
                    mainCon.setBackgroundResource(R.drawable.hafiz_akif_saeed);
                    break;
                case 1256:
                    mainCon.setBackgroundResource(R.drawable.mufti_rafi_usmani);
                    break;
                default:
                    break;
            }
        }

        initAds();

        // Event listener
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a seek. Progress set from status broadcasts arrives with
                // fromUser false, so redraws are not echoed back to the service.
                if (fromUser) {
                    Log.e("Main Player", "User Interect : " + progress);
                    sendBroadcastSeekTo(progress);
                    progressBar.setProgress(progress);
                }

            }
        });

        // Registered here and unregistered in onDestroy, so status broadcasts reach this screen
        // only while it exists.
        if (activityReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STRING_ACTIVITY);
            registerReceiver(activityReceiver, intentFilter);
        }
        // Starts AudioPlayerService each time the screen is created. Playback itself is driven by
        // the command broadcasts below.
        startService(new Intent(this, AudioPlayerService.class));
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    //Initialize Adds
    private void initAds() {

        //Adds
        if (config.getLocal("admobFooter") != null) {
            // The banner is built only when an ad unit id is stored in Config under admobFooter.
            // It uses the SMART_BANNER size and is added to the ads layout.
            LinearLayout ll = findViewById(R.id.ads);
            adView = new AdView(this);
            adView.setAdUnitId(config.getLocal("admobFooter"));
            adView.setAdSize(AdSize.SMART_BANNER);
            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                adView.loadAd(adRequest);
            }
            ll.addView(adView);
        }
    }


    /**
     * Click handler for the next, previous and play/pause buttons. Next takes the row with the
     * highest seq among rows in the same category whose _id is larger than RecordID; previous does
     * the same for smaller ids. For example, with RecordID 40, next picks from ids 41 and up. Both
     * ids go into the SQL unquoted, so they must be numeric strings.
     */
    public void buttonInterection(View v) {
        if (v.getId() == R.id.nextBtn || v.getId() == R.id.prev) {
            String q;
            if (v.getId() == R.id.nextBtn) {
                q = "select * from records where category=" + categoryId + " AND _id>" + RecordID + " order by seq DESC LIMIT 1";
            } else {
                q = "select * from records where category=" + categoryId + " AND _id<" + RecordID + " order by seq DESC LIMIT 1";
            }

            Cursor cursor = dbhelper.query(q);
            if (cursor != null) {
                Log.e("PLAY ER", "CURSOR COUNT" + cursor.getCount());
                // An empty result only shows a toast, and the current track keeps playing.
                if (cursor.getCount() == 0) {
                    // No Data is available
                    Toast.makeText(this, "No Audio Available", Toast.LENGTH_SHORT).show();
                } else if (cursor.getCount() > 0) {
                    // The current track is paused and isBuffering is set before the stream URL is
                    // fetched, so status updates in the meantime show Buffering..
                    sendBroadCastPause(this);
                    isBuffering = true;
                    Log.e("PLAY ER", "DATA IS" + cursor.getString(cursor.getColumnIndex("_id")));
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
                    map.put("title", cursor.getString(cursor.getColumnIndex("title")));
                    map.put("duration", cursor.getString(cursor.getColumnIndex("duration")));
                    map.put("pub_date", cursor.getString(cursor.getColumnIndex("pub_date")));
                    map.put("url", cursor.getString(cursor.getColumnIndex("audioId")));
                    map.put("category", cursor.getString(cursor.getColumnIndex("category")));
                    map.put("isLatest", cursor.getString(cursor.getColumnIndex("is_new")));

                    // RecordID moves to the new row, so the next press steps on from it. Config is
                    // not updated here, so a restore from Config still returns the record saved at
                    // launch.
                    RecordID = map.get("_id");
                    title.setText(map.get("title"));

                    // Also updates the static title field held by VideoMainActivity.
                    VideoMainActivity.songTitleField.setText(map.get("title"));
                    // The audioId column is passed on as the media id for getMediaFireUrl to
                    // resolve, with autoPlay set to true.
                    getMediaFireUrl(map.get("url"), map.get("title"), true);


                }
                cursor.close();
            }

        } else if (v.getId() == R.id.actionbtn) {
            // Resume is sent only when no call is in progress, but pause is always sent.
            if (playing == false) {
                if (canPlayAudio) {
                    sendBroadCastResume();
                    imgBtn.setImageResource(R.drawable.pause_button);
                    playing = true;
                }
            } else {
                sendBroadCastPause(this);
                imgBtn.setImageResource(R.drawable.play_button);
                playing = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(activityReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("PLAYER", "I am called RESUME");

    }

    /**
     * Static so the phone-state listener and other callers can pause playback with any Context.
     * All commands share one action and differ only in the cammand extra.
     */
    static void sendBroadCastPause(Context context) {
        Intent new_intent = new Intent();
        new_intent.setAction("8e48b100242df1107838e1c027e3cfa1play");
        new_intent.putExtra("cammand", "8e48b100242df1107838e1c027e3cfa1pause");
        context.sendBroadcast(new_intent);
    }

    private void sendBroadCastResume() {
        Log.e("MAIN", "Send broadcast to service");
        Intent new_intent = new Intent();
        new_intent.setAction("8e48b100242df1107838e1c027e3cfa1play");
        new_intent.putExtra("cammand", "8e48b100242df1107838e1c027e3cfa1resume");
        sendBroadcast(new_intent);
    }

    /**
     * Play command carrying the stream url and title, autoplay as the text true or false, and the
     * fixed values Playing and 0 for status and duration.
     */
    static void sendBroadcast(Context context, String _url, String _title, Boolean autoPlay) {
        Log.e("Media Player", "Send broadcast to service");
        Intent new_intent = new Intent();
        new_intent.setAction("8e48b100242df1107838e1c027e3cfa1play");
        new_intent.putExtra("cammand", "8e48b100242df1107838e1c027e3cfa1play");
        new_intent.putExtra("title", _title);
        new_intent.putExtra("status", "Playing");
        new_intent.putExtra("duration", "0");
        new_intent.putExtra("url", _url);
        new_intent.putExtra("autoplay", String.valueOf(autoPlay));
        context.sendBroadcast(new_intent);
    }

    /**
     * pos is the seek bar value, which runs from 0 to 100 once playAudio sets the maximum; it is
     * not a time.
     */
    private void sendBroadcastSeekTo(int val) {
        Log.e("Main Player", "Send broadcast to service for seek");
        Intent new_intent = new Intent();
        new_intent.setAction("8e48b100242df1107838e1c027e3cfa1play");
        new_intent.putExtra("cammand", "8e48b100242df1107838e1c027e3cfa1seekto");
        new_intent.putExtra("pos", val);
        sendBroadcast(new_intent);
    }

    private void updatePlayerUI() {
        // audioStatus must contain a slash. With 1:05/4:30, the total label shows 4:30 and, unless
        // buffering, the elapsed label shows 1:05. Without a slash, index 1 is out of range and
        // the method throws.
        String[] audioSplit = audioStatus.split("/");
        totalDurationT.setText(audioSplit[1]);
        // The progress value comes from Utilities, using currentPos and totalDuration, on the 0 to
        // 100 scale set in playAudio. The secondary bar takes secPercentage exactly as sent.
        progressBar.setProgress(utility.getProgressPercentage(currentPos, totalDuration));
        Log.e("MEDIA PLAYER", "AUDIO SPLIT " + audioSplit[0] + "--" + audioSplit[1]);
        progressBar.setSecondaryProgress(seconderyProgress);
        if (!isBuffering)
            durationT.setText(audioSplit[0]);
        else
            durationT.setText("Buffering..");
        if (!enableClicks)
            enableClicks = true;
    }

    /**
     * Resets the bar to 0 of 100 and shows Buffering.. Then a background thread waits 5000 ms and
     * posts the play broadcast on the UI thread, and a handler clears isBuffering at about the
     * same time.
     */
    private void playAudio(String _url, String _songTitle, Boolean autoPlay) {
        enableClicks = false;
        // url and songTitle are kept in fields because the delayed thread reads them only when it
        // fires. A second call within 5 seconds replaces them, so both delayed broadcasts carry
        // the later track.
        url = _url;
        songTitle = _songTitle;
        isPlayingFlag = true;
        title.setText(songTitle);
        durationT.setText("Buffering..");
        progressBar.setMax(100);
        progressBar.setSecondaryProgress(0);
        progressBar.setProgress(0);
        Thread thread = new Thread() {
            @Override
            public void run() {
                // wait(5000) on the thread object itself acts as a 5 second sleep. An interrupt
                // ends it early, and the broadcast is still sent.
                synchronized (this) {
                    try {
                        wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(MainPlayer_Activity.this, url, songTitle, autoPlay);
                        }
                    });
                }
            }
        };
        thread.start();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clear the buffering state after 5s
                isBuffering = false;
            }
        }, 5000);
    }

    /**
     * Ringing and off-hook both block resume and send pause, while idle re-enables playback and
     * sends resume. Registering the listener reports the current state at once, so an idle phone
     * triggers a resume broadcast right after onCreate.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        private String TAG = "MAIN PLAYER";

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // called when someone is ringing to this phone

                Log.e(TAG, "Call Ringing");
                canPlayAudio = false;
                sendBroadCastPause(MainPlayer_Activity.this);

            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Call State Idle
                Log.e(TAG, "Call Idle");
                canPlayAudio = true;
                isPlayingFlag = true;
                sendBroadCastResume();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.e(TAG, "Call OffHook");
                canPlayAudio = false;
                sendBroadCastPause(MainPlayer_Activity.this);
                isPlayingFlag = false;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };


    Context c;

    public MainPlayer_Activity(Context parent) {
        c = parent;
    }

    /**
     * The framework creates activities through this no-argument constructor.
     */
    public MainPlayer_Activity() {

    }


    /**
     * Asks the fixed audio-service endpoint for the stream address of mp3Url, using AQuery, and
     * passes the response body to playAudio as the playable URL. The callback runs on the UI
     * thread, so playAudio can update the views directly. A null body from a failed request only
     * shows Try Again!
     */
    public void getMediaFireUrl(final String mp3Url, final String songTitle, final boolean autoPlay) {
        durationT.setText("Buffering..");
        String url = "http://api.audio-service.example/1.2/audio/8e48b100242df1107838e1c027e3cfa1/" + mp3Url + "/";
        Log.e("Media Player", url);
        aq.ajax(url, String.class, new AjaxCallback<String>() {

            @Override
            public void callback(String url, String html, AjaxStatus status) {
                super.callback(url, html, status);
                Log.e("Media Player", "Response is =>" + html);
                if (html != null) {
                    playAudio(html, songTitle, autoPlay);
                } else {
                    Toast.makeText(getApplicationContext(), "Try Again!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
