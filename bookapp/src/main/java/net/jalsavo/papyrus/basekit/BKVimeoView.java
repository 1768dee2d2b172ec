/*
 * Plays a Vimeo video in this web video view, using the bundled vimeo.html and vimeo.js page and
 * the inherited web view. The video ID set by loadWithVideoID drives both the player URL and the
 * initialize script that configureVideo runs with the options from getOptions. The inherited
 * mConfigureDone flag decides whether a new ID is swapped into the running page or starts a fresh
 * load.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * A web-based video view that plays a Vimeo video through the embedded player of its bundled
 * page, in the manner of BKYouTubeView.
 */
public class BKVimeoView extends BKWebVideoView
{
    private String mVideoID;

    public BKVimeoView(Context context) {
        super(context);
    }

    public BKVimeoView(Context context, Rect frame) {
        super(context, frame);
    }

    public String getVideoID() {
        return mVideoID;
    }

    public void loadWithVideoID(String videoID, BKMediaTime startTime) {
        mVideoID = videoID;

        // Once configured, the page switches videos in place through loadVideo, then the start
        // time and preview are applied again; before that, the player URL is loaded with the start
        // time.
        if (mConfigureDone) {
            mWebView.evaluateJavascript(String.format("loadVideo(%s)", BKJsonWriter.stringWithValue(videoID)));
            configureTime(startTime);
            configurePreview();
        } else {
            loadWithURL(getURLForVideoID(videoID), startTime);
        }
    }

    protected String getPathForHtmlFile() {
        return "BaseKit/vimeo.html";
    }

    protected String getPathForScriptFile() {
        return "BaseKit/vimeo.js";
    }

    protected void configureVideo() {
        String script = String.format("initialize(%s, %s)", BKJsonWriter.stringWithValue(mVideoID), BKJsonWriter.stringWithDict(getOptions()));
        mWebView.evaluateJavascript(script);
    }

    protected Uri getURLForVideoID(String videoID) {
        return Uri.parse(String.format("https://player.vimeo.com/video/%s", Uri.encode(String.valueOf(videoID))));
    }

    /**
     * The player parameters of the Vimeo embed.
     */
    protected HashMap<String, Object> getOptions() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Each flag is the string "1" or "0"; autoplay is "1" when either isAutoplay or
        // playsWhenLoad holds.
        params.put("autoplay", (isAutoplay() || playsWhenLoad()) ? "1" : "0");
        params.put("loop", repeats() ? "1" : "0");
        params.put("playsinline", playsInline() ? "1" : "0");
        params.put("controls", isControlHidden() ? "0" : "1");
        // Hidden info turns off title, byline and portrait; otherwise these keys are left out.
        if (isInfoHidden()) {
            params.put("title", "0");
            params.put("byline", "0");
            params.put("portrait", "0");
        }
        return params;
    }
}
