package com.gameanalytics.sdk;

import android.util.Log;

/**
 * Stand-in for the GameAnalytics SDK, which no registry serves: each event is written to the log
 * under the tag "GameAnalytics" instead of being sent.
 */
public class GameAnalytics {
    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression) {
        Log.i("GameAnalytics", status + " " + progression);
    }
}
