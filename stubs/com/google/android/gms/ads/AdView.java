package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' banner view, which no public registry serves: a plain view that
 * keeps the ad unit and size it is given and shows that a banner stands there. It loads nothing.
 */
public class AdView extends TextView {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setText("Ad banner");
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void loadAd(AdRequest request) {
    }
}
