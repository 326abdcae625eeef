/*
 * Stand-in for the KakaoTalk share service's SDK (com.kakao.kakaolink), which is not rebuilt:
 * sendMessage hands the message to the system as a plain ACTION_SEND text intent, started
 * from the given context, instead of sending it through KakaoTalk.
 */
package com.kakao.kakaolink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class KakaoLink {

    private KakaoLink() {
    }

    /** Returns a KakaoLink for the given context. */
    public static KakaoLink getKakaoLink(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return new KakaoLink();
    }

    /** Returns a new, empty message builder. */
    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    /**
     * Shares the built message as plain text (ACTION_SEND, text/plain) from the given context.
     * Throws android.content.ActivityNotFoundException when nothing can receive it.
     */
    public void sendMessage(KakaoTalkLinkMessageBuilder builder, Context context) {
        if (builder == null || context == null) {
            throw new IllegalArgumentException("builder and context are required");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, builder.toPlainText());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
