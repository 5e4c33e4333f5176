/*
 * Runs as an uncaught-exception handler. On a crash it turns the stack trace into a crash record
 * saved in shared preferences and saves memory data if that tracking is on. It then schedules a
 * dispatcher run two seconds later on the worker handler, closes the API, and passes the exception
 * on to the app's earlier default handler. The inner APCrash captures device, session and user
 * details when it is built and writes itself as JSON, using the key names in APCrashServerConfig.
 */
package com.galnetec.galnetec_android;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BGCrashReporting implements Thread.UncaughtExceptionHandler {
    private final String TAG = "APCrash";

    private GalnetecAPI mApi;
    private APCrash mCrashObj;

    public BGCrashReporting(GalnetecAPI api) {
        mApi = api;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // The stack trace is printed into an in-memory stream, so the whole trace, causes
        // included, becomes one string.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);

        ex.printStackTrace(ps);

        String st = baos.toString();
        BGUtils.BGLogDebug(TAG, " crash captured" + st);
        mCrashObj = new APCrash(st, thread.getName());

        // The crash is written first, with a synchronous commit, before the memory save, the
        // dispatch or the close.
        mCrashObj.save();

        /**
         * Save memory information
         */
        if (mApi.getAPIConfig().isMemoryTrackingEnable()) {
            mApi.getMemoryTracker().save();
        }
        /**
         * dispatch pending crashes
         */
        BGDispatcherRunnable r = new BGDispatcherRunnable(mApi);
        // The dispatcher is posted to the worker with a 2000 ms delay rather than run here, so
        // this thread goes straight on to close the API.
        mApi.getWorker().postDelayed(r, 2000);

        mApi.isCrashed = true;
        mApi.close();

        // Handing the exception to the earlier handler keeps the default crash behaviour once
        // recording is done.
        mApi.appDefaultExceptionHandler.uncaughtException(thread, ex);

    }

    private static final class APCrashServerConfig {

        /**
         * Key Name Declarations
         **/

        public static final String STACK_TRACE = "strace";
        public static final String OS_VERSION = "osVer";
        public static final String SESSION_ID = "sId";
        public static final String MODEL_ID = "mId";
        public static final String THREAD_NAME = "thread";
        public static final String TIME_AT = "start_time";
        public static final String UNIQUE_ID = "uId";

    }

    /**
     * Snapshot of a single crash. The constructor fills every field from the static API helpers
     * and from the current session and user.
     */
    private class APCrash {
        private String mStackTrace;
        private String mOsVer;
        private String mSessionId;
        private String mModelId;
        private String mThreadName;

        private String mTimeAt;
        private String mUniqueId;

        public APCrash(String Strace, String name) {

            mStackTrace = Strace;

            mModelId = GalnetecAPI.getmodel();
            mOsVer = GalnetecAPI.getOsVer();

            mSessionId = mApi.getSessionId();
            mThreadName = name;
            mTimeAt = GalnetecAPI.getcurrenttimestamp();
            mUniqueId = mApi.getUser().getUid();
        }

        /**
         * Read-modify-write of the crash array in shared preferences. commit() writes
         * synchronously, which matters while the process is dying. A crash of a user without a uid
         * is kept apart until GalnetecAPI.identifyCrashes gives it one.
         */
        public void save() {

            SharedPreferences sp = GalnetecAPI.getSharedPreferences();
            BGUtils.BGLogDebug(TAG, "Saving crash");
            // The uid is read again at save time, so a user identified after construction is still
            // filed under the identified key.
            mUniqueId = mApi.getUser().getUid();

            String keyToSaveCrashes = BGConfig.CRASH_SHARED_PREFS;
            if (mUniqueId == null)
                keyToSaveCrashes = BGConfig.BG_CRASHES_UNIDENTIFIED_SP;

            // The empty default means there are no earlier crashes. Otherwise the stored array is
            // parsed and the new crash appended, so a key holding two crashes holds three
            // afterwards.
            String crashString = sp.getString(keyToSaveCrashes, "");
            try {
                JSONArray crashes;
                if (!crashString.equals(""))
                    crashes = new JSONArray(crashString);
                else
                    crashes = new JSONArray();

                crashes.put(new JSONObject(stringify()));
                crashString = crashes.toString();
                SharedPreferences.Editor ed = sp.edit();
                ed.putString(keyToSaveCrashes, crashString);
                ed.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Returns a string that save parses straight back into a JSONObject. A null field such as
         * mUniqueId makes JSONObject.put leave that key out.
         */
        public String stringify() throws JSONException {
            JSONObject json = new JSONObject();

            json.put(APCrashServerConfig.MODEL_ID, mModelId);
            json.put(APCrashServerConfig.OS_VERSION, mOsVer);
            json.put(APCrashServerConfig.SESSION_ID, mSessionId);
            json.put(APCrashServerConfig.STACK_TRACE, mStackTrace);
            json.put(APCrashServerConfig.TIME_AT, mTimeAt);
            json.put(APCrashServerConfig.UNIQUE_ID, mUniqueId);
            json.put(APCrashServerConfig.THREAD_NAME, mThreadName);

            return json.toString();
        }

    }
}
