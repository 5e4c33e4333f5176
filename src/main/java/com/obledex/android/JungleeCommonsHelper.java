package com.obledex.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Reads the plugin's settings from the application's manifest meta-data. Each is null when absent.
 */
public class JungleeCommonsHelper {

	public static String getGalneTecKey(Context context) {
		return getMetaData(context, "GALNETEC_KEY");
	}

	public static String getAdwordsConversionId() {
		return getMetaData(UnityPlayer.currentActivity, "ADWORDS_CONVERSION_ID");
	}

	public static String getQuettraPartnerId() {
		return getMetaData(UnityPlayer.currentActivity, "QUETTRA_PARTNER_ID");
	}

	public static String getQuettraPartnerSecret() {
		return getMetaData(UnityPlayer.currentActivity, "QUETTRA_PARTNER_SECRET");
	}

	private static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// a numeric value, such as a conversion id, is stored as a number
			if (ai.metaData != null && ai.metaData.get(name) != null)
				return ai.metaData.get(name).toString();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Can't read meta-data " + name, e);
		}
		return null;
	}
}
