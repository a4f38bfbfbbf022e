/*
 * Stand-in for the Kakao Link SDK (com.kakao.* is not on Maven Central), written only from the
 * app's calls in SnsMessageActivity.
 */
package com.kakao.kakaolink.v2;

/**
 * Result of a send that KakaoTalk took; the app reads nothing from it.
 */
public class KakaoLinkResponse {
}
