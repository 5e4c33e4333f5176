/*
 * Checks the SDK's on-device work under Robolectric: the row each event type stores, a push event
 * saved from a plain context, the DAO's split of start rows and deletion by id, crash recording
 * and hand-on, memory sampling, the install referrer, the phone and email switches, and the schema
 * upgrade. Rows are read through TestSupport.rows, which drains the worker first and lists start
 * rows before the others.
 */
package com.galnetec.galnetec_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(BGConfig.SHARED_PREFS_NAME, 0);

	@After
	public void stop() {
		TestSupport.stopAll();
	}

	@Test
	public void eachEventSaveStoresOneRowThroughTheWorker() throws Exception {
		GalnetecAPI api = TestSupport.start(app, "events-app", new APIConfig());
		JSONObject data = new JSONObject().put("k", 1);
		// Each save is written through the worker; rows reads them after draining, after the
		// constructor's start row.
		new BGStopEvent("stop", data, api, "Game").save();
		new BGUntimedEvent("tap", data, api, "Game").save();
		new BGUntimedEvent("tap", null, api, "Game").save();
		new BGANREvent("anr", data, api, "Game").save();
		new BGMemoryEvent("Memory", data, api, "Game").save();
		new PushNotificationConsumedEvent("pn", data, api, "Game").save();

		List<JSONObject> rows = TestSupport.rows(api);
		// Seven types for six saves, because the start row from the constructor comes first.
		String[] types = {"start", "stop", "untimed", "untimed", "anr", "memory", "PushNotificationConsumed"};
		assertEquals(types.length, rows.size());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], rows.get(i).getString("eType"));
			assertEquals(api.getSessionId(), rows.get(i).getString("sId"));
			assertEquals(GalnetecAPI.getUUID(api), rows.get(i).getString("uId"));
			// Every row's sst equals the start row's start_time, which ties each event to its
			// session's start.
			assertEquals(rows.get(0).getString("start_time"), rows.get(i).getString("sst"));
			// The start row is named after the Application context, the others after the screen
			// name passed in.
			assertEquals(i == 0 ? "Application" : "Game", rows.get(i).getString("screen_name"));
		}
		assertEquals(1, rows.get(1).getJSONObject("data").getInt("k"));
		assertEquals(1, rows.get(4).getJSONObject("data").getInt("k"));
		assertEquals(1, rows.get(5).getJSONObject("data").getInt("k"));
		assertEquals(1, rows.get(6).getJSONObject("data").getInt("k"));
		// Null data is stored as "".
		assertEquals("", rows.get(3).getString("data"));
	}

	@Test
	public void pushNotificationEventFromAContextWritesThroughItsOwnDao() throws Exception {
		final GalnetecAPI api = TestSupport.start(app, "push-app", new APIConfig());
		// Built from a Context rather than the api and written through its own DAO, so the test
		// polls for the row instead of draining the worker.
		new BGPushNotificationEvent("pn_open", new JSONObject().put("id", "p1"), "Inbox", app).save();
		TestSupport.await(() -> TestSupport.rows(api).size() == 2);

		JSONObject row = TestSupport.rows(api).get(1);
		assertEquals("PushNotification", row.getString("eType"));
		assertEquals(api.getSessionId(), row.getString("sId"));
		assertEquals("p1", row.getJSONObject("data").getString("id"));
	}

	@Test
	public void daoSplitsStartRowsAndActsOnTheRowItNames() throws Exception {
		GalnetecAPI api = TestSupport.start(app, "dao-app", new APIConfig());
		BGEventsDAO dao = api.getDAO();
		long tap = dao.registerEvent(new JSONObject().put("name", "tap").put("eType", "untimed"));
		long swipe = dao.registerEvent(new JSONObject().put("name", "swipe").put("eType", "untimed"));

		// One fetch fills both lists: the single start row and the two others.
		dao.fetchPendingEventsForSending();
		assertEquals(1, dao.getAllStartPendingEvents().size());
		assertEquals(2, dao.getAllPendingEvents().size());
		assertEquals("tap", dao.getEventFromId(tap).getString("name"));
		dao.deleteEventById(tap);
		// A deleted id gives an empty object, not null.
		assertEquals(0, dao.getEventFromId(tap).length());
		assertEquals("swipe", dao.getEventFromId(swipe).getString("name"));
	}

	@Test
	public void crashIsStoredSessionClosedUploadedAndHandedOn() throws Exception {
		GalnetecAPI api = TestSupport.start(app, "crash-device-app", new APIConfig());
		final Throwable[] handedOn = new Throwable[1];
		// Replacing the saved handler catches what the crash reporter hands on, so the test thread
		// survives.
		api.appDefaultExceptionHandler = (thread, e) -> handedOn[0] = e;
		RuntimeException boom = new RuntimeException("boom");
		// Calls the installed handler directly on this thread, as the runtime would for an
		// uncaught exception.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

		assertSame(boom, handedOn[0]);
		JSONObject crash = new JSONArray(prefs.getString(BGConfig.CRASH_SHARED_PREFS, null)).getJSONObject(0);
		assertTrue(crash.getString("strace").startsWith("java.lang.RuntimeException: boom"));
		assertEquals(Thread.currentThread().getName(), crash.getString("thread"));
		assertEquals(api.getSessionId(), crash.getString("sId"));
		assertEquals(Build.MODEL, crash.getString("mId"));
		assertEquals(Build.VERSION.RELEASE, crash.getString("osVer"));
		// The handshake already gave a uid, so this crash goes straight to the identified key with
		// it.
		assertEquals(prefs.getString("uid", null), crash.getString("uId"));
		List<JSONObject> rows = TestSupport.rows(api);
		// After the start row the crash path saved a memory reading and then a stop event with
		// crashed true.
		assertEquals("memory", rows.get(1).getString("eType"));
		assertEquals(true, rows.get(2).getJSONObject("data").getBoolean("crashed"));

		// The periodic upload is posted with a delay on Android's clock, which stands still until
		// moved; advancing it lets the due upload run, and drain waits for it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		TestSupport.drain(api);
		assertEquals(crash.getString("strace"), TestSupport.backend().received("/crashes", "crash-device-app").get(0)
				.getString("strace"));
	}

	@Test
	public void crashBeforeTheUserHasAUidIsKeptApart() throws Exception {
		// With an empty key no uid is stored, so the crash is kept under the unidentified key
		// without uId and the identified key stays unset.
		GalnetecAPI api = TestSupport.start(app, "", new APIConfig());
		api.appDefaultExceptionHandler = (thread, e) -> { };
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("early"));

		JSONObject crash = new JSONArray(prefs.getString(BGConfig.BG_CRASHES_UNIDENTIFIED_SP, null)).getJSONObject(0);
		assertFalse(crash.has("uId"));
		assertNull(prefs.getString(BGConfig.CRASH_SHARED_PREFS, null));
	}

	@Test
	public void memoryReadingsAreSavedPerBucketAndPerAppState() throws Exception {
		GalnetecAPI api = TestSupport.start(app, "memory-app", new APIConfig());
		// Expected rows after the start row: 61 background readings, then 3 background, then 3
		// foreground; the two readings before the final resume add no row, so there are four rows
		// in all.
		MemoryTracker tracker = new MemoryTracker(app, api);
		run(tracker, 61);
		run(tracker, 3);
		tracker.resumeAppState();
		run(tracker, 3);
		tracker.pauseAppState();
		run(tracker, 2);
		tracker.resumeAppState();

		List<JSONObject> rows = TestSupport.rows(api);
		assertEquals(4, rows.size());
		String[] expected = {"61 background", "3 background", "3 foreground"};
		for (int i = 0; i < expected.length; i++) {
			JSONObject data = rows.get(i + 1).getJSONObject("data");
			assertEquals(expected[i], data.getInt("count") + " " + data.getString("app_state"));
		}
	}

	/**
	 * Calls the task directly, without its Timer, so each call is one reading.
	 */
	private static void run(MemoryTracker tracker, int times) {
		for (int i = 0; i < times; i++)
			tracker.run();
	}

	@Test
	public void installReferrerIsKeptAndSentWithTheUserData() throws Exception {
		// Only the store's INSTALL_REFERRER action is kept; any other action leaves the referrer
		// preferences untouched.
		new BGRefferalTracker().onReceive(app, new Intent("other").putExtra("referrer", "ignored"));
		assertFalse(app.getSharedPreferences("referrer", 0).contains("referrer"));
		new BGRefferalTracker().onReceive(app,
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));

		// The kept referrer is sent as custom data in the start handshake.
		TestSupport.start(app, "referrer-app", new APIConfig());
		JSONObject user = TestSupport.backend().user(prefs.getString("uid", null));
		assertEquals("utm_source=ads", user.getJSONObject("custom_data").getString("referrer"));
	}

	@Test
	public void phoneAndEmailAreSentOnlyWhenSwitchedOnAndPermitted() throws Exception {
		// Both permissions are granted and both kinds of account exist, so only the config
		// switches decide what is sent.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
		shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setLine1Number("+15550100");
		shadowOf(AccountManager.get(app)).addAccount(new Account("Player One", "com.game"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		APIConfig off = new APIConfig();
		off.setPhoneNumberTrackingEnable(false);
		off.setEmailTrackingEnable(false);

		// Switched off, neither key is added to the user data.
		JSONObject data = TestSupport.start(app, "switch-app", off).getUser().getData();
		assertFalse(data.has("bg_user_phone") || data.has("bg_user_email"));
		data = TestSupport.start(app, "switch-app", new APIConfig()).getUser().getData();
		assertEquals("+15550100", data.getString("bg_user_phone"));
		// The non-email account name "Player One" is skipped.
		assertEquals("player@example.com", data.getString("bg_user_email"));
	}

	@Test
	public void olderSchemaIsDroppedAndRecreatedOnOpen() throws Exception {
		// A table in an older layout at DATABASE_VERSION - 1; opening through the DAO must drop
		// it, old row included, and create the current one with its screen_name column.
		SQLiteDatabase old = app.openOrCreateDatabase(BGSqlHelper.DATABASE_NAME, 0, null);
		old.execSQL("create table events (_id integer primary key, name text)");
		old.execSQL("insert into events (name) values ('old')");
		old.setVersion(BGSqlHelper.DATABASE_VERSION - 1);
		old.close();

		BGEventsDAO dao = new BGEventsDAO(app);
		dao.open();
		long id = dao.registerEvent(new JSONObject().put("name", "new").put("screen_name", "Game"));
		dao.fetchPendingEventsForSending();
		// Only the new row is pending, which shows the old row was dropped.
		assertEquals(1, dao.getAllPendingEvents().size());
		assertEquals("Game", dao.getEventFromId(id).getString("screen_name"));
	}
}
