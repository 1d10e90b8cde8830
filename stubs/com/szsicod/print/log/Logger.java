/*
 * Stand-in for the szsicod printer library's Logger (not served by any registry): logs through
 * android.util.Log while PrinterAPI's output is on.
 */
package com.szsicod.print.log;

import android.util.Log;

public class Logger {
    static volatile boolean sOutput;

    public static void setOutput(boolean output) {
        sOutput = output;
    }

    public static void i(String tag, String msg) {
        if (sOutput) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
