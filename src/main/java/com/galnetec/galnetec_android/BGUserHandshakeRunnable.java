/*
 * Runs on the worker thread and synchronises the user with the server through HTTP form posts. It
 * does nothing while no network is reported. With a stored uid it sends the user's ids and custom
 * data to the update endpoint. Otherwise it posts device details and custom data to the create
 * endpoint; if the reply holds a uid, it stores it through setUid and asks the api object to
 * identify crashes. Any exception during a request reposts this same runnable on the worker after
 * five seconds.
 */
package com.galnetec.galnetec_android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BGUserHandshakeRunnable implements Runnable{
	private final String TAG = "APUserHandshake";
	private BGUserEntity mUser;
	private String mUId; //server generated
	private String mMId;
	private GalnetecAPI mApi;
	private String mAppId;
	public BGUserHandshakeRunnable(BGUserEntity user,  GalnetecAPI api) {
		mUser = user;
		// The model id is taken from the api's static value when the runnable is built, not from
		// the user object.
		mMId = GalnetecAPI.getmodel();
		mApi = api;
		mAppId = mApi.getApikey();
	}

	@Override
	public void run() 
	{
		BGUtils.BGLogDebug(TAG, "Run Enter");
		if(GalnetecAPI.isNetworkConnected(mApi)){
			BGUtils.BGLogDebug(TAG, "Run Enter net");
			// The path is chosen from preferences at run time, so a uid saved by an earlier queued
			// handshake turns later ones into updates.
			if(mUser.checkIdExists()){
				/*
				 * Call put user
				 */
				mUId = mUser.getUid();
				try {
					putUserDataToServer();
					BGUtils.BGLogDebug(TAG, "Run Enter put");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				/*
				 * Call post user
				 */
				
				try {
					mUId = createUserOnServer();
					BGUtils.BGLogDebug(TAG, "Run Enter post");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A null uid means the request failed or the reply was not a success. The user
				// then stays without a uid, and the next dispatch tries creation again.
				if (mUId != null) {
					mUser.setUid(mUId);
					mApi.identifyCrashes();
				}
			}
		}
	}

	private String createUserOnServer() throws JSONException {
		BGUtils.BGLogDebug(TAG, "Getting uid from server");
		String uid = null;
		String url = "https://android.service.example/users";
		// The create request is sent as form fields, and custom_data carries the user's data
		// serialised as one JSON string.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		//Preparing request
		params.add(new BasicNameValuePair("screen_density", mApi.getScreenDensity()));
		params.add(new BasicNameValuePair("screen_resolution", mApi.getscreensize()));
		params.add(new BasicNameValuePair("mId", mMId));
		params.add(new BasicNameValuePair("app_id", mAppId));
		params.add(new BasicNameValuePair("ram_size", GalnetecAPI.getDeviceRAM()+""));
		params.add(new BasicNameValuePair("screen_size", mApi.getScreenSizeStr()));
		// Holding the user's lock keeps the synchronized addDataField methods from changing the
		// data while it is serialised.
		synchronized (mUser) {
			params.add(new BasicNameValuePair("custom_data", mUser.getData().toString()));
		}
		// This uId comes from the api object's getUUID, while the uid that gets stored is whatever
		// the reply's data.uId holds.
		params.add(new BasicNameValuePair("uId", GalnetecAPI.getUUID(mApi)));
		BGUtils.BGLogDebug("Server user post call params", params.toString());
		//Connecting and sending
		try {
			HttpClient client = new HttpClient(url);
			client.initPost();	
			client.connectForFormData();
			client.finishFormData(params);			
			JSONObject response = client.getResponse();
			BGUtils.BGLogDebug("Server user post call responsekk", response.toString());
			// On Response
			if(client.getHttpURLConnection().getResponseCode() == 200){
				JSONObject status = response.getJSONObject("status");
				BGUtils.BGLogDebug("Server user post call status network", "200");
				if(status.getInt("code") == 200){
					BGUtils.BGLogDebug("Server user post call status api ", "200" + status.getString("message"));


					JSONObject data = response.getJSONObject("data");
					uid = data.getString("uId");
					BGUtils.BGLogDebug("Server user post call status api ", "uid "+data.getString("uId") + " list of screen " + data.getJSONArray("screens"));


				}				
				else{
					BGUtils.BGLogDebug("Server user post call status api ", status.getInt("code") + "message " + status.getString("message"));
				}
			}
			else {
				//TODO Manage error
				BGUtils.BGLogDebug("Network Error , code =", ""+client.getHttpURLConnection().getResponseCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The delayed retry reposts this same instance; its next run checks the network and
			// the stored uid again.
			mApi.getWorker().postDelayed(this, 5000);
		}
		return uid;
	}

	private void putUserDataToServer() throws JSONException{
		String url = "https://android.service.example/users_put";
		BGUtils.BGLogDebug(TAG, "Server user put call  - Started");
		// toJson gives mId, uId and custom_data. Each becomes one form field, and getString turns
		// the nested custom_data object into its JSON text.
		JSONObject userJson = mUser.toJson();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<String> itr = userJson.keys();
		
		// Serialising custom_data happens inside getString during this loop, which is why the
		// loop, and not the toJson call, runs under the user's lock.
		synchronized (mUser) {
			while(itr.hasNext()) {
				String key = itr.next();
				try {
					params.add(new BasicNameValuePair(key, userJson.getString(key)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		params.add(new BasicNameValuePair("app_id", mAppId));
		BGUtils.BGLogDebug(TAG, "Server user put call  - "+params.toString());
		//Connecting and sending
		try {
			HttpClient client = new HttpClient(url);
			client.initPost();	
			client.connectForFormData();
			//Finish data sending and wait for response
			client.finishFormData(params);			

			// Response 			
			JSONObject response = client.getResponse();
			BGUtils.BGLogDebug(TAG, "Server user put call returned - "+response.toString());
			// status is parsed before the HTTP code is checked, so a reply without a status object
			// throws and triggers the delayed retry.
			JSONObject status = response.getJSONObject("status");
			// On Response
			if(client.getHttpURLConnection().getResponseCode() == 200){
				BGUtils.BGLogDebug("Server user put call status network", "200");
				if(status.getInt("code") == 200){
					BGUtils.BGLogDebug("Server user put call status api ", "200" + status.getString("message"));
				}				
				else{
					BGUtils.BGLogDebug("Server user put call status api ", status.getInt("code") + "message " + status.getString("message"));
				}
			}
			else {
				//TODO Manage error
				BGUtils.BGLogDebug("Network Error , code =", ""+client.getHttpURLConnection().getResponseCode());
			}
		} catch (Exception e) {
			mApi.getWorker().postDelayed(this, 5000);
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the stored uid makes the next handshake take the create path.
	 */
	public void removeUidFromSharedPrefs(){
		mUser.setUid(null);
	}

	/**
	 * Unlike the user's own check, this one reads the in-memory uid rather than preferences.
	 */
	public boolean checkIdExists(){
		String uid = mUser.getUid();
		if(uid != null)
			return true;
		return false;
	}

}
