/*
 * Main Unity activity that initializes the GalneTec SDK at startup and keeps the pn_key extra in
 * the pnKey field. The extra comes from the launching intent and from any later intent delivered
 * to the running activity. JungleeCommonsPlugin reads the field through getPnKey and clears it
 * through setPnKey, so a key lasts until it is consumed or replaced by a newer intent carrying
 * pn_key.
 */
package com.obledex.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galnetec.galnetec_android.APIConfig;
import com.galnetec.galnetec_android_wrapper.GalneTecAPIWrapper;

public class UnityPlayerNativeActivity extends com.prime31.UnityPlayerNativeActivity {

	/**
	 * "" means no pending key. An intent without pn_key leaves the current value unchanged.
	 */
	private String pnKey = "";
	
	@Override
	protected void onCreate(Bundle bundle) {
		// GalneTec is initialized before super.onCreate runs.
		this.initializeGalneTec();
		super.onCreate(bundle);
		Intent intent = getIntent();
		if (intent.hasExtra("pn_key")) {
			pnKey = intent.getStringExtra("pn_key");
			Log.i(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "PN KEY " + pnKey);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("pn_key")) {
			pnKey = intent.getStringExtra("pn_key");
			Log.i(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "PN KEY " + pnKey);
		}
	}

	public String getPnKey ()
	{
		return pnKey;
	}
	
	public void setPnKey(String key)
	{
		pnKey = key;
	}
	
	/**
	 * Skipped when JungleeCommonsHelper yields a null or empty key. Any exception from initialize
	 * is logged at verbose level and startup continues without GalneTec.
	 */
	private void initializeGalneTec() {
		
		String galnetecKey = JungleeCommonsHelper.getGalneTecKey(this);
		
		if (galnetecKey != null && !galnetecKey.isEmpty()) {
			Log.v(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Initializing GalneTec");
			
			try {
				GalneTecAPIWrapper.initialize(this, 
						galnetecKey, 
						new APIConfig());
			} catch (Exception e) {
				Log.v(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Error while initializing GalneTec", e);
			}
		}
	}
}
