/*
 * Runnable posted to the API worker handler. It stores one event's JSON through the API's DAO and
 * logs the returned row id. The DAO must already be open, because registerEvent uses the database
 * that open sets.
 */
package com.galnetec.galnetec_android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class BGEventRegistrar implements Runnable {
    private final String TAG = "BGEventsRegistrar";
    private Context mContext;
    private JSONObject mEventJson;
    private GalnetecAPI mApi;

    public BGEventRegistrar(Context context, JSONObject eventJson,
                            GalnetecAPI bg) {
        mContext = context;
        mEventJson = eventJson;
        mApi = bg;

    }

    @Override
    public void run() {
        BGEventsDAO ecdao = mApi.getDAO();
        // The insert result, which is -1 on failure, is only logged here, so a failed event is not
        // queued again.
        long insertId = ecdao.registerEvent(mEventJson);

        try {
            BGUtils.BGLogError(TAG, "Registered  event "
                    + mEventJson.getString("name") + " with id " + insertId);
            BGUtils.BGLogError(TAG, "Registered  event " + mEventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
