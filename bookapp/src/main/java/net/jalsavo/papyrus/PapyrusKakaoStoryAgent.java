/*
 * Holds the message, link URL and image URL for a KakaoStory post, each set through its own
 * setter, and declares the callback that reports the outcome of a post.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

public class PapyrusKakaoStoryAgent {

    public interface Delegate {
        /**
         * The success flag reports whether the post went through.
         */
        public void kakaoStoryAgentDidPostMessage(PapyrusKakaoStoryAgent sender, boolean success);
    }

    private String mMessage;
    private String mLinkURL;
    private String mImageURL;

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setLinkURL(String linkURL) {
        mLinkURL = linkURL;
    }

    public void setImageURL(String imageURL) {
        mImageURL = imageURL;
    }

    public void shareText(String text) {
    }

    public void shareWithParams(HashMap<String, String> params) {
    }

    public void postMessage() {
    }
}
