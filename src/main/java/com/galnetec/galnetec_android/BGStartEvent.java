/*
 * Marks a session start. Constructing the event also stores its base timestamp mTimeAt in shared
 * preferences under the "sst" key, so the start time is recorded even before save runs. save
 * serialises the event with type "start", the data and the screen name, and posts a
 * BGEventRegistrar to the worker thread.
 */
package com.galnetec.galnetec_android;

import android.content.SharedPreferences;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class BGStartEvent extends BGEvent 
{
	private final String mEType = "start";
	String screenName;

	public BGStartEvent(JSONObject data,  GalnetecAPI api,String screenName) 
	{
		super("start", data, api);
		this.screenName=screenName;
		//add session start time to Shared Pref		
		SharedPreferences.Editor editor = GalnetecAPI.getSharedPreferences().edit();
		editor.putString(BGSqlHelper.COLUMN_SESSION_START_TIME, mTimeAt);
		// apply writes to disk asynchronously, but the new value is visible at once to readers of
		// the same SharedPreferences instance.
		editor.apply();
	}
	
	@Override
	public JSONObject toJson() throws JSONException 
	{
		JSONObject json = super.toJson();
		json.put("eType", mEType);
		json.put("data", data);
		json.put("screen_name", screenName);
		
		return json;
	}
	
	@Override
	public void save() 
	{
		Handler pipeline = mApi.getWorker();

		try {			
			BGUtils.BGLogError("startEvent", this.toJson().toString());
			BGEventRegistrar er = new BGEventRegistrar(mApi.getTargetContext(),this.toJson(), mApi);
			pipeline.post(er);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
