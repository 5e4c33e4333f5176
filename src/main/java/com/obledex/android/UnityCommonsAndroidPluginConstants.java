/*
 * Shared string keys for the Unity callback game object, the log tag, and the preferences file and
 * key holding the install referrer.
 */
package com.obledex.android;

public class UnityCommonsAndroidPluginConstants {
	public static final String CALLBACK_GAME_OBJECT="_AndroidPluginCallback";
	public static final String JUNGLEE_COMMONS = "JUNGLEE_COMMONS";
	public static final String JUNGLEE_COMMONS_PREFERENCES = "JungleeCommonsPreferences";	
	public static final String REFERRER_ID = "referrerId";	
}
