/*
 * On each resume, turns on AdWords conversion tracking for the current Unity activity when a
 * conversion ID is configured.
 */
package com.obledex.android;

import android.app.Activity;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.unity3d.player.UnityPlayer;

public class JungleeActivityProxy {

    /**
     * Every call repeats the initialization; nothing records that it already ran.
     */
    public static void onResume() {
        Log.i("JUNGLEE_COMMONS", "onResume");
        initializeAdwordsConversionTracking();
    }

    private static void initializeAdwordsConversionTracking() {
        Activity activity = UnityPlayer.currentActivity;
        String conversionId = JungleeCommonsHelper.getAdwordsConversionId();
        // A null or empty ID skips tracking entirely.
        if (conversionId != null && !conversionId.isEmpty()) {
            Log.v("JUNGLEE_COMMONS", "Initializing AdWords Conversion Tracking");
            AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(activity, conversionId);
            // Passes the data URI of the intent that launched the activity, which may be null.
            AdWordsConversionReporter.registerReferrer(activity, activity.getIntent().getData());
        }
    }
}
