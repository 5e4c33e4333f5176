/*
 * Builds the SDK only on the first initialize; later calls with another key or config are ignored.
 */
package com.galnetec.galnetec_android_wrapper;

import android.app.Activity;

import com.galnetec.galnetec_android.APIConfig;
import com.galnetec.galnetec_android.GalnetecAPI;

/**
 * Holds the process's one GalnetecAPI.
 */
public class GalneTecAPIWrapper {
	private static GalnetecAPI mApi;

	public static void initialize(Activity activity, String key, APIConfig config) {
		if (mApi == null) {
			mApi = new GalnetecAPI(activity, key, config);
		}
	}
}
