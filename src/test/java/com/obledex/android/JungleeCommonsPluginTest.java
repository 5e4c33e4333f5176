/*
 * Robolectric tests of the static JungleeCommonsPlugin calls the Unity game makes, each setting up
 * an activity, calling the plugin and checking what reached Android or the game. current() puts an
 * Activity with a chosen Intent into the static UnityPlayer.currentActivity, where the plugin
 * finds its intent and context. Effects are read back through Robolectric shadows (started
 * activities, toasts, contact batches, package metadata) and through log lines that the
 * UnityPlayer, AdWords and Quettra classes on the test classpath write under those tags.
 */
package com.obledex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galnetec.galnetec_android.BGRefferalTracker;
import com.galnetec.galnetec_android.TestSupport;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JungleeCommonsPluginTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		TestSupport.stopAll();
	}

	/** A game activity other than the plugin's own. */
	private Activity current(Intent intent) {
		// setup() takes the activity through create, start and resume before it becomes the
		// current one, so the plugin sees a resumed activity carrying exactly this intent.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		return UnityPlayer.currentActivity;
	}

	private static List<String> sentToUnity() {
		List<String> messages = new ArrayList<String>();
		// UnityPlayer.UnitySendMessage logs each call under this tag as gameObject.method(param),
		// so the list holds what the game would have received, oldest first.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void pushPayloadIsReadAndConsumedOnEitherActivity() {
		TestSupport.backend();
		// The payload is read from the plugin's own activity launched with pn_key; after consuming
		// it the getter gives an empty string, not null.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class,
				new Intent(app, UnityPlayerNativeActivity.class).putExtra("pn_key", "push-1")).setup();
		assertEquals("push-1", JungleeCommonsPlugin.getNotificationPayload());
		JungleeCommonsPlugin.consumePushNotificationKey();
		assertEquals("", JungleeCommonsPlugin.getNotificationPayload());

		// A plain activity set as current works as well, so the key is found through whichever
		// activity is current.
		current(new Intent().putExtra("pn_key", "push-2"));
		assertEquals("push-2", JungleeCommonsPlugin.getNotificationPayload());
		JungleeCommonsPlugin.consumePushNotificationKey();
		assertEquals("", JungleeCommonsPlugin.getNotificationPayload());
	}

	@Test
	public void deepLinkPathIsReturnedOnceForItsHost() {
		current(new Intent(Intent.ACTION_VIEW, Uri.parse("junglee://game/table/5")));
		assertEquals("", JungleeCommonsPlugin.getAndConsumeDeepLinkData("shop"));
		assertEquals("/table/5", JungleeCommonsPlugin.getAndConsumeDeepLinkData("game"));
		assertEquals("", JungleeCommonsPlugin.getAndConsumeDeepLinkData("game"));
	}

	@Test
	public void installReferrerIsForwardedToOtherReceiversAndKept() throws Exception {
		current(new Intent());
		List<Intent> forwarded = new ArrayList<Intent>();
		// The context from TestSupport.explicitBroadcasts collects into forwarded the intents the
		// receiver passes on.
		new InstallReferrerMultiReceiver().onReceive(TestSupport.explicitBroadcasts(app, forwarded),
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));

		assertEquals(1, forwarded.size());
		assertEquals(new ComponentName(app, BGRefferalTracker.class), forwarded.get(0).getComponent());
		// The referrer is kept under key referrer in the referrer preferences, and
		// getInstallReferrer returns it until clearInstallReferrer leaves an empty string.
		assertEquals("utm_source=ads", app.getSharedPreferences("referrer", 0).getString("referrer", null));
		assertEquals("utm_source=ads", JungleeCommonsPlugin.getInstallReferrer());
		JungleeCommonsPlugin.clearInstallReferrer();
		assertEquals("", JungleeCommonsPlugin.getInstallReferrer());
	}

	@Test
	public void goToGooglePlayOpensTheStorePage() {
		Activity activity = current(new Intent());
		JungleeCommonsPlugin.goToGooglePlay();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.obledex.android"), started.getData());
		// Comparing the whole flag word means no other flag may be set.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, started.getFlags());
	}

	@Test
	public void registerGcmRegistersOnceThenSendsTheKeptId() {
		current(new Intent());
		// An empty sender id does nothing, and the first real call only registers;
		// GCMRegistrar.register stores a random UUID under regId.
		JungleeCommonsPlugin.registerGCM("");
		JungleeCommonsPlugin.registerGCM("sender-1");
		assertTrue(sentToUnity().isEmpty());

		JungleeCommonsPlugin.registerGCM("sender-1");
		// The second call sends the kept id, so the expected message is built from that same
		// preference.
		String regId = app.getSharedPreferences("com.google.android.gcm", 0).getString("regId", null);
		assertEquals("[_AndroidPluginCallback.GcmRegistrationIdUpdated(" + regId + ")]", sentToUnity().toString());
	}

	@Test
	public void deviceIdsComeFromTelephonyAndSettings() {
		current(new Intent());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// SIM ISO wins when non-empty, else network ISO: both empty gives "", network us then
		// gives us, and SIM in overrides it.
		shadowOf(tm).setSimCountryIso("");
		assertEquals("", JungleeCommonsPlugin.getCountryIso());
		shadowOf(tm).setNetworkCountryIso("us");
		assertEquals("us", JungleeCommonsPlugin.getCountryIso());
		shadowOf(tm).setSimCountryIso("in");
		assertEquals("in", JungleeCommonsPlugin.getCountryIso());

		assertEquals("356938035643809", JungleeCommonsPlugin.getDeviceId());
		assertEquals("9774d56d682e549c", JungleeCommonsPlugin.getAndroidId());
	}

	@Test
	public void adConversionsUseTheManifestIdOrAreSkipped() {
		current(new Intent(Intent.ACTION_VIEW, Uri.parse("junglee://ad/click")));
		// onResume is expected to enable reporting with the manifest conversion id 1234567890 and
		// register the current intent's URI as referrer, both before the report's own line.
		JungleeActivityProxy.onResume();
		JungleeCommonsPlugin.reportWithConversionId("purchase", "4.99", true);
		assertEquals("enableAutomatedUsageReporting 1234567890", ShadowLog.getLogsForTag("AdWords").get(0).msg);
		assertEquals("registerReferrer junglee://ad/click", ShadowLog.getLogsForTag("AdWords").get(1).msg);
		assertEquals("reportWithConversionId 1234567890 purchase 4.99 true", ShadowLog.getLogsForTag("AdWords").get(2).msg);

		// With ADWORDS_CONVERSION_ID removed from the installed metadata, neither onResume nor the
		// report adds an AdWords line; the plugin logs a notice under JUNGLEE_COMMONS instead.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.remove("ADWORDS_CONVERSION_ID");
		JungleeActivityProxy.onResume();
		JungleeCommonsPlugin.reportWithConversionId("purchase", "4.99", true);
		assertEquals(3, ShadowLog.getLogsForTag("AdWords").size());
		assertTrue(ShadowLog.getLogsForTag(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS).toString()
				.contains("no ADWORDS_CONVERSION_ID"));
	}

	@Test
	public void quettraServiceAndPortraitReachUnityOnlyOnSuccess() throws Exception {
		current(new Intent());
		JungleeCommonsPlugin.initializeQuettra();
		JungleeCommonsPlugin.closeQuettra();
		assertEquals("initialize com.obledex.android", ShadowLog.getLogsForTag("Quettra").get(0).msg);
		assertEquals("close com.obledex.android", ShadowLog.getLogsForTag("Quettra").get(1).msg);

		// QuettraPortrait.getPortrait splits operator 40445 after three characters: mcc 404, mnc
		// 45.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("40445");
		JungleeCommonsPlugin.getQuettraPortrait();
		String message = sentToUnity().get(0);
		assertTrue(message.startsWith("_AndroidPluginCallback.QuettraPortraitResponse("));
		// Takes the text between the first ( and the final ) of gameObject.method(param).
		JSONObject portrait = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
		assertEquals("404", portrait.getString("mcc"));
		assertEquals("45", portrait.getString("mnc"));

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("QUETTRA_PARTNER_SECRET", "");
		JungleeCommonsPlugin.getQuettraPortrait();
		assertEquals(1, sentToUnity().size());
	}

	@Test
	public void whatsAppContactIsCreatedOnlyForAnUnknownNumber() {
		current(new Intent());
		RoboCursor known = new RoboCursor();
		known.setResults(new Object[][]{{1L, "Support"}});
		// The cursor is keyed by the exact Uri.encode'd filter URI, so the plugin must build the
		// same lookup URI for this number to count as existing.
		shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode("+911234567890")), known);
		JungleeCommonsPlugin.createWhatsAppContactIfDoesntExist("+911234567890", "Support", "");
		assertTrue(operations().isEmpty());

		JungleeCommonsPlugin.createWhatsAppContactIfDoesntExist("+911234567891", "Help", "");
		// An unknown number gives three operations, the third holding the number; an email raises
		// it to four.
		assertEquals(3, operations().size());
		assertTrue(operations().get(2).toString().contains("+911234567891"));
		JungleeCommonsPlugin.createWhatsAppContactIfDoesntExist("+911234567892", "Desk", "desk@example.com");
		assertEquals(4, operations().size());
	}

	private List<ContentProviderOperation> operations() {
		return shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
	}

	@Test
	public void whatsAppChatAndShareStartOnlyWhenInstalled() {
		Activity activity = current(new Intent());
		// Without com.whatsapp installed, the plugin shows a toast and starts nothing.
		assertFalse(JungleeCommonsPlugin.isWhatsAppInstalled());
		JungleeCommonsPlugin.sendToWhatsAppContact("+911234567890");
		assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(whatsApp);
		assertTrue(JungleeCommonsPlugin.isWhatsAppInstalled());
		JungleeCommonsPlugin.sendToWhatsAppContact("+911234567890");
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("smsto:+911234567890"), chat.getData());
		assertEquals("com.whatsapp", chat.getPackage());

		JungleeCommonsPlugin.sendWhatsAppMessage("Join my table", new byte[0]);
		Intent text = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/plain", text.getType());
		assertEquals("Join my table", text.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"),
				new ByteArrayOutputStream());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		JungleeCommonsPlugin.sendWhatsAppMessage("My score", png.toByteArray());
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals("image/*", image.getType());
		assertTrue(image.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
	}
}
