/*
 * Holds the metadata of one audio track (title, author, album title, album artwork and location)
 * together with a begin and an end time. The setters and getters only store and return fields. The
 * two derived values are recomputed from the begin and end times on each call: the span returned
 * by getTime and the length returned by getDuration.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class BKAudioTrack {
    //  properties
    private String mTitle;
    private String mAuthor;
    private String mAlbumTitle;
    private Drawable mAlbumDrawable;
    private Uri mUrl;
    private long mBeginTime;
    private long mEndTime;
    private long mDuration;

    public BKAudioTrack() {
    }


    //================================
    //  properties
    //--------------------------------

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAlbumTitle(String albumTitle) {
        mAlbumTitle = albumTitle;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public void setAlbumDrawable(Drawable albumDrawable) {
        mAlbumDrawable = albumDrawable;
    }

    public Drawable getAlbumDrawable() {
        return mAlbumDrawable;
    }

    public void setUrl(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }

    public void setBeginTime(long beginTime) {
        mBeginTime = beginTime;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Builds a new BKMediaTime on every call, so changing the returned object never touches this
     * track's own times.
     */
    public BKMediaTime getTime() {
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(mBeginTime);
        time.setEndTime(mEndTime);
        return time;
    }

    /**
     * Computed from the two times rather than stored. For example, begin 1000 and end 4500 give
     * 3500, and an end before the begin gives a negative length.
     */
    public long getDuration() {
        return mEndTime - mBeginTime;
    }

}
