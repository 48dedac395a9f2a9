/*
 * Process-wide logger that writes debug text and errors with their stack traces to Android's log
 * under the tag MCL.
 */
package com.mob.mcl.log;

import android.util.Log;

public class Logger {
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public void debug(String msg) {
        Log.d("MCL", msg);
    }

    public void error(Throwable t) {
        Log.e("MCL", String.valueOf(t), t);
    }
}
