// Stand-in for the AdWords conversion-tracking SDK: it logs what it is given.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsAutomatedUsageReporter {

	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
		Log.i("AdWords", "enableAutomatedUsageReporting " + conversionId);
	}
}
