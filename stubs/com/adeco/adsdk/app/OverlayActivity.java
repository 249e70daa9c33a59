/*
 * Stand-in for the ad SDK's overlay screen, which back starts: a plain empty activity.
 */
package com.adeco.adsdk.app;

import android.app.Activity;

public class OverlayActivity extends Activity {
}
