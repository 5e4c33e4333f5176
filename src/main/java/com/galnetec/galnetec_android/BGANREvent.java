/*
 * Event for an application-not-responding report. It adds the type "anr" and the screen name to
 * the base event JSON. When saved, it hands that JSON to a BGEventRegistrar on the API worker
 * handler.
 */
package com.galnetec.galnetec_android;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class BGANREvent extends BGEvent {
    String screenName;
    GalnetecAPI api;
    protected final String mEType = "anr";

    public BGANREvent(String name, JSONObject data, GalnetecAPI api, String screenName) {
        super(name, data, api);
        this.api = api;
        this.screenName = screenName;

    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("eType", mEType);
        json.put("screen_name", screenName);
        return json;
    }

    /**
     * The JSON is built on the calling thread, so the screen name and timestamps are fixed at this
     * moment, while the database insert happens later on the worker. A JSONException only prints
     * the trace, and the event is not stored.
     */
    public void save() {
        Handler pipeline = mApi.getWorker();
        BGUtils.BGLogDebug("anr event", "saved");
        try {
            BGEventRegistrar er = new BGEventRegistrar(mApi.getTargetContext(), this.toJson(), mApi);
            BGUtils.BGLogDebug("anr event", "before post");
            pipeline.post(er);
            BGUtils.BGLogDebug("anr event", "after post");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
