/*
 * Sends stored data to the backend in three passes per run: start events, then all other events,
 * then identified crashes. The event lists come from the DAO, whose getters return only what
 * fetchPendingEventsForSending last built, so that call must come first. A pass is skipped when
 * nothing is pending or the network check fails. Stored data is deleted only when both the HTTP
 * status and the JSON status code in the reply are 200, so anything not confirmed stays stored for
 * a later run.
 */
package com.galnetec.galnetec_android;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BGDispatcherRunnable implements Runnable {

    private final String TAG = "BGDispatcherRunnable";
    private String mApikey;
    private GalnetecAPI mApi;
    private BGEventsDAO mEdao;
    private ArrayList<JSONObject> mPendingEventsForSending;

    private String mPendingCrashes;

    public BGDispatcherRunnable(GalnetecAPI bg) {
        mApi = bg;
        // The api key and DAO are read once here, so this instance does not pick up a key set
        // later.
        mApikey = mApi.getApikey();
        mEdao = mApi.getDAO();

    }

    private String getPendingCrashesForSending() {
        SharedPreferences sp = GalnetecAPI.getSharedPreferences();
        return sp.getString(BGConfig.CRASH_SHARED_PREFS, null);
    }

    @Override
    public void run() {
        BGUtils.BGLogDebug(TAG, "Running dispatcher");

        // This call must come before the two getters. It rebuilds both lists from every row in the
        // events table.
        mEdao.fetchPendingEventsForSending();
        // Start events go out in their own request, ahead of the other events of the same run.
        mPendingEventsForSending = mEdao.getAllStartPendingEvents();

        if (mPendingEventsForSending != null
                && !mPendingEventsForSending.isEmpty()) {
            BGUtils.BGLogError(TAG, " sending Start events ");
            String data = mPendingEventsForSending.toString();

            try {
                if (GalnetecAPI.isNetworkConnected(mApi)) {
                    dispatchEvents(data);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            BGUtils.BGLogDebug(TAG, "No Start events to send");

        }

        // The field is replaced here. dispatchEvents serialises this field rather than relying on
        // its argument, so each pass sends and deletes only its own list.
        mPendingEventsForSending = mEdao.getAllPendingEvents();

        if (mPendingEventsForSending != null
                && !mPendingEventsForSending.isEmpty()) {
            String data = mPendingEventsForSending.toString();
            BGUtils.BGLogError(TAG, " sending All events ");
            try {
                if (GalnetecAPI.isNetworkConnected(mApi)) {
                    dispatchEvents(data);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            BGUtils.BGLogDebug(TAG, "No events to send");
        }

        mPendingCrashes = getPendingCrashesForSending();

        // Crashes are sent only when crash tracking is on and the stored value is neither missing
        // nor the empty string that removePendingCrashes leaves behind.
        if (mApi.getAPIConfig().isCrashTrackingEnable()
                && mPendingCrashes != null && mPendingCrashes.compareTo("") != 0) {
            try {
                if (GalnetecAPI.isNetworkConnected(mApi)) {
                    dispatchCrashes();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            BGUtils.BGLogDebug(TAG, "No crashes to send");
        }
    }

    private void removePendingCrashes() {

        SharedPreferences sp = GalnetecAPI.getSharedPreferences();
        SharedPreferences.Editor ed = sp.edit();
        // Clearing writes an empty string instead of removing the key, and run treats an empty
        // string the same as a missing one.
        ed.putString(BGConfig.CRASH_SHARED_PREFS, "");
        ed.commit();
    }

    private void dispatchCrashes() throws IOException, JSONException {
        BGUtils.BGLogError(TAG, "sending crash");

        String url = BGConfig.AP_CRASHES_ENDPOINT;
        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        // The whole stored crash array is sent as one "data" form field, with the app id as a
        // second field.
        NameValuePair nvp = new BasicNameValuePair("data", mPendingCrashes);
        NameValuePair apiKey = new BasicNameValuePair("app_id", mApikey);

        urlParameters.add(nvp);
        urlParameters.add(apiKey);

        // the app key is kept out of the log
        BGUtils.BGLogError(TAG, nvp.toString());

        HttpClient hc = null;
        JSONObject jsonReturnData = null;
        try {
            hc = new HttpClient(url);
            hc.initPost();
            hc.connectForFormData();
            hc.finishFormData(urlParameters);
            jsonReturnData = hc.getResponse();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Success needs HTTP 200 and also a status object whose code is 200. Otherwise the
            // crashes stay stored, and any exception while reading the reply is only printed.
            if (hc.getHttpURLConnection().getResponseCode() == 200) {

                JSONObject status = jsonReturnData.getJSONObject("status");
                BGUtils.BGLogDebug("dispatch crash status network", "200");

                if (status.getInt("code") == 200) {

                    // The whole stored array is removed at once, matching the single request that
                    // sent it.
                    removePendingCrashes();
                    BGUtils.BGLogDebug("dispatch crash status api ",
                            "200" + status.getString("message"));

                } else {
                    BGUtils.BGLogDebug("dispatch crashes status api ",
                            "" + status.getInt("code") + "message "
                                    + status.getString("message"));
                }

            } else {
                BGUtils.BGLogDebug("Network Error , code =", ""
                        + hc.getHttpURLConnection().getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchEvents(String data) throws JSONException {
        checkAndAppendUid();
        // rebuild the payload so that the appended uIds are sent
        data = mPendingEventsForSending.toString();

        String url = BGConfig.AP_EVENTS_ENDPOINT;
        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        NameValuePair nvp = new BasicNameValuePair("data", data);
        NameValuePair apiKey = new BasicNameValuePair("app_id", mApikey);
        urlParameters.add(nvp);
        urlParameters.add(apiKey);

        // the app key is kept out of the log
        BGUtils.BGLogError(TAG, nvp.toString());

        HttpClient hc = null;
        JSONObject jsonReturnData = null;
        try {
            hc = new HttpClient(url);
            hc.initPost();
            hc.connectForFormData();
            hc.finishFormData(urlParameters);
            jsonReturnData = hc.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (hc.getHttpURLConnection().getResponseCode() == 200) {

                JSONObject status = jsonReturnData.getJSONObject("status");
                BGUtils.BGLogDebug("dispatch event status network", "200");

                if (status.getInt("code") == 200) {

                    // Each sent event carries the row _id it had when fetched, so only those rows
                    // are deleted. Rows registered after the fetch are left for the next run.
                    for (JSONObject event : mPendingEventsForSending) {
                        long insertId = event.getLong("_id");
                        mEdao.deleteEventById(insertId);

                    }
                    BGUtils.BGLogDebug("dispatch event status api ",
                            "200" + status.getString("message"));
                } else {
                    BGUtils.BGLogDebug("dispatch event status api ",
                            "" + status.getInt("code") + "message "
                                    + status.getString("message"));
                }

            } else {
                BGUtils.BGLogDebug("Network Error , code =", ""
                        + hc.getHttpURLConnection().getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds uId only to events that lack the key, and only when the user already has an id. A row
     * whose uId column was null is fetched without that key, because put with null drops it. The
     * list holds the same objects, so the added ids appear when dispatchEvents serialises the list
     * again.
     */
    private void checkAndAppendUid() {
        Iterator<JSONObject> itr = mPendingEventsForSending.iterator();
        while (itr.hasNext()) {
            JSONObject jsonEvent = itr.next();
            if (jsonEvent.has("uId") == false) {
                if (mApi.getUser().checkIdExists()) {
                    try {
                        jsonEvent.put("uId", mApi.getUser().getUid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

}
