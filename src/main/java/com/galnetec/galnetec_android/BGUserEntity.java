/*
 * Holds the local user's ids and a custom-data JSON object, and sends them to the server by
 * posting BGUserHandshakeRunnable on the worker handler. The constructor collects phone and email.
 * If a "uid" is already stored, it loads both ids, adds the stored registration id and the install
 * referrer, and dispatches; otherwise createNewUser sets the model id, adds the same two fields
 * and dispatches. Each addDataField call updates the data and dispatches again, so every change
 * queues a full resend. setUid and setMid write through to the same preferences, and the handshake
 * passes the server-assigned uid back through setUid.
 */
package com.galnetec.galnetec_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class BGUserEntity {
	private final String TAG = "BGUserEntity";
	private String uId;
	private String mId;
	private String email;
	private String phone;
	private SharedPreferences mSharedPrefs;
	private GalnetecAPI mApi;
	private JSONObject data;
	public BGUserEntity(SharedPreferences sp, GalnetecAPI api){
		mApi = api;
		mSharedPrefs = sp;
		data = new JSONObject();
		phone = api.getUserPhoneNumber();
		email = api.getUserEmail();
		// phone and email must be non-null, since isEmpty on null throws NullPointerException.
		// Empty strings are simply left out of data.
		if(!phone.isEmpty()){
			try {
				data.put(BGConfig.BG_USER_PHONE, phone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(!email.isEmpty()){
			try {
				data.put(BGConfig.BG_USER_EMAIL, email);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Existence depends only on a stored "uid", which is written once the server has created
		// the user. A stored "mid" alone still leads to createNewUser.
		if(checkIdExists()){
			mId = sp.getString("mid", null);
			uId =  sp.getString("uid", null);
			// The registration id defaults to an empty string, so its key is always present in
			// data, empty when nothing has been stored.
			String	gcmid = sp.getString(BGConfig.GCM_REG_ID,"");
			BGUtils.BGLogDebug(TAG, "User "+" exists and id is "+ mId+ "gcm "+gcmid);
			try {
				data.put(BGConfig.GCM_REG_ID_KEY_TO_SEND, gcmid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

			// Get the referrer and send info to server
			SharedPreferences referrerPrefs = mApi.getTargetContext().getApplicationContext().getSharedPreferences("referrer", Context.MODE_PRIVATE);
			// Reads the value saved by BGRefferalTracker, and gets an empty string when no
			// referral was received.
			String referrer = referrerPrefs.getString("referrer","");
			BGUtils.BGLogDebug(TAG, "referrer  "+referrer );
			try {
				data.put("referrer", referrer);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// user already exists, still send the data to the server
			dispatchUserDataToServer(mApi.getWorker());
		} else {
			BGUtils.BGLogDebug(TAG, "User "+" Not exists ");
			createNewUser();
		}	
	}

	/**
	 * A null mId or uId leaves that key out, because org.json removes a mapping that is put with a
	 * null value.
	 */
	public JSONObject toJson() throws JSONException{
		JSONObject json = new JSONObject();		
		json.put("mId", mId);
		json.put("uId", uId);


		json.put("custom_data", data);

		return json;
	}

	/**
	 * mId comes from the api's static model value and is committed under "mid" before the
	 * dispatch. uId stays unset, so the handshake takes its create path.
	 */
	public void createNewUser(){
		mId = GalnetecAPI.getmodel();
		SharedPreferences.Editor ed = mSharedPrefs.edit();
		ed.putString("mid", mId);
		ed.commit();
		String	gcmid = mSharedPrefs.getString(BGConfig.GCM_REG_ID,"");
		BGUtils.BGLogDebug(TAG, "User "+" exists and id is "+ mId+ "gcm "+gcmid);
		try {
			data.put(BGConfig.GCM_REG_ID_KEY_TO_SEND, gcmid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Get the referrer and send info to server
		SharedPreferences referrerPrefs = mApi.getTargetContext().getApplicationContext().getSharedPreferences("referrer", Context.MODE_PRIVATE);
		String referrer = referrerPrefs.getString("referrer","");
		BGUtils.BGLogDebug(TAG, "referrer  "+referrer );
		try {
			data.put("referrer", referrer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchUserDataToServer(mApi.getWorker());
	}

	/**
	 * The handshake runs later on the worker thread. Several posts queue several handshakes, and
	 * each reads the user's state when it runs.
	 */
	public void dispatchUserDataToServer(Handler handler){
		handler.post(new BGUserHandshakeRunnable(this,mApi));
	}	

	/**
	 * Passing null makes the editor remove "uid", so checkIdExists then returns false.
	 */
	public void setUid(String uid) {
		this.uId = uid;
		SharedPreferences.Editor ed = mSharedPrefs.edit();
		ed.putString("uid", uid);
		ed.commit();
	}

	public void setMid(String mid) {
		this.mId = mid;
		SharedPreferences.Editor ed = mSharedPrefs.edit();
		ed.putString("mid", mId);
		ed.commit();
	}

	/**
	 * The dispatch happens even when the put fails, resending the unchanged data. The put holds
	 * the entity's lock, which the handshake also holds while it serialises the data.
	 */
	public synchronized void addDataField(String key, String value){
		try {
			this.data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchUserDataToServer(mApi.getWorker());
	}	
	
	/**
	 * Follows the same put-then-dispatch pattern as the String overload, under the entity lock.
	 */
	public synchronized void addDataField(String key, int value){
		try {
			this.data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchUserDataToServer(mApi.getWorker());
	}
	
	/**
	 * A NaN or infinite value makes put throw JSONException. The data is left unchanged, but the
	 * dispatch still happens.
	 */
	public synchronized void addDataField(String key, double value){
		try {
			this.data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchUserDataToServer(mApi.getWorker());
	}
	
	/**
	 * A float goes through the double overload, so for example 0.1f is stored as
	 * 0.10000000149011612.
	 */
	public synchronized void addDataField(String key, float value){
		try {
			this.data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchUserDataToServer(mApi.getWorker());
	}
	
	public synchronized void addDataField(String key, JSONObject value){
		try {
			this.data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchUserDataToServer(mApi.getWorker());
	}
	
	public synchronized void addDataField(String key, boolean value){
		try {
			this.data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchUserDataToServer(mApi.getWorker());
	}

	public String getUid(){
		return uId;
	}

	public String getMid(){
		return mId;
	}
	
	/**
	 * Returns the live object, so readers that serialise it should hold the entity's lock, as the
	 * handshake does.
	 */
	public JSONObject getData(){
		return data;
	}
	
	/**
	 * Checks preferences rather than the uId field, so a uid committed through this
	 * SharedPreferences file counts.
	 */
	public boolean checkIdExists(){
		String uid = mSharedPrefs.getString("uid", null);
		if(uid != null)
			return true;
		return false;
	}
	
	public void saveScreenShotEvents(String activityList){
		SharedPreferences.Editor ed = mSharedPrefs.edit();
		ed.putString("screenshot-activities", activityList);
		ed.commit();
	}

}
