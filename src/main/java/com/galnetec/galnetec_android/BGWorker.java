/*
 * Thread that runs its own Looper and exposes that Looper's Handler, so other classes can post
 * work that runs in order on this thread.
 */
package com.galnetec.galnetec_android;

import android.os.Handler;
import android.os.Looper;

public class BGWorker extends Thread {

	private Handler mHandler;
	private final String TAG = "APPipeline";
	
	public BGWorker(){
		
	}
	
	@Override
	public void run() {
		//Setup the looper and handler
		try {
			Looper.prepare();
			mHandler = new Handler();
			Looper.loop();
		} catch (Throwable t) {
			t.printStackTrace();
		}		
	}
	
	public Handler getHandler(){
		// Polls every 500 ms until run has created the handler, so a call made before start never
		// returns.
		while(mHandler == null){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return mHandler;
	}

}
