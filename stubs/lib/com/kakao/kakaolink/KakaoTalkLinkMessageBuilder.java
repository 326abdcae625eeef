/*
 * Stand-in for the KakaoTalk share service's SDK (com.kakao.kakaolink), which is not rebuilt:
 * collects the text and web link of a message, which KakaoLink.sendMessage shares as plain
 * text (the image is not sent).
 */
package com.kakao.kakaolink;

public class KakaoTalkLinkMessageBuilder {

    private String text;
    private String webLinkText;
    private String webLinkUrl;

    KakaoTalkLinkMessageBuilder() {
    }

    /** Sets the message text. */
    public KakaoTalkLinkMessageBuilder addText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Takes the image shown with the message (its address and size in pixels). A plain text
     * share has no image, so it is not sent.
     */
    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) {
        return this;
    }

    /** Sets a link: the text shown for it and the address it opens. */
    public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) {
        this.webLinkText = text;
        this.webLinkUrl = url;
        return this;
    }

    /** The message as plain text: the text, then the link's address (or its text). */
    String toPlainText() {
        StringBuilder out = new StringBuilder();
        if (text != null && !text.isEmpty()) {
            out.append(text);
        }
        String link = webLinkUrl != null && !webLinkUrl.isEmpty() ? webLinkUrl : webLinkText;
        if (link != null && !link.isEmpty()) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(link);
        }
        return out.toString();
    }
}
