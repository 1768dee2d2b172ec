/*
 * A PapyrusMark of a given type that also carries an identifier string, null until setIdentifier
 * is called.
 */
package net.jalsavo.papyrus;

public class PapyrusSectionMark extends PapyrusMark {
  private String mIdentifier;
  
  public PapyrusSectionMark(String type) {
    super(type);
  }
  
  public void setIdentifier(String identifier) {
    mIdentifier = identifier;
  }
  
  public String getIdentifier() {
    return mIdentifier;
  }
}
