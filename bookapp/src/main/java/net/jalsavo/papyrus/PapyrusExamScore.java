/*
 * Mutable record of one exam's result: a span in the content and, once set, whether it was scored,
 * with its point total and score. Callers fill it through setters; until then location and length
 * are 0, scored is false and both totals are 0.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.Range;

public class PapyrusExamScore
{
    private String mIdentifier;
    private long   mLocation;
    private long   mLength;
    private boolean mScored;
    private int    mTotalPoints;
    private int    mTotalScore;
    
    public PapyrusExamScore(String identifier)
    {
        mIdentifier = identifier;
    }
    
    public String getIdentifier()
    {
        return mIdentifier;
    }
    
    public void setLocation(long location)
    {
        mLocation = location;
    }
    
    public long getLocation()
    {
        return mLocation;
    }
    
    public void setLength(long length)
    {
        mLength = length;
    }
    
    public long getLength()
    {
        return mLength;
    }
    
    public void setScored(boolean scored)
    {
        mScored = scored;
    }
    
    public boolean isScored()
    {
        return mScored;
    }
    
    public void setTotalPoints(int totalPoints)
    {
        mTotalPoints = totalPoints; 
    }
    
    public int getTotalPoints()
    {
        return mTotalPoints;
    }
    
    public void setTotalScore(int totalScore)
    {
        mTotalScore = totalScore;
    }
    
    public int getTotalScore()
    {
        return mTotalScore;
    }
    
    public boolean containsLocation(long location)
    {
        // Uses the span as last set, so a record without setLocation and setLength is checked
        // against location 0 and length 0.
        Range range = new Range(mLocation, mLength);
        return range.containsLocation(location);
    }
}
