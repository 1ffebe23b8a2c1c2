// Stand-in for AppLovin MAX's interstitial ad (an ad service, not rebuilt here): it shows nothing.
// loadAd() makes one ad ready and showAd() uses it up.
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxInterstitialAd {
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void loadAd() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        ready = false;
    }
}
