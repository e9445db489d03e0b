// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.utils;

/** The SDK's own log settings: kept as plain state, the stand-in writes no log file. */
public class Log {
    private static int logLevel = android.util.Log.WARN;
    private static boolean useFile;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setUseFile(boolean use) {
        useFile = use;
    }

    public static void clearLogFile() {
    }
}
