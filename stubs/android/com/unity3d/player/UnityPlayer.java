// Stand-in for the Unity engine's UnityPlayer: only the members the plugin uses. It logs what would go to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String param) {
		Log.i("UnityPlayer", gameObject + "." + method + "(" + param + ")");
	}
}
