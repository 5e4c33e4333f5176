/*
 * Turns a memory event into JSON and hands it to the shared worker thread for storage. The JSON
 * carries the base event fields plus type "memory", the screen name and the given data. save
 * builds a BGEventRegistrar from that JSON and posts it, so storage runs off the calling thread.
 */
package com.galnetec.galnetec_android;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class BGMemoryEvent extends BGEvent 
{
	protected final String mEType = "memory";
	protected JSONObject data;
	String screenName;
		public BGMemoryEvent(String eventName, JSONObject data,  GalnetecAPI api,String screenName) 
		{
			super(eventName, data, api);
			
			this.data = data;
			this.screenName=screenName;
		}

		@Override
		public JSONObject toJson() throws JSONException 
		{
			JSONObject json = super.toJson();
			json.put("eType", mEType);
			json.put("screen_name", screenName);
			json.put("data", data);

			return json;
		}

		@Override
		public void save() 
		{
			Handler pipeline = mApi.getWorker();

			BGUtils.BGLogDebug("memory event", "saved");
			try {			
				BGEventRegistrar er = new BGEventRegistrar(mApi.getTargetContext(), this.toJson(), mApi);
				BGUtils.BGLogDebug("memory event", "before post");
				pipeline.post(er);
				BGUtils.BGLogDebug("memory event", "after post");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
}
