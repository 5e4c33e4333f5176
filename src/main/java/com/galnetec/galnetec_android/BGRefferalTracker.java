/*
 * Receives the install-referrer broadcast and stores its "referrer" extra under the same key in a
 * private preferences file named "referrer". BGUserEntity later reads it from there and adds it to
 * the user data sent to the server. Intents with another action, or with no referrer extra, are
 * ignored.
 */
package com.galnetec.galnetec_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BGRefferalTracker extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            if (referrer != null) {
                SharedPreferences sp = context.getApplicationContext().getSharedPreferences("referrer", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("referrer", referrer);
                // commit writes synchronously, so the value is on disk before onReceive returns.
                editor.commit();
                Log.e("CTBG", "Stored referrer:" + referrer);
            }

        }
    }
    /**
     * Returns the UTF-8 URL-decoded text; on an UnsupportedEncodingException the input comes back
     * unchanged.
     */
    private String formatReferrer(String referrer){
        try {
            referrer = URLDecoder.decode(referrer, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return referrer;
    }
}
