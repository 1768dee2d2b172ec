/*
 * Shows a YouTube video inside the web view provided by BKWebVideoView, by running JavaScript in a
 * bundled HTML page. initialize passes the video ID, the quality and an options map built from the
 * inherited playback flags and this class's own flags. Before configuration is done,
 * loadWithVideoID goes through the URL path. After it, loadWithVideoID calls loadVideo on the
 * existing page. Screen-scale hooks do nothing here and are switched off by
 * shouldFitToScreenScale. They run when the web view is laid out, attached to the root view and
 * put back.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;

public class BKYouTubeView extends BKWebVideoView
{
    private String mVideoID;
    private String mQuality;
    private boolean mShowsRelated;
    private boolean mSubtitleHidden;

    public BKYouTubeView(Context context) {
        super(context);
    }

    public BKYouTubeView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initAttributes() {
        super.initAttributes();

        mQuality = "default";
    }

    protected void initSubviews() {
        super.initSubviews();

        if (shouldFitToScreenScale()) {
            fitToScreenScale();
        }
    }

    protected void layoutSubviews() {
        super.layoutSubviews();

        if (shouldFitToScreenScale()) {
            fitToScreenScale();
        }
    }

    public String getVideoID() {
        return mVideoID;
    }

    public void setQuality(String quality) {
        mQuality = quality;
    }

    public String getQuality() {
        return mQuality;
    }

    public void setShowsRelated(boolean showsRelated) {
        mShowsRelated = showsRelated;
    }

    public boolean showsRelated() {
        return mShowsRelated;
    }

    public void setSubtitleHidden(boolean subtitleHidden) {
        mSubtitleHidden = subtitleHidden;
    }

    public boolean isSubtitleHidden() {
        return mSubtitleHidden;
    }

    /**
     * mConfigureDone comes from the superclass. Once the page has been configured, the video is
     * swapped in place and the start time and preview are reapplied. Before that, a full load goes
     * through getURLForVideoID, which returns null in this class.
     */
    public void loadWithVideoID(String videoID, BKMediaTime startTime) {
        mVideoID = videoID;

        if (mConfigureDone) {
            String script = String.format("loadVideo('%s')", escapeForScriptString(videoID));
            mWebView.evaluateJavascript(script);

            configureTime(startTime);
            configurePreview();
        } else {
            loadWithURL(getURLForVideoID(videoID), startTime);
        }
    }

    protected String getPathForHtmlFile() {
        return "BaseKit/youtube.html";
    }

    protected String getPathForScriptFile() {
        return "BaseKit/youtube.js";
    }

    protected void configureVideo() {
        String script = String.format("initialize('%s', '%s', %s)", escapeForScriptString(mVideoID), escapeForScriptString(mQuality), BKJsonWriter.stringWithDict(getOptions()));
        mWebView.evaluateJavascript(script);
    }

    private static String escapeForScriptString(String value) {
        String string = String.valueOf(value);
        StringBuilder builder = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int)c));
            }
        }
        return builder.toString();
    }

    /**
     * Scale is dropped before the view moves to the root view and restored after putBackInPlace.
     * With shouldFitToScreenScale returning false here, neither step runs.
     */
    protected void attachWebViewToRootView() {
        if (shouldFitToScreenScale()) {
            ignoreScreenScale();
        }

        super.attachWebViewToRootView();
    }

    protected void putWebViewBackInPlace() {
        super.putWebViewBackInPlace();

        if (shouldFitToScreenScale()) {
            fitToScreenScale();
        }
    }

    protected Uri getURLForVideoID(String videoID) {
        return null;
    }

    /**
     * Values are strings, with only "0" or "1" used. Flags at their default leave the parameter
     * unset, so the player's own default applies.
     */
    protected HashMap<String, Object> getOptions() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        if (isAutoplay() || playsWhenLoad())
            params.put("autoplay", "1");

        if (repeats()) {
            // The loop flag is paired with a playlist made of this single video ID.
            params.put("loop", "1");
            params.put("playlist", mVideoID);
        }

        if (playsInline()) {
            params.put("playsinline", "1");
        }

        if (isControlHidden()) {
            params.put("controls", "0");
        }

        if (isInfoHidden()) {
            params.put("showinfo", "0");
        }

        if (!mShowsRelated) {
            params.put("rel", "0");
        }

        if (mSubtitleHidden) {
            params.put("captions", "0");
        }

        params.put("enablejsapi", "1");

        return params;
    }

    protected boolean shouldFitToScreenScale() {
        return false;
    }

    protected void fitToScreenScale() {
    }

    protected void ignoreScreenScale() {
    }
}
