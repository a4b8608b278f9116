/*
 * Sends SDK log messages to logcat and to a text file in the app's external files directory. Every
 * public method passes its arguments to writeLog. writeLog enables output when the static
 * debugEnabled flag is set, when the enable_debug integer in the tr_pref preferences is non-zero,
 * or when the tag or "MiviVia" is loggable at VERBOSE. appContext must be assigned before the
 * preference check or the file output can happen; while it is null, only the flag and the
 * loggability switches apply and nothing is written to disk.
 */
package com.mivivia.ssp.ads.core.device;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;

public final class DebugLogger {
    /**
     * Static switch that turns logging on regardless of the preferences and of logcat loggability.
     */
    public static boolean debugEnabled;
    /**
     * Shared context for the preference lookup and the log file; while it is null, writeLog skips
     * both.
     */
    public static Context appContext;

    public DebugLogger() {
    }

    /**
     * Writes to logcat and then appends to the file, and each step runs its own enable check.
     * Exceptions in either step are caught, so they do not reach the caller.
     */
    private static void writeLog(String tag, String message, int level, Throwable stacktrace) {
        boolean debugLogging;
        int debugLoggingFromPrefs = 0;
        try {
            if(appContext != null) {
                // Reading with a default of 0 means that a missing key leaves preference-based
                // logging off.
                debugLoggingFromPrefs = appContext.getSharedPreferences("tr_pref", Context.MODE_PRIVATE).getInt("enable_debug", 0);
            }

            // Any one switch is enough: the static flag, the preference, or verbose loggability of
            // the given tag or of "MiviVia".
            if(debugEnabled || debugLoggingFromPrefs != 0 || Log.isLoggable(tag, Log.VERBOSE) || Log.isLoggable("MiviVia", Log.VERBOSE)) {
                debugLogging = true;
            } else {
                debugLogging = false;
            }

            if(debugLogging) {
                if(stacktrace != null) {
                    // A level outside VERBOSE to ERROR matches no case and reaches neither logcat
                    // call, but it can still be written to the file below.
                    switch(level) {
                        case Log.VERBOSE:
                            Log.v(tag, message, stacktrace);
                            break;
                        case Log.DEBUG:
                            Log.d(tag, message, stacktrace);
                            break;
                        case Log.INFO:
                            Log.i(tag, message, stacktrace);
                            break;
                        case Log.WARN:
                            Log.w(tag, message, stacktrace);
                            break;
                        case Log.ERROR:
                            Log.e(tag, message, stacktrace);
                    }
                } else {
                    switch(level) {
                        case Log.VERBOSE:
                            Log.v(tag, message);
                            break;
                        case Log.DEBUG:
                            Log.d(tag, message);
                            break;
                        case Log.INFO:
                            Log.i(tag, message);
                            break;
                        case Log.WARN:
                            Log.w(tag, message);
                            break;
                        case Log.ERROR:
                            Log.e(tag, message);
                    }
                }
            }
        } catch (Exception e) {
        }

        if (appContext != null) {
            // The decision is recomputed here because debugLogging is only assigned inside the try
            // above, so the compiler cannot treat it as set at this point. If the preference read
            // failed, debugLoggingFromPrefs stays 0.
            if (debugEnabled || debugLoggingFromPrefs != 0 || Log.isLoggable(tag, Log.VERBOSE) || Log.isLoggable("MiviVia", Log.VERBOSE)) {
                debugLogging = true;
            } else {
                debugLogging = false;
            }

            if (debugLogging) {
                FileOutputStream fOut = null;
                try {
                    // getExternalFilesDir returns null when shared storage is unavailable. The
                    // exception that follows goes to the catch below, which reports it to logcat
                    // and drops this line.
                    File externalDir = appContext.getExternalFilesDir(null);
                    if (!externalDir.exists()) {
                        externalDir.mkdir();
                    }
                    String logFileName = externalDir.toString() + "/tr_logs.txt";
                    File logfile = new File(logFileName);
                    if (!logfile.exists())
                        logfile.createNewFile();

                    // Opening with append set to true keeps earlier lines, so the file grows with
                    // each message that reaches this point.
                    fOut = new FileOutputStream(logfile, true);
                    String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                    // The level is written as its numeric constant, so an error appears as
                    // "<date>\t6\tMiviVia\tEmpty ad content".
                    String dataToLog = currentDateTimeString + "\t" +
                            level + "\t" +
                            tag + "\t" +
                            message +
                            (stacktrace != null ? "\t" + stacktrace.getMessage() : "") +
                            "\n";
                    fOut.write(dataToLog.getBytes());
                } catch (Exception e) {
                    Log.e("MiviVia", "Exception in writing log: " + e.getMessage());
                } finally {
                    // Flush and close run even after a failed write, and a failure while closing
                    // is ignored.
                    if (fOut != null)
                        try {
                            fOut.flush();
                            fOut.close();
                        } catch (Exception e) {
                        }
                }
            }
        }
    }

    /**
     * Each two-argument level method drops a null message instead of passing it to writeLog.
     */
    public static void logVerbose(String tag, String message) {
        if(message != null) {
            writeLog(tag, message, Log.VERBOSE, null);
        }

    }

    /**
     * Like logError with a throwable, this one does not drop a null message.
     */
    public static void logVerbose(String tag, String message, Throwable stacktrace) {
        writeLog(tag, message, Log.VERBOSE, stacktrace);
    }

    public static void logDebug(String tag, String message) {
        if(message != null) {
            writeLog(tag, message, Log.DEBUG, null);
        }

    }

    public static void logInfo(String tag, String message) {
        if(message != null) {
            writeLog(tag, message, Log.INFO, null);
        }

    }

    public static void logWarn(String tag, String message) {
        if(message != null) {
            writeLog(tag, message, Log.WARN, null);
        }

    }

    public static void logError(String tag, String message) {
        if(message != null) {
            writeLog(tag, message, Log.ERROR, null);
        }

    }

    public static void logError(String tag, String message, Throwable stacktrace) {
        writeLog(tag, message, Log.ERROR, stacktrace);
    }
}
