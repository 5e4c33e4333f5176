/*
 * Checks the SDK's exchanges with the backend under Robolectric: the user handshake for new and
 * known users, custom user data, event upload order and deletion, and crash upload. Each test
 * starts its SDK through TestSupport, which waits for the worker, and stop quits all workers so
 * none carries into the next test.
 */
package com.galnetec.galnetec_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(BGConfig.SHARED_PREFS_NAME, 0);
	private final BackendStub backend = TestSupport.backend();

	@After
	public void stop() {
		TestSupport.stopAll();
	}

	@Test
	public void newUserIsCreatedOnTheBackendAndItsCrashesIdentified() throws Exception {
		// A crash kept before any uid exists; starting the SDK should create the user and then
		// move this crash under the new uid.
		prefs.edit().putString(BGConfig.BG_CRASHES_UNIDENTIFIED_SP, "[{\"strace\":\"early\"}]").commit();
		TestSupport.start(app, "new-user-app", new APIConfig());

		String uid = prefs.getString("uid", null);
		assertEquals("new-user-app", backend.user(uid).getString("app_id"));
		JSONObject crash = new JSONArray(prefs.getString(BGConfig.CRASH_SHARED_PREFS, null)).getJSONObject(0);
		assertEquals("early", crash.getString("strace"));
		assertEquals(uid, crash.getString("uId"));
		// The unidentified key is emptied to "", not removed.
		assertEquals("", prefs.getString(BGConfig.BG_CRASHES_UNIDENTIFIED_SP, null));
	}

	@Test
	public void knownUserIsSentAgainAtStartAndOnAddDataField() throws Exception {
		TestSupport.start(app, "known-user-app", new APIConfig());
		String uid = prefs.getString("uid", null);
		// A changed mid in the preferences is expected to reach the backend when a second SDK
		// starts for the same user.
		prefs.edit().putString("mid", "tablet-2").commit();

		GalnetecAPI api = TestSupport.start(app, "known-user-app", new APIConfig());
		assertEquals("tablet-2", backend.user(uid).getString("mId"));
		// The send happens on the worker; drain waits for it before the backend is read.
		api.getUser().addDataField("level", 7);
		TestSupport.drain(api);
		assertEquals(7, backend.user(uid).getJSONObject("custom_data").getInt("level"));

		// A field added while the worker is still writing the data out waits for it and is sent next.
		final CountDownLatch writing = new CountDownLatch(1), written = new CountDownLatch(1);
		// toString runs on the worker while the data is serialized; it signals writing and then
		// holds until written, keeping the worker inside the send.
		api.getUser().getData().put("slow", new Object() {
			@Override
			public String toString() {
				writing.countDown();
				try {
					written.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return "done";
			}
		}).put("then", 2);
		api.getUser().dispatchUserDataToServer(api.getWorker());
		writing.await(5, TimeUnit.SECONDS);
		Thread adder = new Thread(() -> api.getUser().addDataField("late", 1));
		adder.start();
		// BLOCKED means addDataField is waiting for the send to finish; a finished thread is also
		// accepted so the wait can't hang.
		TestSupport.await(() -> adder.getState() == Thread.State.BLOCKED || !adder.isAlive());
		written.countDown();
		adder.join();
		TestSupport.drain(api);
		// The late field reaches the backend in the next send, so a field added during a send is
		// not lost.
		assertEquals(1, backend.user(uid).getJSONObject("custom_data").getInt("late"));
	}

	@Test
	public void uploadSendsStartEventsFirstThenTheRestWithUidAndDeletesThem() throws Exception {
		GalnetecAPI api = TestSupport.start(app, "upload-app", new APIConfig());
		new BGUntimedEvent("level_up", new JSONObject(), api, "Game").save();
		TestSupport.drain(api);
		// A row put straight into the DAO has no uId; the upload fills in the stored uid, as the
		// third received event shows.
		api.getDAO().registerEvent(new JSONObject().put("name", "legacy").put("eType", "untimed"));

		TestSupport.dispatch(api);
		List<JSONObject> received = backend.received("/events", "upload-app");
		// The start row goes first, then the rest in insertion order, and all three rows are
		// deleted once the upload is accepted.
		assertEquals("start", received.get(0).getString("name"));
		assertEquals("level_up", received.get(1).getString("name"));
		assertEquals(prefs.getString("uid", null), received.get(2).getString("uId"));
		assertEquals(3, received.size());
		assertEquals(0, TestSupport.rows(api).size());
	}

	@Test
	public void refusedOrOfflineUploadKeepsEventsAndCrashes() throws Exception {
		// An empty key makes the backend refuse the upload, so the start row and the stored crash
		// both stay.
		GalnetecAPI api = TestSupport.start(app, "", new APIConfig());
		prefs.edit().putString(BGConfig.CRASH_SHARED_PREFS, "[{\"strace\":\"kept\"}]").commit();
		TestSupport.dispatch(api);
		assertEquals(1, TestSupport.rows(api).size());
		assertEquals("[{\"strace\":\"kept\"}]", prefs.getString(BGConfig.CRASH_SHARED_PREFS, null));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network nothing is sent; the table is shared by both instances, so the
		// kept start row and the offline one make two.
		shadowOf(cm).setActiveNetworkInfo(null);
		GalnetecAPI offline = TestSupport.start(app, "offline-app", new APIConfig());
		TestSupport.dispatch(offline);
		assertEquals(2, TestSupport.rows(offline).size());
		assertEquals(0, backend.received("/events", "offline-app").size());
	}

	@Test
	public void crashUploadEmptiesTheKeyOnlyOnceAccepted() throws Exception {
		GalnetecAPI api = TestSupport.start(app, "crash-app", new APIConfig());
		prefs.edit().putString(BGConfig.CRASH_SHARED_PREFS, "[{\"strace\":\"boom\"}]").commit();

		TestSupport.dispatch(api);
		assertEquals("boom", backend.received("/crashes", "crash-app").get(0).getString("strace"));
		// The crash key is emptied to "" only after /crashes accepted the crash.
		assertEquals("", prefs.getString(BGConfig.CRASH_SHARED_PREFS, null));
	}
}
