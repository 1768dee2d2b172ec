/*
 * Wraps a parsed section as a table-of-contents entry. The "toc" property supplies both the
 * identifier and the value, with an empty string treated as null. The section offset gives the
 * entry's location, and a "display" of "none" hides it.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.Section;

public class PapyrusTocSection {
	
	private Section mSection;
	
	public PapyrusTocSection(Section section) {
		mSection = section;
	}
	
	public String getIdentifier() {
		String identifier = mSection.getProperty("toc");
		if (identifier == null || identifier.length() <= 0) {
			identifier = null;
		}
		return identifier;
	}
	
	public String getValue() {
		String value = mSection.getProperty("toc");
		if (value == null || value.length() <= 0) {
			value = null;
		}
		return value;
	}
	
	public long getLocation() {
		return mSection.getOffset();
	}
	
	public boolean isHidden() {
		String display = mSection.getProperty("display");
		return display != null && display.equals("none") ? true : false;
	}
	
}
