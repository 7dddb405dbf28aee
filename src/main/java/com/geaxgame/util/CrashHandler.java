/*
 * One shared instance logs any throwable, with its stack trace, at error level under the
 * CrashHandler tag.
 */
package com.geaxgame.util;

import android.util.Log;

public class CrashHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();

    public static CrashHandler getInstance() {
        return instance;
    }

    public void logException(Throwable e) {
        Log.e(TAG, "exception", e);
    }
}
