/*
 * Serialises a session-stop event and posts it to the shared worker for storage, like the other
 * BGEvent subclasses that hold the api object. The event type is fixed as "stop", while the event
 * name comes from the caller.
 */
package com.galnetec.galnetec_android;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class BGStopEvent extends BGEvent {
    private final String eType = "stop";
    String screenName;

    public BGStopEvent(String eventName, JSONObject data, GalnetecAPI api,String screenname) {
        super(eventName, data, api);
        screenName=screenname;

    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("eType", eType);
        // Unlike its sibling events, this puts data as its string form, so the JSON carries a
        // string value rather than a nested object. A null data throws NullPointerException here.
        json.put("data", data.toString());
        json.put("screen_name", screenName);
        return json;
    }

    @Override
    public void save() {
        Handler pipeline = mApi.getWorker();

        try {
            BGUtils.BGLogDebug("stopEvent", this.toJson().toString());
            BGEventRegistrar er = new BGEventRegistrar(mApi.getTargetContext(),this.toJson(), mApi);
            pipeline.post(er);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
