/*
 * Holds one reading mark: a span of a book's text given by a start location and a length, with
 * volume, time, preview text, source and a type fixed at construction. Marks can be tested against
 * a range for overlap, compared for equality by span and preview text, and sorted by location,
 * then length.
 */
package net.jalsavo.papyrus;

import java.util.Comparator;
import java.util.Date;

import net.jalsavo.papyrus.basekit.Range;

public class PapyrusMark {
    private long mLocation;
    private long mLength;
    private long mVolume;
    private Date mMarkedTime;
    private String mPreviewText;
    private String mSource;
    private String mType;

    public PapyrusMark(String type) {
        mType = type;
    }

    public void setLocation(long location) {
        mLocation = location;
    }

    public long getLocation() {
        return mLocation;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public long getLength() {
        return mLength;
    }

    public void setVolume(long volume) {
        mVolume = volume;
    }

    public long getVolume() {
        return mVolume;
    }

    public void setMarkedTime(Date markedTime) {
        mMarkedTime = markedTime;
    }

    public Date getMarkedTime() {
        return mMarkedTime;
    }

    public void setPreviewText(String previewText) {
        mPreviewText = previewText;
    }

    public String getPreviewText() {
        return mPreviewText;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    public String getType() {
        return mType;
    }

    public Range getRange() {
        return new Range(mLocation, mLength);
    }

    public boolean intersectsWithRange(Range range) {
        // True when the two spans share a position, with the mark's end exclusive. Example: mark
        // 10+5 against range 12+3 passes the first test since 10 <= 12 < 15; against range 15+2
        // both tests fail. A zero-length mark matches only a non-empty range that contains its
        // location.
        if (mLocation <= range.location && mLocation + mLength > range.location)
            return true;
        if (mLocation >= range.location && mLocation < range.location + range.length)
            return true;
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Type, volume, source and time are ignored, so two marks of different types with the same
        // span and preview text are equal.
        if (o != null && getClass() == o.getClass()) {
            PapyrusMark otherMark = (PapyrusMark) o;
            if (mLocation == otherMark.getLocation() &&
                mLength == otherMark.getLength() &&
                (mPreviewText == null ? otherMark.getPreviewText() == null
                        : mPreviewText.equals(otherMark.getPreviewText())))
                return true;
        }
        return false;
    }

    public static Comparator<PapyrusMark> getComparator() {
        // Orders by location, then by length; preview text is not compared, so marks that rank as
        // equal here can still be unequal under equals.
        Comparator<PapyrusMark> comparator = new Comparator<PapyrusMark>() {
            @Override
            public int compare(PapyrusMark mark1, PapyrusMark mark2) {
                final int LESS_THAN = -1;
                final int GREATER_THAN = 1;
                final int EQUAL = 0;
                long location1 = mark1.getLocation();
                long location2 = mark2.getLocation();
                if (location1 < location2)
                    return LESS_THAN;
                if (location1 > location2)
                    return GREATER_THAN;
                long length1 = mark1.getLength();
                long length2 = mark2.getLength();
                if (length1 < length2)
                    return LESS_THAN;
                if (length1 > length2)
                    return GREATER_THAN;
                return EQUAL;
            }
        };
        return comparator;
    }
}
