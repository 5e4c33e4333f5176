/*
 * A push-notification-consumed event: its JSON is the base event's JSON plus an eType tag and the
 * screen name, and saving queues registration of that JSON on the API's worker handler.
 */
package com.galnetec.galnetec_android;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationConsumedEvent extends BGEvent {

    GalnetecAPI api;
    String screenName;
    protected final String mEType = "PushNotificationConsumed";
    public PushNotificationConsumedEvent(String eventName, JSONObject data, GalnetecAPI api , String screenName) {
        super(eventName, data, api);
        this.api = api;
        this.screenName = screenName;
    }

    public JSONObject toJson() throws JSONException {

        JSONObject json = super.toJson();
        json.put("eType", mEType);
        json.put("screen_name",screenName);
        return json;
    }

    /**
     * Registration runs later on the worker handler's thread, not in the caller. If toJson throws,
     * the stack trace is printed and nothing is posted, even though "saved" was already logged.
     */
    public void save() {

        Handler pipeline = mApi.getWorker();

        BGUtils.BGLogDebug("PushNotificationConsumedEvent","saved");
        try {
            BGEventRegistrar er = new BGEventRegistrar(mApi.getTargetContext(), toJson(),mApi);
            pipeline.post(er);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
