/*
 * Serialises an event with type "untimed", the caller's data and the screen name. save posts a
 * BGEventRegistrar carrying that JSON to the worker handler, so storage runs off the caller's
 * thread.
 */
package com.galnetec.galnetec_android;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class BGUntimedEvent extends BGEvent  {
    protected final String mEType = "untimed";
    protected String mActName;
    String screenName;
    public BGUntimedEvent(String eventName, JSONObject data,  GalnetecAPI api,String screenName) {
        super(eventName, data, api);
        this.screenName = screenName;
        
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("eType", mEType);        
        json.put("data", data);
        json.put("screen_name",screenName);
        return json;
    }

    @Override
    public void save() {
        // The worker handler is fetched on every save. If serialisation throws, the exception is
        // printed and nothing is posted.
        Handler pipeline = mApi.getWorker();
        
        try {           
            BGEventRegistrar er = new BGEventRegistrar(mApi.getTargetContext(), this.toJson(), mApi);
            pipeline.post(er);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
