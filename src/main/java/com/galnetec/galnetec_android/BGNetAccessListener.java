/*
 * Broadcast receiver, built with the api object, that looks up the active network only when that
 * object reports both the internet and network-state permissions as granted.
 */
package com.galnetec.galnetec_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BGNetAccessListener extends BroadcastReceiver {
	private final String TAG = "BGNetAccessListener";
	private GalnetecAPI mApi;
	public BGNetAccessListener(GalnetecAPI api){
		mApi = api; 
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if(mApi.is_INTERNET_PermissionGiven){
			if(mApi.is_ACCESS_NETWORK_STATE_PermissionGiven){
				if (intent.getExtras() != null) {
					// The connectivity service is queried only for intents that carry extras. A
					// null active network, or one not in the CONNECTED state, skips the type
					// lookup.
					ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
						ni.getType();
					} 
				}

				intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			}
		}
	}

}
