/*
 * Checked exception that ANRWatchdog records to Crashlytics as a non-fatal ANR marker.
 */
package com.valdatec.anrwatchdog;

class ANRException extends Exception {

    public ANRException(final String message) {
        super(message);
    }
}
