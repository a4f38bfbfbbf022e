/*
 * Stand-in for the Kakao Link SDK (com.kakao.* is not on Maven Central), written only from the
 * app's calls in SnsMessageActivity.
 */
package com.kakao.kakaolink.v2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import java.util.Map;

/**
 * Hands a feed to the KakaoTalk app as an ACTION_VIEW intent on a kakaolink://send URI.
 */
public class KakaoLinkService {

    private static final KakaoLinkService instance = new KakaoLinkService();

    public static KakaoLinkService getInstance() {
        return instance;
    }

    /**
     * Sends the feed; onSuccess when an app takes the intent, onFailure when none does. The
     * server callback arguments travel as extra query parameters.
     */
    public void sendDefault(Context context, FeedTemplate template, Map<String, String> serverCallbackArgs,
                            ResponseCallback<KakaoLinkResponse> callback) {
        Uri.Builder b = new Uri.Builder().scheme("kakaolink").authority("send")
                .appendQueryParameter("title", template.getContent().getTitle())
                .appendQueryParameter("description", template.getContent().getDescription())
                .appendQueryParameter("imageUrl", template.getContent().getImageUrl())
                .appendQueryParameter("link", url(template.getContent().getLink()));
        for (ButtonObject button : template.getButtons()) {
            b.appendQueryParameter("buttonTitle", button.getTitle());
            b.appendQueryParameter("buttonLink", url(button.getLink()));
        }
        if (serverCallbackArgs != null) {
            for (Map.Entry<String, String> e : serverCallbackArgs.entrySet()) {
                b.appendQueryParameter("arg_" + e.getKey(), e.getValue());
            }
        }
        Uri uri = b.build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            callback.onFailure(new ErrorResult("KakaoTalk is not installed: " + uri));
            return;
        }
        try {
            context.startActivity(intent);
            callback.onSuccess(new KakaoLinkResponse());
        } catch (ActivityNotFoundException e) {
            callback.onFailure(new ErrorResult("KakaoTalk is not installed: " + e.getMessage()));
        }
    }

    /** The mobile web URL, else the web URL, else "". */
    private static String url(LinkObject link) {
        if (link == null) return "";
        if (link.getMobileWebUrl() != null) return link.getMobileWebUrl();
        return link.getWebUrl() == null ? "" : link.getWebUrl();
    }
}
