package com.galnetec.galnetec_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.galnetec.galnetec_android_wrapper.GalneTecAPIWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendStub;

/**
 * What the tests share: the backend, the SDK's start and stop, waits and the events table. Android's
 * clock stands still under Robolectric unless a test moves it, so the periodic upload waits; tests
 * run the dispatcher themselves.
 */
public class TestSupport {
	private static final List<GalnetecAPI> started = new ArrayList<GalnetecAPI>();

	public static BackendStub backend() {
		try {
			return BackendStub.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static GalnetecAPI start(Context context, String key, APIConfig config) {
		backend();
		GalnetecAPI api = new GalnetecAPI(context, key, config);
		started.add(api);
		drain(api);
		return api;
	}

	public static GalnetecAPI wrapped() {
		GalnetecAPI api = ReflectionHelpers.getStaticField(GalneTecAPIWrapper.class, "mApi");
		if (api != null)
			started.add(api);
		return api;
	}

	/** Quits each SDK's worker and memory sampling, so that none outlives its test. */
	public static void stopAll() {
		wrapped();
		for (GalnetecAPI api : started) {
			api.getWorker().getLooper().quit();
			if (api.getMemoryTracker() != null)
				api.getMemoryTracker().cancel();
		}
		started.clear();
		Thread.setDefaultUncaughtExceptionHandler(null);
		ReflectionHelpers.setStaticField(GalneTecAPIWrapper.class, "mApi", null);
	}

	/** Waits until the worker has run all that was posted to it before. */
	public static void drain(GalnetecAPI api) {
		CountDownLatch done = new CountDownLatch(1);
		api.getWorker().post(done::countDown);
		try {
			done.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	public static void dispatch(GalnetecAPI api) {
		api.getWorker().post(new BGDispatcherRunnable(api));
		drain(api);
	}

	/** The events table's rows, start rows first. */
	public static List<JSONObject> rows(GalnetecAPI api) {
		drain(api);
		BGEventsDAO dao = api.getDAO();
		dao.fetchPendingEventsForSending();
		List<JSONObject> rows = new ArrayList<JSONObject>(dao.getAllStartPendingEvents());
		rows.addAll(dao.getAllPendingEvents());
		return rows;
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(100);
	}

	/**
	 * Android hands an explicit broadcast to the one receiver it names; Robolectric would hand it
	 * to each receiver whose filter matches. Returns the broadcasts sent through the context.
	 */
	public static Context explicitBroadcasts(Context base, final List<Intent> sent) {
		return new ContextWrapper(base) {
			@Override
			public void sendBroadcast(Intent intent) {
				sent.add(intent);
				try {
					((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance())
							.onReceive(getBaseContext(), intent);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		};
	}
}
