/*
 * Pairs a library's code and name with its coordinates and a set of service flags, all stored as
 * Strings behind plain getters and setters. Nothing is validated or derived here. Unset fields
 * read as null, and the coordinates stay text until a caller parses them into numbers.
 */
package eco.app.libropia.v2.lib.model;

public class LibLatLngVO {

	private String libraryCode;
	/**
	 * The latitude and longitude are separate strings. Nothing checks that both are set together
	 * or that they hold numbers.
	 */
	private String libraryLatitude;
	private String libraryLongitude;
	private String libraryName;	
	
	/**
	 * The Yn flags are text rather than booleans, with no value set enforced. Callers compare
	 * strings and must allow for null.
	 */
	private String isSearchYn;
	private String isEbookServiceYn;
	private String isUnitedYn;
	private String isJoinYn;
	private String isSeatServiceYn;
	
	public String getIsSeatServiceYn() {
		return isSeatServiceYn;
	}
	public void setIsSeatServiceYn(String isSeatServiceYn) {
		this.isSeatServiceYn = isSeatServiceYn;
	}
	public String getIsJoinYn() {
		return isJoinYn;
	}
	public void setIsJoinYn(String isJoinYn) {
		this.isJoinYn = isJoinYn;
	}
	public String getLibraryLongitude() {
		return libraryLongitude;
	}
	public void setLibraryLongitude(String libraryLongitude) {
		this.libraryLongitude = libraryLongitude;
	}
	public String getIsUnitedYn() {
		return isUnitedYn;
	}
	public void setIsUnitedYn(String isUnitedYn) {
		this.isUnitedYn = isUnitedYn;
	}
	public String getLibraryName() {
		return libraryName;
	}
	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}
	public String getLibraryLatitude() {
		return libraryLatitude;
	}
	public void setLibraryLatitude(String libraryLatitude) {
		this.libraryLatitude = libraryLatitude;
	}
	public String getLibraryCode() {
		return libraryCode;
	}
	public void setLibraryCode(String libraryCode) {
		this.libraryCode = libraryCode;
	}
	public String getIsSearchYn() {
		return isSearchYn;
	}
	public void setIsSearchYn(String isSearchYn) {
		this.isSearchYn = isSearchYn;
	}
	public String getIsEbookServiceYn() {
		return isEbookServiceYn;
	}
	public void setIsEbookServiceYn(String isEbookServiceYn) {
		this.isEbookServiceYn = isEbookServiceYn;
	}

	
}
