/*
 * Wraps a Section as an episode, reading its identifier and title from properties and its span
 * from the section's offset and volume.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusEpisodeSection
{
    private Section mImpl;
    
    private String  mIdentifier;
    private long    mLocation;
    private long    mLength;
    private String  mTitle;
    
    public PapyrusEpisodeSection(Section impl)
    {
        mImpl = impl;
    } 
    
    public Section getImpl()
    {
        return mImpl;
    }
    
    public String getIdentifier()
    {
        String value = mImpl.getProperty("episode");
        // A missing property and an empty one both give null.
        return (value != null && value.length() > 0) ? value : null;
    }
    
    public String getTitle()
    {
        String value = mImpl.getProperty("episode-title");
        return (value != null && value.length() > 0) ? value : null;
    }
    
    public long getLocation()
    {
        return mImpl.getOffset();
    }
    
    public long getLength()
    {
        // One less than the volume; containsLocation uses this same span.
        return mImpl.getVolume() - 1;
    }
    
    public boolean containsLocation(long location)
    {
        // Checks location against the span built from getLocation and getLength.
        Range range = new Range(getLocation(), getLength());
        return range.containsLocation(location);
    }
}
