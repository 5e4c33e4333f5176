// Stand-in for the Quettra portrait service: a portrait of what the device itself tells.
package com.quettra.portraitlib;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class QuettraPortrait {

	public static void getPortrait(Context context, String partnerId, String secret, GetPortraitListener listener) {
		if (partnerId == null || partnerId.isEmpty() || secret == null || secret.isEmpty()) {
			listener.onFail(401, "partner id and secret are required");
			return;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Portrait portrait = new Portrait();
		String operator = tm.getSimOperator();
		if (operator != null && operator.length() > 3) {
			portrait.basics.mcc = operator.substring(0, 3);
			portrait.basics.mnc = operator.substring(3);
		}
		portrait.basics.carrier = tm.getSimOperatorName();
		portrait.basics.country = tm.getSimCountryIso();
		portrait.basics.locale = Locale.getDefault().toString();
		portrait.basics.device = Build.MODEL;
		listener.onSuccess(portrait);
	}
}
