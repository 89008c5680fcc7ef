package co.ixtara.app;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** QR scanner events, kept in the crash reports' log with the user they happened to. */
public class Analytics {

    public static void logBookScan(String bookId, String userId) {
        log("scan book " + bookId, userId);
    }

    public static void logNonBookScan(String userId) {
        log("scan other", userId);
    }

    public static void logLaunch(String userId) {
        log("launch QR scanner", userId);
    }

    private static void log(String event, String userId) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(userId);
        crashlytics.log("Analytics: " + event);
    }
}
