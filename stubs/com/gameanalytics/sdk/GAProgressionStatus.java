package com.gameanalytics.sdk;

/**
 * Stand-in for the GameAnalytics SDK's progression status: only the value the plug-ins send.
 */
public enum GAProgressionStatus {
    Complete
}
