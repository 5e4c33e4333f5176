// Stand-in for the Quettra data service: it logs what it is given.
package com.quettra.qservicelib;

import android.content.Context;
import android.util.Log;

public class Quettra {
	private static final Quettra service = new Quettra();

	public static Quettra getQService() {
		return service;
	}

	public void initialize(Context context, String packageName) {
		Log.i("Quettra", "initialize " + packageName);
	}

	public void close(String packageName) {
		Log.i("Quettra", "close " + packageName);
	}
}
