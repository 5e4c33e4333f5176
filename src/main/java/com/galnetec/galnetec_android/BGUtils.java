/*
 * Writes the SDK's messages to Android's log, as debug or error, under the caller's tag.
 */
package com.galnetec.galnetec_android;

import android.util.Log;

public class BGUtils {

	public static void BGLogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void BGLogError(String tag, String msg) {
		Log.e(tag, msg);
	}
}
