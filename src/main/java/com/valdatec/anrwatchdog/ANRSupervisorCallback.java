/*
 * Heartbeat task posted to the main looper. Running it sets a volatile flag and wakes threads
 * waiting on its monitor, and Init clears the flag before each post.
 */
package com.valdatec.anrwatchdog;

class ANRSupervisorCallback implements Runnable {

    private volatile boolean _called;

    public ANRSupervisorCallback() {
       Init();
    }

    public void Init() {
        _called = false;
    }

    @Override
    public void run() {
        _called = true;
        synchronized (this) {
            this.notifyAll();
        }
    }

    synchronized boolean IsCalled() {
        return _called;
    }
}
