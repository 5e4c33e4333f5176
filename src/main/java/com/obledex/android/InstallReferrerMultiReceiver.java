/*
 * Handles the Play install-referrer broadcast for this app. When it arrives, the referrer extra is
 * stored in private shared preferences. The intent is then rebroadcast as an explicit copy to
 * every other receiver in the same package that declares the action and is exported and enabled.
 * Other actions are ignored.
 */
package com.obledex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class InstallReferrerMultiReceiver extends BroadcastReceiver {
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    public void onReceive(Context context, Intent original) {
        // Comparing from the constant side also handles an intent with a null action.
        if (INSTALL_REFERRER.equals(original.getAction())) {
            Log.i("JUNGLEE_COMMONS", "InstallReferrerMultiReceiver called");
            // Kept for JungleeCommonsPlugin.getInstallReferrer.
            context.getSharedPreferences(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS_PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putString(UnityCommonsAndroidPluginConstants.REFERRER_ID, original.getStringExtra("referrer")).commit();
            // The referrer is committed before forwarding, so it is stored even if no other
            // receiver exists or a send fails.
            List<ResolveInfo> list = getReceivers(context);
            for (ResolveInfo resolveInfo: list) {
                send(context, resolveInfo, original);
            }
        }
    }

    private void send(Context context, ResolveInfo resolveInfo, Intent original) {
        Log.i("JUNGLEE_COMMONS","Forwarding INSTALL_REFERRER to: " + resolveInfo.activityInfo.name);
        // The copy keeps the action and extras; setClassName makes it explicit, so only the chosen
        // receiver gets it rather than every match again.
        Intent newIntent = new Intent(original);
        newIntent.setClassName(context, resolveInfo.activityInfo.name);
        context.sendBroadcast(newIntent);
    }

    private List<ResolveInfo> getReceivers(Context context) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>();
        PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> list = mgr.queryBroadcastReceivers(new Intent(INSTALL_REFERRER), 0);
        for (ResolveInfo resolveInfo: list) {
            if ( shouldBeNotified(resolveInfo, context) )
                result.add(resolveInfo);
        }
        return result;
    }

    private boolean shouldBeNotified(ResolveInfo resolveInfo, Context context) {
        // Excluding this class's own name prevents it from re-receiving its own forward in an
        // endless loop; receivers from other packages are never forwarded to.
        return resolveInfo.activityInfo.packageName.equals(context.getPackageName()) &&
                !this.getClass().getName().equals(resolveInfo.activityInfo.name) &&
                resolveInfo.activityInfo.exported && resolveInfo.activityInfo.enabled;
    }
}
