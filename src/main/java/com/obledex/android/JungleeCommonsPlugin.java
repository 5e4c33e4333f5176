/*
 * Static bridge methods that Unity game code calls on Android, each working through
 * UnityPlayer.currentActivity. They cover store and deep-link navigation, push and GCM
 * registration data, device and install details, conversion reporting, WhatsApp contact and share
 * actions, and Quettra portrait requests. Getters hand results back as return values. GCM
 * registration and portrait results instead reach the game asynchronously through sendMessage,
 * which delivers a UnityMessage to the callback game object named in
 * UnityCommonsAndroidPluginConstants. The push key comes from UnityPlayerNativeActivity when that
 * is the running activity and from the launch intent otherwise, and it stays readable until
 * consumePushNotificationKey clears it.
 */
package com.obledex.android;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gcm.GCMRegistrar;
import com.quettra.portraitlib.GetPortraitListener;
import com.quettra.portraitlib.Portrait;
import com.quettra.portraitlib.QuettraPortrait;
import com.quettra.qservicelib.Quettra;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JungleeCommonsPlugin {
	
	/**
	 * Builds a market: details URI from the current activity's package name, so the store page
	 * opened is always the running app's own.
	 */
	public static void goToGooglePlay() {
		Activity ca = UnityPlayer.currentActivity;
		final String appPackageName = ca.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

		// To count with Play market backstack, After pressing back button,
		// to taken back to our application, we need to add following flags to intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		ca.startActivity(intent);
	}
	
	/**
	 * A null or empty project id returns at once without touching GCM.
	 */
	public static void registerGCM(String gcmProjectId) {
		if (gcmProjectId == null || gcmProjectId.isEmpty()) {
			return;
		}
		
		Activity ca = UnityPlayer.currentActivity;
		// These checks run before the registration id is read, so device or manifest problems show
		// up before any registration attempt.
		GCMRegistrar.checkDevice(ca);
		GCMRegistrar.checkManifest(ca);

		final String regId = GCMRegistrar.getRegistrationId(ca);
		// An empty id means the device is not yet registered, so only a registration request
		// starts and no message is sent here; a stored id is sent straight to the game as
		// GcmRegistrationIdUpdated.
		if (regId.equals("")) {
			Log.v(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "registering GCM");
			GCMRegistrar.register(ca, gcmProjectId);
		} else {
			sendMessage(UnityMessage.GcmRegisterDevice(regId));
			Log.v(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "GCM already registered " + regId);
		}		
	}
	
	/**
	 * Reading does not clear the key, so repeated calls return the same value until
	 * consumePushNotificationKey runs; a missing pn_key extra yields "".
	 */
	public static String getNotificationPayload() {
		String retVal;
		
		Activity ca = UnityPlayer.currentActivity;
		if(ca instanceof UnityPlayerNativeActivity) {
			retVal = ((UnityPlayerNativeActivity)ca).getPnKey();
		} else {	
			Intent intent = ca.getIntent();
			if(intent.hasExtra("pn_key"))
				retVal = intent.getStringExtra("pn_key");
			else
				retVal = "";
		}
		return retVal;
	}
	
	/**
	 * Clears the same source getNotificationPayload reads: the field is set to "", or the extra is
	 * removed so hasExtra turns false, and the next read returns "".
	 */
	public static void consumePushNotificationKey ()
	{
		Activity ca = UnityPlayer.currentActivity;
		if(ca instanceof UnityPlayerNativeActivity) {
			((UnityPlayerNativeActivity)ca).setPnKey("");
		} else {
			Intent intent = ca.getIntent();
			intent.removeExtra("pn_key");
		}
	}
	
	public static String getAndConsumeDeepLinkData(String deepLinkHost) { 
        
        String retVal = "";
        Activity ca = UnityPlayer.currentActivity;
        Intent intent = ca.getIntent(); 
        Uri data = intent.getData();
		if (data != null && deepLinkHost.equals(data.getHost())) {
		    retVal = data.getPath();
		    intent.setData(null);
		}
        
        return retVal;
    }
	
	/**
	 * Returns "" when nothing is stored under REFERRER_ID in the private preferences file.
	 */
	public static String getInstallReferrer() {
		
		Activity ca = UnityPlayer.currentActivity;
		SharedPreferences sharedPref = ca.getApplicationContext().getSharedPreferences(
				UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS_PREFERENCES, Context.MODE_PRIVATE);
		
		return sharedPref.getString(UnityCommonsAndroidPluginConstants.REFERRER_ID, "");
	}
	
	public static void clearInstallReferrer() {
		Activity ca = UnityPlayer.currentActivity;
		SharedPreferences sharedPref = ca.getApplicationContext().getSharedPreferences(
				UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS_PREFERENCES, Context.MODE_PRIVATE);

		SharedPreferences.Editor e = sharedPref.edit();
		e.remove(UnityCommonsAndroidPluginConstants.REFERRER_ID);
		// commit writes synchronously, so a getInstallReferrer call made right after this returns
		// "".
		e.commit();
	}
	
	public static void initializeQuettra() {
		Activity ca = UnityPlayer.currentActivity;

		Quettra quettra = Quettra.getQService();
		// Initialization and close are both keyed by the app's package name, so closeQuettra pairs
		// with this call.
		quettra.initialize(ca, ca.getPackageName());
	}
	
	public static void closeQuettra() {
		Activity ca = UnityPlayer.currentActivity;
		
		Quettra quettra = Quettra.getQService();
		quettra.close(ca.getPackageName());
	}
	
	public static String getCountryIso() {
		Activity ca = UnityPlayer.currentActivity;
		
		TelephonyManager teleMgr = (TelephonyManager) ca.getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = null;
		if (teleMgr != null) {
			// The SIM country is tried first, and the network country only when the SIM value is
			// null or empty. The result is "" when neither is set or the telephony service is
			// absent.
			countryIso = teleMgr.getSimCountryIso();
			if (countryIso == null || countryIso.isEmpty()) {
				countryIso = teleMgr.getNetworkCountryIso();
			}
		}
		if (countryIso == null)
			countryIso = "";

		return countryIso;
	}
	
	public static String getDeviceId() {
		Activity ca = UnityPlayer.currentActivity;
		
		TelephonyManager teleMgr = (TelephonyManager) ca.getSystemService(Context.TELEPHONY_SERVICE);
		// "" is returned only when the telephony service is unavailable; otherwise the manager's
		// value passes through as is.
		if (teleMgr != null) {
			return teleMgr.getDeviceId();
		}
		
		return "";
	}
	
	public static String getAndroidId() {
		Activity ca = UnityPlayer.currentActivity;
		
		String androidId = Settings.Secure.getString(ca.getContentResolver(), 
	            Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID is mapped to "" so callers always get a string.
		if (androidId == null)
			androidId = "";

		return androidId;
	}
	
	public static void reportWithConversionId(String conversionLabel, String conversionValue,
										boolean isRepeatable) {
		
		String conversionId = JungleeCommonsHelper.getAdwordsConversionId();
		// Reports only when JungleeCommonsHelper supplies a non-empty conversion id; otherwise it
		// logs a warning and reports nothing.
		if (conversionId != null && !conversionId.isEmpty()) {
			AdWordsConversionReporter.reportWithConversionId(UnityPlayer.currentActivity,
					conversionId, conversionLabel, conversionValue, isRepeatable);
		} else {
			Log.w(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "reportWithConversionId called but no " +
					"ADWORDS_CONVERSION_ID specified in manifest.");
		}
	}
	
	public static boolean isWhatsAppInstalled() {
		return isPackageInstalled("com.whatsapp");
	}
	
	/**
	 * Any lookup failure counts as not installed.
	 */
	private static boolean isPackageInstalled(String packageName) {
		Activity ca = UnityPlayer.currentActivity;
		PackageManager pm = ca.getPackageManager();
		
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// Only NameNotFoundException can be thrown from getPackageInfo()
			return false;
		}
	}
	
	/**
	 * Uses PhoneLookup on the number, and any matching row counts as an existing contact.
	 * Otherwise it inserts one raw contact plus name, mobile phone and optional work email rows in
	 * a single batch. A batch failure is printed and swallowed, so the caller gets no result
	 * either way.
	 */
	public static void createWhatsAppContactIfDoesntExist(String waNumber, String displayName, String email) {
		
		boolean exists = false;		
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(waNumber));

		ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();
		Cursor cursor = cr.query(uri, 
		        new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, 
		        null, null, null);
		try {
		    // The count alone decides existence, whatever the matched name is.
		    if (cursor != null && cursor.getCount() > 0) {
		        cursor.moveToNext();
		        exists = true;
		    }
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
		
		if (!exists) {
			Log.d(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Creating Contact");
			String Company = "";
			String jobTitle = "";

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// This insert must stay first in ops: every later row uses withValueBackReference(...,
			// 0) to take the raw contact id produced by operation index 0.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.whatsapp")
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Acme Studio Support")
					.build());

			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
					ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName).build());

			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, waNumber)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
			
			// The email row is added only for a non-null, non-empty email, so a blank email still
			// creates the contact with name and phone.
			if(email != null && !"".equals(email)) {
				ops.add(ContentProviderOperation
			            .newInsert(ContactsContract.Data.CONTENT_URI)
			            .withValueBackReference(
			                    ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
			                    .withValue(ContactsContract.Data.MIMETYPE,
			                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
			                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
			                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
			                                    ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
			}
			
			if(!Company.equals("") && ! jobTitle.equals("")) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					    .withValue(ContactsContract.Data.MIMETYPE,
					        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, Company)
					    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
					        ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle)
					    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
					        ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					    .build());
			}

			try {
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Contact exists");
		}
	}
	
	public static void sendToWhatsAppContact(String phoneNoWithIntlCode) {
		Activity ca = UnityPlayer.currentActivity;
		
		if(isWhatsAppInstalled())
		{
			// The smsto: URI with the package set to WhatsApp opens a chat with that number
			// directly. When WhatsApp is absent, only a short toast is shown.
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO,  
					Uri.parse("smsto:" + phoneNoWithIntlCode));
			sendIntent.setPackage("com.whatsapp");
			Log.d(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Starting WhatsApp activity with contact " +
					phoneNoWithIntlCode);
			
			ca.startActivity(sendIntent);
		}  
		else
		{
			Toast.makeText(ca, "WhatsApp not Installed",  
			Toast.LENGTH_SHORT).show();  
		}
	}
	
	public static void sendWhatsAppMessage(String subject, byte[] snapshot) {
		// snapshot must be non-null, since its length is read here before any check.
		Log.d(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Sending whatsapp msg" +
				subject + " photo size: " + snapshot.length);
		
		Activity ca = UnityPlayer.currentActivity;
		if(isWhatsAppInstalled())
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);

			sendIntent.setType(snapshot.length > 0 ? "image/*" : "text/plain");
			sendIntent.setPackage("com.whatsapp");
			sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
			if (snapshot.length > 0) {
				Bitmap bMap = BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length);

				// The decoded bitmap is saved to the shared MediaStore images collection, and the
				// returned URI string is what the share intent attaches.
				String pathofBmp = MediaStore.Images.Media.insertImage(ca.getContentResolver(), bMap, "title", null);
				Uri bmpUri = Uri.parse(pathofBmp);
				sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
			}
			
			Log.d(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Starting WhatsApp activity");
			ca.startActivity(sendIntent);
		}  
		else
		{
			Toast.makeText(ca, "WhatsApp not Installed",  
			Toast.LENGTH_SHORT).show();  
		}
	}
	
	public static void getQuettraPortrait() {
		// The result arrives asynchronously on this listener. Success serializes the portrait and
		// sends QuettraPortraitResponse to the game, while failure is only logged and the game
		// receives nothing.
		GetPortraitListener portraitListener = new GetPortraitListener(){
			@Override
			public void onSuccess(Portrait response) {
				// Log the portrait after serialization
				String res = serialize(response);
				Log.d(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Portrait response: " + res);
				sendMessage(UnityMessage.QuettraPortraitResponse(res));
			}
			@Override
			public void onFail(int errorCode, String errorMessage) {
				Log.e(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, errorCode + " " + errorMessage);
			}
		};
		
		QuettraPortrait.getPortrait(UnityPlayer.currentActivity.getApplicationContext(),
				JungleeCommonsHelper.getQuettraPartnerId(), JungleeCommonsHelper.getQuettraPartnerSecret(),
				portraitListener);
	}
	
	/**
	 * UnitySendMessage invokes the method named by msg's message on CALLBACK_GAME_OBJECT, and
	 * getParam guarantees the argument is never null.
	 */
	static void sendMessage(UnityMessage msg) {
		UnityPlayer.UnitySendMessage(UnityCommonsAndroidPluginConstants.CALLBACK_GAME_OBJECT,
										msg.getMessage(), msg.getParam());
	}
	
	/**
	 * Flattens the portrait into single-level JSON, with the nested brands split into
	 * brands_strong, brands_medium and brands_weak arrays. A JSONException stops the filling, and
	 * keys added before it are still returned. A null scalar field is left out because
	 * JSONObject.put with null removes the key.
	 */
	private static String serialize(Portrait portrait) {
		JSONObject json = new JSONObject();

		try {
			json.put("gender", portrait.basics.gender);
			json.put("mcc", portrait.basics.mcc);
			json.put("mnc", portrait.basics.mnc);
			json.put("carrier", portrait.basics.carrier);
			json.put("age", portrait.basics.age);
			json.put("locale", portrait.basics.locale);
			json.put("device", portrait.basics.device);
			json.put("googleAdId", portrait.basics.googleAdId);
			json.put("country", portrait.basics.country);
			json.put("city", portrait.basics.city);

			json.put("lifeStages", new JSONArray(portrait.basics.lifeStages));
			json.put("categories", new JSONArray(portrait.interests.categories));
			json.put("interests", new JSONArray(portrait.interests.interests));
			json.put("brands_strong", new JSONArray(portrait.interests.brands.strong));
			json.put("brands_medium", new JSONArray(portrait.interests.brands.medium));
			json.put("brands_weak", new JSONArray(portrait.interests.brands.weak));
			
		} catch (JSONException e) {
			Log.e(UnityCommonsAndroidPluginConstants.JUNGLEE_COMMONS, "Error while serializing Portrait", e);
		}

		return json.toString();
	}
}
