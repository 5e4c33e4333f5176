/*
 * Starts an analytics session for the given context. The constructor builds a worker thread whose
 * handler runs the SDK's background work, opens the events database and stores a fresh session id
 * in shared preferences. It then installs a crash handler that keeps the previous default one,
 * listens for connectivity changes, builds the user and saves a start event. Memory sampling is
 * scheduled only when the config enables it, and a dispatcher is posted that reposts itself so
 * uploads repeat. The static preferences and application context are replaced by each new
 * instance, so the static helpers act on the instance built last.
 */
package com.galnetec.galnetec_android;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.util.Timer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's main class. The constructor starts the worker, database, session, crash handler, user
 * handshake, memory sampling and periodic upload.
 */
public class GalnetecAPI {
	private final String TAG = "GalnetecAPI";
	/**
	 * Static and overwritten by every constructor; getSharedPreferences and getUUID read whichever
	 * store the latest instance set.
	 */
	private static SharedPreferences mSharedPrefs;
	private static Context mAppContext;

	private Context mContext;
	private String mApikey;
	private APIConfig mConfig;
	private String mSessionId;
	private Handler mWorker;
	private BGEventsDAO mDAO;
	private BGUserEntity mUser;
	private MemoryTracker mMemoryTracker;
	private Timer mMemoryTimer;

	public boolean isCrashed = false;
	public Thread.UncaughtExceptionHandler appDefaultExceptionHandler;
	public boolean is_INTERNET_PermissionGiven;
	public boolean is_ACCESS_NETWORK_STATE_PermissionGiven;

	public GalnetecAPI(Context context, String apikey, APIConfig config) {
		mContext = context;
		mApikey = apikey;
		mConfig = config;
		mAppContext = context.getApplicationContext();
		mSharedPrefs = context.getSharedPreferences(BGConfig.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		// The periodic upload in this constructor runs on this worker's handler.
		BGWorker worker = new BGWorker();
		worker.setName(BGConfig.PIPELINE_THREAD_NAME);
		worker.start();
		mWorker = worker.getHandler();

		mDAO = new BGEventsDAO(context);
		mDAO.open();

		// A new random id on every construction; commit writes synchronously, so a read of
		// SESSION_ID from the preferences straight after sees this session.
		mSessionId = UUID.randomUUID().toString();
		SharedPreferences.Editor ed = mSharedPrefs.edit();
		ed.putString(BGConfig.SESSION_ID, mSessionId);
		ed.commit();

		is_INTERNET_PermissionGiven = isPermissionGiven(Manifest.permission.INTERNET);
		is_ACCESS_NETWORK_STATE_PermissionGiven = isPermissionGiven(Manifest.permission.ACCESS_NETWORK_STATE);

		// The previous default handler stays reachable through this public field, so
		// BGCrashReporting, which gets this instance, can hand the crash on after recording it;
		// the device test replaces the field to catch it.
		appDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new BGCrashReporting(this));

		// Registered on the application context, not on the context passed in.
		mAppContext.registerReceiver(new BGNetAccessListener(this),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		mUser = new BGUserEntity(mSharedPrefs, this);

		// The start event is named after the passed context's class; an Application context gives
		// "Application", as the device test's first row shows.
		new BGStartEvent(new JSONObject(), this, context.getClass().getSimpleName()).save();

		if (mConfig.isMemoryTrackingEnable()) {
			mMemoryTracker = new MemoryTracker(context, this);
			// The first sample comes one interval after start, not at once; close cancels this
			// Timer.
			mMemoryTimer = new Timer();
			mMemoryTimer.schedule(mMemoryTracker, BGConfig.AP_MEMORY_MEASURE_INTERVAL,
					BGConfig.AP_MEMORY_MEASURE_INTERVAL);
		}

		// The runnable reposts itself after each dispatch, so uploads repeat every
		// EVENT_FLUSH_INTERVAL seconds counted from the end of the previous one; the field is read
		// on each repost, so a value of 2 set earlier gives 2000 ms.
		mWorker.postDelayed(new Runnable() {
			@Override
			public void run() {
				new BGDispatcherRunnable(GalnetecAPI.this).run();
				mWorker.postDelayed(this, BGConfig.EVENT_FLUSH_INTERVAL * 1000);
			}
		}, BGConfig.EVENT_FLUSH_INTERVAL * 1000);
		BGUtils.BGLogDebug(TAG, "Started session " + mSessionId);
	}

	/**
	 * Ends the session. The worker and the database stay open for the upload that may follow.
	 */
	public void close() {
		// The stop event carries {"crashed": isCrashed}, so a session ended by the crash path is
		// told apart from a normal one.
		JSONObject data = new JSONObject();
		try {
			data.put("crashed", isCrashed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new BGStopEvent("stop", data, this, mContext.getClass().getSimpleName()).save();
		// The timer exists only when memory tracking was on at construction.
		if (mMemoryTimer != null)
			mMemoryTimer.cancel();
	}

	/**
	 * Moves the crashes kept before the user had a uid to the identified key, with that uid.
	 */
	public void identifyCrashes() {
		// After a move the key holds "", so both a missing key and an emptied one return here
		// without writing.
		String unidentified = mSharedPrefs.getString(BGConfig.BG_CRASHES_UNIDENTIFIED_SP, "");
		if (unidentified.equals(""))
			return;
		// uid may still be null; org.json's put with a null value removes the key, so moved
		// crashes then carry no uId.
		String uid = mSharedPrefs.getString("uid", null);
		String crashString = mSharedPrefs.getString(BGConfig.CRASH_SHARED_PREFS, "");
		try {
			JSONArray moved = new JSONArray(unidentified);
			JSONArray crashes = crashString.equals("") ? new JSONArray() : new JSONArray(crashString);
			for (int i = 0; i < moved.length(); i++) {
				// Appended after the crashes already kept; e.g. unidentified [{"strace":"early"}]
				// with uid u1 adds {"strace":"early","uId":"u1"}, as the backend test checks.
				crashes.put(moved.getJSONObject(i).put("uId", uid));
			}
			// Both keys go in one commit, so a crash does not end up in both lists or in neither.
			SharedPreferences.Editor ed = mSharedPrefs.edit();
			ed.putString(BGConfig.CRASH_SHARED_PREFS, crashes.toString());
			ed.putString(BGConfig.BG_CRASHES_UNIDENTIFIED_SP, "");
			ed.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean isPermissionGiven(String permission) {
		return mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static SharedPreferences getSharedPreferences() {
		return mSharedPrefs;
	}

	public static String getcurrenttimestamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * This install's own id, made once. The argument may be null.
	 */
	public static synchronized String getUUID(GalnetecAPI api) {
		// Synchronized on the class, so two callers can't each store a different id; once stored,
		// the same id is returned from then on. Needs an instance to have been built first, since
		// it reads the static preferences.
		String uuid = mSharedPrefs.getString(BGConfig.BG_USER_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor ed = mSharedPrefs.edit();
			ed.putString(BGConfig.BG_USER_UUID, uuid);
			ed.commit();
		}
		return uuid;
	}

	public static String getmodel() {
		return Build.MODEL;
	}

	public static String getOsVer() {
		return Build.VERSION.RELEASE;
	}

	public static long getDeviceRAM() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
		// Total memory in MiB; e.g. 4294967296 bytes gives 4096.
		return mi.totalMem / (1024 * 1024);
	}

	public static boolean isNetworkConnected(GalnetecAPI api) {
		// Unlike the other static helpers this reads the given instance's context, so api must not
		// be null.
		ConnectivityManager cm = (ConnectivityManager) api.getTargetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return ni != null && ni.isConnected();
	}

	public String getScreenDensity() {
		return String.valueOf(mContext.getResources().getDisplayMetrics().densityDpi);
	}

	public String getscreensize() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public String getScreenSizeStr() {
		// The mask keeps the size bits of screenLayout, which index the names; e.g.
		// SCREENLAYOUT_SIZE_NORMAL, 2, gives "normal".
		int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return new String[]{"undefined", "small", "normal", "large", "xlarge"}[size];
	}

	public String getUserPhoneNumber() {
		// Both the config switch and the runtime permission are required; a null number from the
		// telephony service also ends in "".
		if (mConfig.isPhoneNumberTrackingEnable() && isPermissionGiven(Manifest.permission.READ_PHONE_STATE)) {
			String number = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			if (number != null)
				return number;
		}
		return "";
	}

	public String getUserEmail() {
		if (mConfig.isEmailTrackingEnable() && isPermissionGiven(Manifest.permission.GET_ACCOUNTS)) {
			for (Account account : AccountManager.get(mContext).getAccounts()) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
					return account.name;
			}
		}
		return "";
	}

	public Context getTargetContext() {
		return mContext;
	}

	public String getApikey() {
		return mApikey;
	}

	public APIConfig getAPIConfig() {
		return mConfig;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public Handler getWorker() {
		return mWorker;
	}

	public BGEventsDAO getDAO() {
		return mDAO;
	}

	public BGUserEntity getUser() {
		return mUser;
	}

	public MemoryTracker getMemoryTracker() {
		return mMemoryTracker;
	}
}
