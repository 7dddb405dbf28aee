package com.geaxgame.util;

import android.net.Uri;
import android.util.Log;

public class C {
    private static final String TAG = "C";

    /** The game's pay server; runs and tests point it at the one on this machine. */
    public static String payServerUrl = "http://localhost:8080";

    /** The pay server's URL that verifies an Amazon receipt of the user. */
    public static String getAmazonPayUrl(String receiptId, String userId) {
        return payServerUrl + "/amazon/verify?receiptId=" + Uri.encode(receiptId) + "&userId=" + Uri.encode(userId);
    }

    /** The game's hook for a verified pay; the game's native layer is not in this project, so it logs the data. */
    public static void androidPaymentSucceed(String data) {
        Log.i(TAG, "androidPaymentSucceed: " + data);
    }
}
