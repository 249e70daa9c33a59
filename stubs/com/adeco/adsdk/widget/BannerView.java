/*
 * Stand-in for the ad SDK's banner: with no ad server it shows one plain solid shape where the ad
 * would be, and logs its request.
 */
package com.adeco.adsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.adeco.adsdk.model.AdParameters;

public class BannerView extends View {

    private static final String TAG = "BannerView";

    public BannerView(Context context) {
        super(context);
    }

    public void loadAd(AdParameters params) {
        Log.i(TAG, "banner request " + params);
        setBackgroundColor(Color.rgb(250, 200, 40));
    }

    public void destroy() {
        Log.i(TAG, "banner destroyed");
        setBackgroundColor(Color.TRANSPARENT);
    }
}
