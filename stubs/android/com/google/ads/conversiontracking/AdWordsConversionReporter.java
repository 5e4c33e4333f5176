// Stand-in for the AdWords conversion-tracking SDK: it logs what it is given.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class AdWordsConversionReporter {

	public static void registerReferrer(Context context, Uri uri) {
		Log.i("AdWords", "registerReferrer " + uri);
	}

	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			boolean isRepeatable) {
		Log.i("AdWords", "reportWithConversionId " + conversionId + " " + label + " " + value + " " + isRepeatable);
	}
}
