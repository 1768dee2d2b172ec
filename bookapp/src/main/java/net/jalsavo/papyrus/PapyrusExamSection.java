/*
 * Reads an exam's settings from a Section's properties, converting the limit time and total points
 * and deriving its span from the section's offset and volume.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusExamSection
{
    private Section mSection;
    
    public PapyrusExamSection(Section section)
    {
        mSection = section;
    }
    
    public String getIdentifier()
    {
        // Returned as stored, so unlike the episode wrapper an empty value is not mapped to null.
        return mSection.getProperty("exam");
    }
    
    public String getTitle()
    {
        return mSection.getProperty("title");
    }
    
    public long getLocation()
    {
        return mSection.getOffset();
    }
    
    public long getLength()
    {
        // One less than the volume, matching the episode span.
        return mSection.getVolume() - 1;
    }
    
    public String getAudio()
    {
        return mSection.getProperty("audio");
    }
    
    public long getLimitTime()
    {
        String value = mSection.getProperty("limit-time");
        // An absent limit-time gives 0; present text is converted by BKString.toTimeInterval.
        return value != null ? BKString.toTimeInterval(value) : 0;
    }
    
    public String getScoreTitle()
    {
        return mSection.getProperty("score-title");
    }
    
    public String getScoreSbml()
    {
        return mSection.getProperty("score-sbml");
    }
    
    public int getTotalPoints()
    {
        String value = mSection.getProperty("total-points");
        // An absent total-points gives 0.
        return value != null ? BKString.getIntegerValue(value) : 0;
    }
    
    public String alertMessage()
    {
        return mSection.getProperty("alert-message");
    }
    
    public boolean containsLocation(long location)
    {
        Range range = new Range(getLocation(), getLength());
        return range.containsLocation(location);
    }
}
