package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request: an empty request, as the player screen builds it.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
