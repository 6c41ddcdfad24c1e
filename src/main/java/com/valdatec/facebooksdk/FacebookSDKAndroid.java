/*
 * Static wrapper around the Facebook SDK's app-event logging. Init stores the context and
 * activity, builds a shared parameter bundle, and activates tracking and creates the logger only
 * if the SDK is already initialized. LogEvent then sends each event with that bundle. Init must be
 * called before LogEvent.
 */
package com.valdatec.facebooksdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

public class FacebookSDKAndroid {
    static Context _context;
    static Activity _activity;
    static AppEventsLogger _logger;
    static Bundle _event_parameters;

    public static void Init(final Context con, final Activity act) {
        Log.v("FacebookSDKAndroid", "Init");
        // The bundle is built before the initialization check, so it exists even when Init returns
        // early.
        _event_parameters = new Bundle();
        _event_parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
        _context = con;
        _activity = act;
        if (!IsInitialized()){
            Log.e("FacebookSDKAndroid", "Facebook not initialized");
            return;
        }

        AppEventsLogger.activateApp(_activity.getApplication());
        _logger = AppEventsLogger.newLogger(_context);
    }

    public static void LogEvent(final String eventName, final float amount) {
        Log.v("FacebookSDKAndroid", "LogEvent2");
        if (!IsInitialized()){
            Log.e("FacebookSDKAndroid", "Facebook not initialized2");
            return;
        }

        // Every event reuses the same bundle, so each carries the USD currency parameter; flush
        // then asks the SDK to send queued events now.
        _logger.logEvent(eventName, amount, _event_parameters);
        _logger.flush();
    }

    public static boolean IsInitialized() {
        Log.v("FacebookSDKAndroid", "IsInitialized");
        return FacebookSdk.isInitialized();
    }
}
