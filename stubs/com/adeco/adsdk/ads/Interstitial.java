/*
 * Stand-in for the ad SDK's interstitial: with no ad server, showAd logs the request and reports
 * that the ad failed to load. It touches no view, as it is also called from a timer's thread.
 */
package com.adeco.adsdk.ads;

import android.content.Context;
import android.util.Log;

import com.adeco.adsdk.model.AdParameters;

public class Interstitial {

    public interface InterstitialListener {
        void onAdLoaded(Interstitial interstitial);

        void onAdLoadFailed(Interstitial interstitial);
    }

    private final AdParameters params;
    private InterstitialListener listener;

    public Interstitial(Context context, AdParameters params) {
        this.params = params;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void showAd() {
        Log.i("Interstitial", "interstitial request " + params);
        if (listener != null) listener.onAdLoadFailed(this);
    }
}
