/*
 * Records a push-notification event with type "PushNotification", the screen name and the base
 * event data. The BGEvent subclasses that hold the api object post to the shared worker, but this
 * one holds a Context. Its save starts its own thread and writes the serialised event straight to
 * the local events database through BGEventsDAO.
 */
package com.galnetec.galnetec_android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class BGPushNotificationEvent extends BGEvent 
{
	protected final String mEType = "PushNotification";
	Context ctx;
	String screenName;
		public BGPushNotificationEvent(String eventName, JSONObject data, String screenName,Context ctx) 
		{
			super(eventName, data,ctx);
			this.ctx = ctx;
			this.screenName = screenName;
		}

		@Override
		public JSONObject toJson() throws JSONException 
		{
			JSONObject json = super.toJson();
			json.put("eType", mEType);
			json.put("screen_name",screenName);
			json.put("data", data);

			return json;
		}

		@Override
		public void save() 
		{
			// Each call starts a fresh thread that opens the DAO, inserts the row and logs the
			// returned insert id. toJson runs inside that thread.
			new Thread(new Runnable(){
				@Override
				public void run() 
				{
					try {			
						BGEventsDAO edao = new BGEventsDAO(ctx);
						edao.open();
						long insertId = edao.registerEvent(BGPushNotificationEvent.this.toJson());
						edao.close();
						BGUtils.BGLogDebug("PushNotification", "saved" + insertId);
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
			}).start();
		}
}
