/*
 * Watches the main thread for stalls and reports each one to GameAnalytics, Firebase Analytics and
 * Firebase Crashlytics, along with the app's latest ad and level state. A background thread posts
 * a heartbeat to the main looper in each cycle, and if the heartbeat has not run within five
 * seconds it calls ReportError. The static Update methods keep that state in statics and mirror it
 * into a preferences file. On the next launch, logHistoricalANRS reads the platform's exit records
 * and reports an ANR using that saved state. The constructor sets the static context and handler
 * that ForceANR and UpdatePrefFile rely on.
 */
package com.valdatec.anrwatchdog;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ANRWatchdog extends Thread {

    /**
     * run calls ReportError only while this is false.
     */
    boolean _error_sent = false;
    /**
     * Prefix for every analytics event name and for the Crashlytics exception message; historical
     * reports put "H_" in front of it.
     */
    String _anr_event_name;

    public ANRWatchdog(Context context, String anr_event_name) {
        _anr_event_name = anr_event_name;
        _context = context;
        // Bound to the main looper, so posted heartbeats run on the main thread, and
        // getLooper().getThread() in ReportError identifies that thread as the supervised one.
        _handler = new Handler(Looper.getMainLooper());
        _runnable = new ANRSupervisorCallback();
        // Once posted, this spins forever and holds the main thread, so the next heartbeat cannot
        // run and the watchdog reports an ANR.
        _force_anr_runnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    _anr_flag = true;
                }
            }
        };
        // Runs synchronously on the constructing thread. It must come after _context is assigned,
        // because ReportError reads that field. When it reports, construction also waits out
        // ReportError's 5 second pause.
        logHistoricalANRS(context);
    }

    private ANRSupervisorCallback _runnable;
    /**
     * Static and shared by all instances, and each construction overwrites it. ReportError and
     * UpdatePrefFile do nothing while it is still null.
     */
    private static Context _context;
    private static Handler _handler;
    private static Runnable _force_anr_runnable;
    private static volatile boolean _anr_flag;

    /**
     * Latest ad and progress state. The Update methods write it and ReportError reads it for live
     * reports, while historical reports read the persisted copy instead.
     */
    static boolean _interstitial_ad_running;
    static boolean _rewarded_ad_running;
    static boolean _banner_ad_running;
    static String _interstitial_ad_network = "";
    static String _rewarded_ad_network = "";
    static String _banner_ad_network = "";
    static String _interstitial_creative = "";
    static String _rewarded_creative = "";
    static String _banner_creative = "";
    static int _game_initialization_step;
    static int _level_number;
    static int _real_level_number;

    /**
     * A watchdog must be constructed first, since only the constructor assigns _handler.
     */
    public static void ForceANR() {
        Log.v("ANRWatchdog", "ForceANR");
        _handler.post(_force_anr_runnable);
    }

    /**
     * The constructor checks for historical ANRs on the calling thread before the new thread
     * starts.
     */
    public static void StartANRWatchdogThread(Context context, String anr_event_name) {
        Log.v("ANRWatchdog", "StartANRWatchdogThread");
        (new ANRWatchdog(context, anr_event_name)).start();
    }

    /**
     * Each Update method stores its arguments and then rewrites the whole snapshot in the
     * preferences file, so the snapshot survives the process being killed.
     */
    public static void UpdateInterstitialStatus(boolean status, String ad_network, String creative) {
        Log.v("ANRWatchdog", "UpdateInterstitialStatus");
        _interstitial_ad_running = status;
        _interstitial_ad_network = ad_network;
        _interstitial_creative = creative;
        UpdatePrefFile();
    }

    public static void UpdateGameInitializationStep(int step) {
        Log.v("ANRWatchdog", "UpdateGameInitializationStep" + step);
        _game_initialization_step = step;
        UpdatePrefFile();
    }

    public static void UpdateRewardedStatus(boolean status, String ad_network, String creative) {
        Log.v("ANRWatchdog", "UpdateRewardedStatus");
        _rewarded_ad_running = status;
        _rewarded_ad_network = ad_network;
        _rewarded_creative = creative;
        UpdatePrefFile();
    }

    public static void UpdateBannerStatus(boolean status, String ad_network, String creative) {
        Log.v("ANRWatchdog", "UpdateBannerStatus");
        _banner_ad_running = status;
        _banner_ad_network = ad_network;
        _banner_creative = creative;
        UpdatePrefFile();
    }

    public static void UpdateLevelNumber(int level_number, int real_level_number) {
        Log.v("ANRWatchdog", "UpdateLevelNumber");
        _level_number = level_number;
        _real_level_number = real_level_number;
        UpdatePrefFile();
    }

    @Override
    public void run() {
        Log.v("ANRWatchdog", "run");
        setName("ANRWatchdog");
        while (!isInterrupted()) {
            _anr_flag = true;
            final int timeoutInterval = 5000;
            try {
                // The monitor is held across Init, post and wait. If the main thread runs the
                // callback before wait begins, its notifyAll blocks on synchronized(this) until
                // wait releases the monitor, so the wake-up is not lost.
                synchronized (_runnable) {
                    _runnable.Init();
                    _handler.post(_runnable);
                    // Returns after notifyAll or after 5000 ms. The flag checked below tells a
                    // heartbeat that ran apart from a timeout or a spurious wake-up.
                    _runnable.wait(timeoutInterval);
                }

                // If IsCalled is false, the main thread did not run the heartbeat within the
                // timeout, for example because the ForceANR spin is holding it.
                if (!_error_sent && !_runnable.IsCalled()) {
                    ReportError(_anr_event_name, false);
                }

                // Pause between checks, so on a responsive main thread each cycle takes about one
                // second plus the time the heartbeat waits in the queue.
                Thread.sleep(1_000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * levels_from_pref_file selects the snapshot saved in the preferences file, which is used for
     * exits recorded before this launch, instead of the live statics.
     */
    void ReportError(String anr_event_name, boolean levels_from_pref_file) {
        final Context context = _context;
        // Without a context, neither the preferences nor Firebase Analytics can be reached, so
        // nothing is reported.
        if (context == null) {
            return;
        }
        boolean interstitial_ad_running;
        String interstitial_ad_network;
        String interstitial_creative;
        boolean rewarded_ad_running;
        String rewarded_ad_network;
        String rewarded_creative;
        boolean banner_ad_running;
        String banner_ad_network;
        String banner_creative;
        int game_initialization_step;
        int level_number;
        int real_level_number;

        if (levels_from_pref_file) {
         // Missing keys fall back to false, "NR" and 0. That happens, for example, when nothing
         // was saved before the previous process died.
         SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
         interstitial_ad_running = prefs.getBoolean("INTERSTITIAL_AD_RUNNING", false);
         interstitial_ad_network = prefs.getString("INTERSTITIAL_AD_NETWORK", "NR");
         interstitial_creative = prefs.getString("INTERSTITIAL_AD_CREATIVE", "NR");
         rewarded_ad_running = prefs.getBoolean("REWARDED_AD_RUNNING", false);
         rewarded_ad_network = prefs.getString("REWARDED_AD_NETWORK", "NR");
         rewarded_creative = prefs.getString("REWARDED_AD_CREATIVE", "NR");
         banner_ad_running = prefs.getBoolean("BANNER_AD_RUNNING", false);
         banner_ad_network = prefs.getString("BANNER_AD_NETWORK", "NR");
         banner_creative = prefs.getString("BANNER_AD_CREATIVE", "NR");
         game_initialization_step = prefs.getInt("GAME_INITIALIZATION_STEP", 0);
         level_number = prefs.getInt("LEVEL_NUMBER", 0);
         real_level_number = prefs.getInt("REAL_LEVEL_NUMBER", 0);
        } else {
            interstitial_ad_running = _interstitial_ad_running;
            interstitial_ad_network = _interstitial_ad_network;
            interstitial_creative = _interstitial_creative;
            rewarded_ad_running = _rewarded_ad_running;
            rewarded_ad_network = _rewarded_ad_network;
            rewarded_creative = _rewarded_creative;
            banner_ad_running = _banner_ad_running;
            banner_ad_network = _banner_ad_network;
            banner_creative = _banner_creative;
            game_initialization_step = _game_initialization_step;
            level_number = _level_number;
            real_level_number = _real_level_number;
        }

        Log.w("ANRWatchdog", "ReportError: " + interstitial_ad_running +
                ", " + interstitial_ad_network +
                ", " + rewarded_ad_running +
                ", " + rewarded_ad_network +
                ", " + banner_ad_running +
                ", " + banner_ad_network);
        // Always sent first. The branch below then adds events for at most one ad type, checked in
        // the order interstitial, rewarded, banner, and otherwise reports level and step.
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_ANR");

        if (interstitial_ad_running) {
            // With event name "ANR", network "Net" and creative "c1", this sends ANR_I, ANR_I_Net
            // and ANR_I_Net_c1, counting ANRs from coarse to fine.
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_I");
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_I_" + interstitial_ad_network);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_I_" + interstitial_ad_network + "_" + interstitial_creative);
        } else if (rewarded_ad_running) {
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_R");
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_R_" + rewarded_ad_network);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_R_" + rewarded_ad_network + "_" + rewarded_creative);
        } else if (banner_ad_running) {
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_B");
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_B_" + banner_ad_network);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_B_" + banner_ad_network + "_" + banner_creative);
        }  else {
            // No ad is running, so level, real level and initialization step each get their own
            // event, for example ANR_N_LVL_3.
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_N");
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_N_LVL_" + level_number);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_N_RLVL_" + real_level_number);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_N_STEP_" + game_initialization_step);

            if (level_number == 1) {
                // This event name has no anr_event_name prefix, so first-level stalls from live
                // and historical reports share one counter.
                GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, "ANR_N_LVL1_STEP_" + game_initialization_step);
            }
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(_context);
        Bundle bundle = new Bundle();
        bundle.putBoolean("interstitial_ad_running", interstitial_ad_running);
        bundle.putString("interstitial_ad_network", interstitial_ad_network);
        // The creative parameter holds network_creative, for example Net_c1, while the network
        // parameter holds the network alone.
        bundle.putString("interstitial_ad_creative", interstitial_ad_network + "_" + interstitial_creative);

        bundle.putBoolean("rewarded_ad_running", rewarded_ad_running);
        bundle.putString("rewarded_ad_network", rewarded_ad_network);
        bundle.putString("rewarded_ad_creative", rewarded_ad_network + "_" + rewarded_creative);

        bundle.putBoolean("banner_ad_running", banner_ad_running);
        bundle.putString("banner_ad_network", banner_ad_network);
        bundle.putString("banner_ad_creative", banner_ad_network + "_" + banner_creative);

        // Numbers are sent as strings by concatenating them with an empty string.
        bundle.putString("level_number", "" + level_number);
        bundle.putString("real_level_number", "" + real_level_number);
        bundle.putString("game_initialization_step", "" + game_initialization_step);

        // Exactly one step parameter is added: interstitial first, then rewarded, then level 1. A
        // running banner alone falls through to the game parameter.
        if (interstitial_ad_running) {
            bundle.putString("game_initialization_step_interstitial", "" + game_initialization_step);
        } else if (rewarded_ad_running) {
            bundle.putString("game_initialization_step_rewarded", "" + game_initialization_step);
        } else if (level_number == 1) {
            bundle.putString("game_initialization_step_firstlevel", "" + game_initialization_step);
        } else {
            //not initialized or at level > 1
            bundle.putString("game_initialization_step_game", "" + game_initialization_step);
        }

        // Holds the interstitial creative only when the interstitial network equals this literal;
        // otherwise it holds "NR".
        if ("Mintegral".equals(interstitial_ad_network)) {
            bundle.putString("mintegral_interstitial_ad_creative2", "" + interstitial_creative);
        } else {
            bundle.putString("mintegral_interstitial_ad_creative2", "NR");
        }

        // The Firebase event uses anr_event_name unchanged as its name.
        firebaseAnalytics.logEvent(anr_event_name, bundle);
        
        Log.w("ANRWatchdog", "Thread " + _handler.getLooper() + " DID NOT respond within few seconds");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(os);
        // Stacks of all live threads, captured once so the filter and the trace lookups below work
        // on the same set.
        Map<Thread, StackTraceElement[]> stack = Thread.getAllStackTraces();
        Locale loc = Locale.getDefault();

        String device_name = "";
        try {
            // Reads the user-set device name through the Unity activity's content resolver. If it
            // is null or empty, the Bluetooth name is used instead. Any exception, such as there
            // being no current activity, leaves the name empty.
            ContentResolver cr = com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext().getContentResolver();
            device_name = android.provider.Settings.Secure.getString(cr, "device_name");
            if (device_name == null || device_name.length() <= 0) {
                device_name = android.provider.Settings.Secure.getString(cr, "bluetooth_name");
            }
        } catch (Exception ex) {
            // Gracefully handle exception and keep empty device name
        }

        // Builds the JSON by hand: the build version is a fixed literal and device holds the build
        // fingerprint.
        ps.print(String.format(loc, "{\"title\":\"ANR Report\",\"build_version\":\"%s\",\"device\":\"%s\",\"name\":\"%s\",\"callstacks\":[", "18.6.2", android.os.Build.FINGERPRINT, device_name));
        // The main thread, which the heartbeat runs on.
        Thread supervisedThread = _handler.getLooper().getThread();
        boolean first = true;
        for (Thread thread : stack.keySet()) {
            boolean blocked = thread.getState().equals(Thread.State.BLOCKED);
            // Writes only the supervised thread, threads named main or UnityMain, and any thread
            // in the BLOCKED state.
            if (thread != supervisedThread &&
                    !thread.getName().equals("main") && !thread.getName().equals("UnityMain") && !blocked) {
                continue;
            }
            // Puts a comma before every entry after the first, so separators appear only between
            // array elements.
            if (first) { first = false; } else { ps.print(","); }
            ps.print(String.format(loc, "{\"name\":\"%s\",\"state\":\"%s\"", thread.getName(), thread.getState()));
            if (thread == supervisedThread) {
                ps.print(",\"supervised\":true");
            }
            StackTraceElement[] trace = stack.get(thread);
            // An empty trace leaves out the stack key entirely.
            if (trace.length > 0) {
                ps.print(",\"stack\":[");
                // Keeps only the top three frames; for example, a 40-frame trace yields trace[0]
                // through trace[2].
                int maxLen = Math.min(trace.length, 3);
                boolean firstStack = true;
                for (int i = 0; i < maxLen; ++i) {
                    if (firstStack) {firstStack = false;} else { ps.print(","); }
                    StackTraceElement st = trace[i];
                    ps.print(String.format(loc, "{\"func\":\"%s.%s\",\"file\":\"%s\",\"line\":%d}", st.getClassName(), st.getMethodName(), st.getFileName(), st.getLineNumber()));
                }
                ps.print("]");
            }
            ps.print("}");
        }
        ps.print("]}");

        // Decoded with the platform default charset, which is the same charset the PrintStream
        // used to encode it.
        String logMessage = new String(os.toByteArray());
        Log.w("ANRWatchdog", logMessage);

        Log.w("ANRWatchdog", "Sending log to FirebaseCrashlytics");
        // The JSON goes into the Crashlytics log, which is attached to the non-fatal exception
        // recorded next.
        FirebaseCrashlytics.getInstance().log(logMessage);
        
        ANRException ex = new ANRException(anr_event_name + "_Exception");
        // Recorded as a non-fatal exception named after the event. Its own stack trace is the
        // reporting thread's, so the main-thread traces are in the log above.
        FirebaseCrashlytics.getInstance().recordException(ex);
        Log.w("ANRWatchdog", "Sent log to FirebaseCrashlytics");

        try {
            // Holds the reporting thread for 5 seconds before returning. In run this delays the
            // next heartbeat; when called from logHistoricalANRS it delays construction.
            Thread.sleep(5_000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Name of the private preferences file that holds the state snapshot and the timestamp of the
     * last exit already handled.
     */
    static String PREF_FILE = "PREF_FILE";
    void logHistoricalANRS(final Context context) {
        // Process exit reasons exist only from API 30 (R), so older devices skip historical
        // reporting.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            return;
        }

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null package with pid 0 and maxNum 0 asks for every recorded exit of this app's own
        // package, returned newest first.
        List<ApplicationExitInfo> applicationExitInfoList = activityManager.getHistoricalProcessExitReasons(null, 0, 0);

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Timestamp of the newest exit handled on an earlier launch. It is 0 on the first run, so
        // every recorded exit counts as new.
        long lastExitTimestamp = prefs.getLong("PREV_DETECT_TIME_KEY", 0);
        Log.e("ANRWatchdog", "lastExitTimestamp " + lastExitTimestamp);

        List<ApplicationExitInfo> exitInfoList = new ArrayList<>();
        for (ApplicationExitInfo exitInfo : applicationExitInfoList) {
            if (exitInfo.getTimestamp() > lastExitTimestamp) {
                exitInfoList.add(exitInfo);
            }
        }

        if (exitInfoList.size() > 0) {
            // The list is newest first, so element 0 is the newest new exit, and saving it stops
            // the next launch from reporting these exits again. For example, with 1000 saved and
            // exits at 3000, 2000 and 900, the exits at 3000 and 2000 are new and 3000 is stored.
            prefs.edit().putLong("PREV_DETECT_TIME_KEY", exitInfoList.get(0).getTimestamp()).apply();
        }

        // Reports at most once per launch: the first ANR found is reported and the loop stops,
        // even if several new exits were ANRs.
        for (ApplicationExitInfo exitInfo : exitInfoList) {
            if (exitInfo.getReason() == ApplicationExitInfo.REASON_ANR) {
                // Uses the snapshot last written to the preferences file, with an "H_" prefix that
                // separates historical reports from live ones.
                ReportError("H_" + _anr_event_name, true);
                Log.e("ANRWatchdog", "AD NETWORK " + _interstitial_ad_network);
                break;
            }
        }
    }

    /**
     * Rewrites every snapshot key in one edit. Below API R nothing is saved, because only
     * historical reports read this snapshot and those need API R.
     */
    static void UpdatePrefFile() {
        if (_context == null) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            return;
        }

        SharedPreferences prefs = _context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences immediately and writes to disk asynchronously,
        // so callers on the main thread do not block on file I/O.
        prefs.edit()
                .putBoolean("INTERSTITIAL_AD_RUNNING", _interstitial_ad_running)
                .putString("INTERSTITIAL_AD_NETWORK", _interstitial_ad_network)
                .putString("INTERSTITIAL_AD_CREATIVE", _interstitial_creative)

                .putBoolean("REWARDED_AD_RUNNING", _rewarded_ad_running)
                .putString("REWARDED_AD_NETWORK", _rewarded_ad_network)
                .putString("REWARDED_AD_CREATIVE", _rewarded_creative)

                .putBoolean("BANNER_AD_RUNNING", _banner_ad_running)
                .putString("BANNER_AD_NETWORK", _banner_ad_network)
                .putString("BANNER_AD_CREATIVE", _banner_creative)

                .putInt("GAME_INITIALIZATION_STEP", _game_initialization_step)
                .putInt("LEVEL_NUMBER", _level_number)
                .putInt("REAL_LEVEL_NUMBER", _real_level_number)
                .apply();
    }
}
