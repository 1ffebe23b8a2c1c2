/*
 * Creates the interstitial ad in a static field and starts it loading, then opens MainActivity and
 * finishes, which keeps the splash screen off the back stack.
 */
package com.mivelin.massager;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.ads.MaxInterstitialAd;

public class SplashActivity extends AppCompatActivity {
    public static MaxInterstitialAd interstitialAd;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        interstitialAd = new MaxInterstitialAd("massager_interstitial", this);
        interstitialAd.loadAd();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
