/*
 * Base event. It captures the name, payload, session id, timestamp and user id when built, and
 * toJson serialises them. save queues that JSON on the API worker handler, where BGEventRegistrar
 * inserts it into the database. Subclasses such as BGANREvent extend toJson and save.
 */
package com.galnetec.galnetec_android;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class BGEvent {
    protected String mName;
    protected JSONObject data;
    protected GalnetecAPI mApi;
    protected String mSId;

    protected String mTimeAt;
    protected String mUId;

    public BGEvent(String name, JSONObject d, GalnetecAPI bg) {
        mName = name;
        data = d;
        mApi = bg;

        mSId = mApi.getSessionId();
        mTimeAt = GalnetecAPI.getcurrenttimestamp();
        mUId = GalnetecAPI.getUUID(mApi);
    }

    /**
     * This constructor leaves mSId unset, so toJson takes the session id from shared preferences.
     */
    public BGEvent(String name, JSONObject d, Context ctx) {
        mName = name;
        data = d;
        mTimeAt = GalnetecAPI.getcurrenttimestamp();
        mUId = GalnetecAPI.getUUID(mApi);
    }

    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", mName);

        // With no captured session id, the one stored in shared preferences is used. If that is
        // missing too, put with null leaves sId out of the JSON.
        if (mSId == null || mSId.isEmpty()) {
            json.put("sId", GalnetecAPI.getSharedPreferences().getString(
                    BGConfig.SESSION_ID, null));
        } else {
            json.put("sId", mSId);
        }

        json.put("start_time", mTimeAt);

        // The stored session start time is used when present. Otherwise the event's own timestamp
        // is used, so sst is present whenever mTimeAt is non-null.
        String sst = GalnetecAPI.getSharedPreferences().getString(
                BGConfig.SESSION_START_TIME, mTimeAt);
        json.put(BGConfig.SESSION_START_TIME, sst);

        json.put("uId", mUId);
        json.put("data", data);

        return json;
    }

    public void save() {
        Handler pipeline = mApi.getWorker();

        try {
            BGEventRegistrar er = new BGEventRegistrar(mApi.getTargetContext(),
                    this.toJson(), mApi);

            pipeline.post(er);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
