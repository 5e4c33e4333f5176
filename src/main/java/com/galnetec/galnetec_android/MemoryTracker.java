/*
 * Samples memory on a timer and reports it in batches as Memory events. Each run adds the app
 * heap's used and allocated sizes and the system's available memory (all in MB) to running sums
 * and counts the reading. The batch is sent by save, which serializes the sums together with the
 * count, hands them to a BGMemoryEvent and clears the sums. save runs when a batch fills, and also
 * on resume or pause, so each batch is tagged with the foreground/background state its readings
 * were taken in.
 */
package com.galnetec.galnetec_android;

import android.app.ActivityManager;
import android.content.Context;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryTracker extends TimerTask
{
	/**
	 * Running sums in MB since the last save, not averages; count is the number of readings
	 * summed, so a consumer can divide to get a mean.
	 */
	private long            used = 0;
	private long            available = 0;
	private int             count = 0;
	private long            allocated = 0;
	private boolean         onLow = false;

	private final int MEMORY_BUCKET_SIZE = 60;
	private final int MINIMUM_NO_OF_READINGS = 2;

	private Context         ctx;

	private GalnetecAPI mApi;

	// Tracks whether the app is in foreground or background
	private volatile boolean isAppINForeground;

	public MemoryTracker(Context context, GalnetecAPI bgApi) {
		ctx = context;
		mApi = bgApi;
		isAppINForeground = false;
	}

	/**
	 * Saving before flipping the flag tags the pending readings with the state they were taken in
	 * (background here). The batch is only flushed with three or more readings (count > 2);
	 * smaller batches carry over into the next state.
	 */
	public synchronized void resumeAppState(){
		BGUtils.BGLogDebug("before save","isAppINForeground" + isAppINForeground);
		if ( count > MINIMUM_NO_OF_READINGS)
		{
			save();
		}
		BGUtils.BGLogDebug("after save","isAppINForeground" + isAppINForeground);
		isAppINForeground = true;

	}

	public synchronized void pauseAppState() {
		BGUtils.BGLogDebug("before save","isAppINForeground" + isAppINForeground);

		if ( count > MINIMUM_NO_OF_READINGS)
		{
			save();
		}
		BGUtils.BGLogDebug("after save","isAppINForeground" + isAppINForeground);
		isAppINForeground = false;


	}

	@Override
	public synchronized void run()
	{
		Runtime info = Runtime.getRuntime();
		// Integer division truncates each value to whole MB before subtracting, e.g. 100.9 MB
		// total and 20.5 MB free give 100 - 20 = 80 MB used.
		long freeSize =  info.freeMemory() / (1024 * 1024);
		long alloc = info.totalMemory() / (1024 * 1024);
		long usedSize = alloc - freeSize;

		//Getting the runtime reference from system
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = ( ActivityManager ) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		long availMem = mi.availMem / (1024*1024);

		used += usedSize;
		available += availMem;
		allocated += alloc;

		count ++;

		// The check is strict, so a batch is flushed on the 61st reading.
		if( count > MEMORY_BUCKET_SIZE ) {
			save();
		}

		BGUtils.BGLogDebug("MemoryTracker", "count =" + count);
	}


	/**
	 * If a put fails, the event is still saved with whatever keys were added, and the sums are
	 * still reset.
	 */
	public synchronized void save() {

		JSONObject data = new JSONObject();
		String screenName = "NA";

		try {
			data.put("used", used);
			data.put("available", available);
			data.put("count", count);
			data.put("allocated", allocated);
			data.put("onLow", onLow);
			data.put("onLowType", "make this key optional");
			data.put("app_state",isAppINForeground ?"foreground" : "background");
			BGUtils.BGLogDebug("Memory Data",""+data.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		BGMemoryEvent memoryEvent = new BGMemoryEvent("Memory", data,  mApi, screenName);
		memoryEvent.save();

		BGUtils.BGLogDebug("MemoryTracker", "event saved");

		// Resetting after the event is built starts a fresh batch; the JSON already holds the old
		// values.
		count = 0;
		allocated = 0;
		available = 0;
		used = 0;

	}
}
