// Stand-in for the Quettra portrait service's listener.
package com.quettra.portraitlib;

public interface GetPortraitListener {
	void onSuccess(Portrait response);

	void onFail(int errorCode, String errorMessage);
}
