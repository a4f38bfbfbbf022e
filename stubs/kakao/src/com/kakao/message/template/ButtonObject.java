/*
 * Stand-in for the Kakao Link SDK (com.kakao.* is not on Maven Central), written only from the
 * app's calls in SnsMessageActivity.
 */
package com.kakao.message.template;

/**
 * A button under a feed: its title and link.
 */
public class ButtonObject {

    private final String title;
    private final LinkObject link;

    public ButtonObject(String title, LinkObject link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public LinkObject getLink() {
        return link;
    }
}
