// The start, not a test: Robolectric plays Android and launches the plugin's activity from the
// manifest, with the backend stand-in serving; this class then plays Unity's part.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galnetec.galnetec_android.APIConfig;
import com.galnetec.galnetec_android.BGConfig;
import com.galnetec.galnetec_android.GalnetecAPI;
import com.galnetec.galnetec_android.TestSupport;
import com.obledex.android.InstallReferrerMultiReceiver;
import com.obledex.android.JungleeActivityProxy;
import com.obledex.android.JungleeCommonsPlugin;
import com.obledex.android.UnityPlayerNativeActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		BackendStub.start();
		BGConfig.EVENT_FLUSH_INTERVAL = 2;
		// Android's part: the device, the crash handler that ends a process, the launch
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("Android ends the process after: " + e));
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("in");
		shadowOf(tm).setSimOperator("40445");
		shadowOf(tm).setSimOperatorName("Airtel");
		shadowOf(tm).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Intent launch = new Intent(app, UnityPlayerNativeActivity.class).putExtra("pn_key", "daily-bonus")
				.setData(Uri.parse("junglee://game/table/5"));
		Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class, launch).setup().get();
		JungleeActivityProxy.onResume();
		pass(3);

		// Unity's part: the game calls the plugin
		print("getNotificationPayload", JungleeCommonsPlugin.getNotificationPayload());
		JungleeCommonsPlugin.consumePushNotificationKey();
		print("getNotificationPayload after consume", JungleeCommonsPlugin.getNotificationPayload());
		print("getAndConsumeDeepLinkData(game)", JungleeCommonsPlugin.getAndConsumeDeepLinkData("game"));
		print("getAndConsumeDeepLinkData(game) again", JungleeCommonsPlugin.getAndConsumeDeepLinkData("game"));
		// Android's part: the store's broadcast reaches the plugin's receiver
		new InstallReferrerMultiReceiver().onReceive(TestSupport.explicitBroadcasts(app, new ArrayList<Intent>()),
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
		print("getInstallReferrer", JungleeCommonsPlugin.getInstallReferrer());
		JungleeCommonsPlugin.clearInstallReferrer();
		print("getInstallReferrer after clear", JungleeCommonsPlugin.getInstallReferrer());
		print("getCountryIso", JungleeCommonsPlugin.getCountryIso());
		print("getDeviceId", JungleeCommonsPlugin.getDeviceId());
		print("getAndroidId", JungleeCommonsPlugin.getAndroidId());
		print("isWhatsAppInstalled", JungleeCommonsPlugin.isWhatsAppInstalled());
		JungleeCommonsPlugin.goToGooglePlay();
		print("goToGooglePlay started", shadowOf(activity).getNextStartedActivity().getData());
		JungleeCommonsPlugin.registerGCM("");
		JungleeCommonsPlugin.registerGCM("game-sender-id");
		JungleeCommonsPlugin.registerGCM("game-sender-id");
		JungleeCommonsPlugin.reportWithConversionId("purchase", "4.99", false);
		JungleeCommonsPlugin.initializeQuettra();
		JungleeCommonsPlugin.getQuettraPortrait();
		JungleeCommonsPlugin.closeQuettra();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			System.out.println("sent to Unity: " + item.msg);

		// the game crashes: the SDK keeps the crash and uploads it with the session's last events
		Thread game = new Thread(() -> { throw new IllegalStateException("game thread crashed"); });
		game.start();
		game.join();
		pass(3);

		// an app that starts the SDK without a key: the backend refuses its upload, the rows stay
		GalnetecAPI keyless = new GalnetecAPI(activity, "", new APIConfig());
		TestSupport.dispatch(keyless);
		print("rows kept after the refused upload", TestSupport.rows(keyless));
	}

	/** Lets time pass on Android's clock, which Robolectric moves only when told. */
	private static void pass(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		}
	}

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}
}
