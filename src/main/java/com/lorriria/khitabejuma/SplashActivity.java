package com.lorriria.khitabejuma;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. Notifications open it with "update", or with "itemID" and "category", which it
 * hands on to the sermon list.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("true".equals(getIntent().getStringExtra("update"))) {
            Intent update = new Intent("8e48b100242df1107838e1c027e3cfa1ToActivity");
            update.putExtra("cammand", "8e48b100242df1107838e1c027e3cfa1update");
            sendBroadcast(update);
        }
        startActivity(new Intent(this, VideoMainActivity.class).putExtras(getIntent()));
        finish();
    }
}
