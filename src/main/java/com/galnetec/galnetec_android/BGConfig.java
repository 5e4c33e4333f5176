/*
 * Central constants for the library: shared-preference names and keys, backend endpoints built by
 * appending a path to one base URL, and a few numeric settings. BGCrashReporting uses the crash
 * keys to store crashes, and BGDispatcherRunnable uses them to read and clear them. BGEvent reads
 * SESSION_ID and SESSION_START_TIME from shared preferences when it builds event JSON.
 */
package com.galnetec.galnetec_android;

public class BGConfig {
    private static final String TAG = "BGConfig";

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String ADVERTISEMENT_ID = "advertisement_id";
    public static final String IS_LIMIT_AD_TRACKING_ENABLE = "is_limit_ad_tracking_enabled";

    public final static String BG_APP_VER_SP = "appversion";
    public static final String BG_USER_UUID = "bg_user_uuid";
    public static final String BG_USER_EMAIL = "bg_user_email";
    public static final String BG_USER_PHONE = "bg_user_phone";

    /**
     * Crashes from an identified user are stored under this key, and the dispatcher sends only
     * this key. Crashes recorded while the user has no uid go under BG_CRASHES_UNIDENTIFIED_SP
     * instead.
     */
    public static final String CRASH_SHARED_PREFS = "crashes";
    public static final String BG_CRASHES_UNIDENTIFIED_SP = "unidentified-crashes";
    /**
     * ENDPOINTS
     **/
    public static final String ECHO = "https://android.backend.example";
    /**
     * Each endpoint is ECHO plus a path, so changing ECHO moves all four endpoints together.
     */
    public static final String AP_CRASHES_ENDPOINT = ECHO + "/crashes";
    public static final String AP_EVENTS_ENDPOINT = ECHO + "/events";
    public static final String AP_SS_ENDPOINT = ECHO + "/images";
    public static final String AP_USERS_ENDPOINT = ECHO + "/users";

    public static final String PIPELINE_THREAD_NAME = "com.redbg.applunge.pipelinethread";

    public static final String SHARED_PREFS_NAME = "com.applunge.sprefs";

    public static final String SESSION_ID = "session_id";

    /**
     * When this key is missing, BGEvent falls back to the event's own timestamp for the session
     * start time.
     */
    public static final String SESSION_START_TIME = "sst";

    public static final String GCM_REG_ID = "BG_GCM_REG_ID";

    public static final String GCM_REG_ID_KEY_TO_SEND = "gcm_registration_id";
    public static final String APP_VERSION = "BG_APP_VERSION";

    public static final String APIKEY = "apikey";

    public static final String REFERRER = "referrer";

    public static final String BG_PUSH_NOTIFICATION_ID = "bg_push_notification_id";

    /* Request code for Google Play services error dialog */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final int AP_MEMORY_MEASURE_INTERVAL = 1000;

    public static final int ID_GENERATOR = 1000;

    /**
     * This value is not final, unlike the other constants, so it can be reassigned at run time.
     */
    public static long EVENT_FLUSH_INTERVAL = 10;

    private GalnetecAPI mApi;

    public BGConfig(GalnetecAPI api) {
        mApi = api;
    }

}
