/*
 * Stand-in for the Kakao Link SDK (com.kakao.* is not on Maven Central), written only from the
 * app's calls in SnsMessageActivity.
 */
package com.kakao.util.helper.log;

import android.util.Log;

/**
 * Error log under the tag "Kakao".
 */
public class Logger {

    public static void e(String message) {
        Log.e("Kakao", message);
    }
}
