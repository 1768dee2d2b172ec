/*
 * Holds one timed span of a named media file, with an identifier and the begin and end times used
 * to match playback position to text.
 */
package net.jalsavo.papyrus;

/**
 * 미디어-텍스트 싱크 블럭
 */
public class PapyrusMediaSyncBlock {

    private String mIdentifier;

    private String mMediaName;

    private long mBeginTime;

    private long mEndTime;

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setMediaName(String mediaName) {
        mMediaName = mediaName;
    }

    public String getMediaName() {
        return mMediaName;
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

    public boolean containsTime(long elapsedTime) {
        // The range is half-open. With begin 1000 and end 2000, 1000 through 1999 match but 2000
        // does not, so two blocks sharing a boundary time never both match it.
        return (mBeginTime<=elapsedTime && elapsedTime<mEndTime);
    }

}
