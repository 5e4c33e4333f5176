/*
 * Pairs a Unity method name with a string argument for JungleeCommonsPlugin.sendMessage. The
 * static factories fix the method names, so a game-side handler receives a message only if its
 * method name matches the factory's string exactly.
 */
package com.obledex.android;

public class UnityMessage {
	private String message;
	private String param;

	public UnityMessage(String message, String param) {
		this.message=message;
		this.param=param;
	}

	public String getMessage (){ return message; }
	/**
	 * A null param becomes "", so UnitySendMessage always receives a non-null string.
	 */
	public String getParam (){ return param == null?"":param; }

	public static UnityMessage GcmRegisterDevice(String registrationId) {
		return new UnityMessage("GcmRegistrationIdUpdated", registrationId);
	}

	public static UnityMessage GcmUnregisterDevice(String registrationId) {
		return new UnityMessage("GcmUnregisterDevice", registrationId);
	}

	public static UnityMessage QuettraPortraitResponse(String response) {
		return new UnityMessage("QuettraPortraitResponse", response);
	}

	public static UnityMessage LogInfo(String value) {
		return new UnityMessage("LogInfo", value);
	}

	public static UnityMessage LogWarning(String value) {
		return new UnityMessage("LogWarning", value);
	}

	public static UnityMessage LogError(String value) {
		return new UnityMessage("LogError", value);
	}
}
