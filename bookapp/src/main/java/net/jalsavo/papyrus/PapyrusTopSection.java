/*
 * Exposes a parsed top section's properties. Plain properties come back as raw strings; parameter
 * properties come back as a map parsed from the string, or an empty map when the property is
 * absent.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusTopSection {
	
	private Section mSection;
	
	public PapyrusTopSection(Section section) {
		mSection = section;
	}
	
	public String valueForProperty(String property) {
		return mSection.getProperty(property);
	}
	
	public HashMap<String,Object> paramsForProperty(String property) {
		String definitionValue = mSection.getProperty(property);
		return definitionValue != null ? BKString.toParams(definitionValue) : new HashMap<String,Object>();
	}
	
}
