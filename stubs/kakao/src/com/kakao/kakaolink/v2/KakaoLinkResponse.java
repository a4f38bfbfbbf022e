/*
 * Stand-in for the Kakao Link SDK (com.kakao.* is not on Maven Central), written only from the
 * app's calls in SnsMessageActivity.
 */
package com.kakao.kakaolink.v2;

import android.net.Uri;

/**
 * Result of a send: the kakaolink URI handed to the app.
 */
public class KakaoLinkResponse {

    private final Uri uri;

    KakaoLinkResponse(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return String.valueOf(uri);
    }
}
