/*
 * Top-level e-book entry data: three URLs and a map from string keys to EbookLibInfoVO. Getters
 * return exactly what was set, null if never set, and setLibmap keeps the caller's map object
 * rather than a copy.
 */
package eco.app.libropia.v2.ebook.model;

import java.util.HashMap;

public class EbookMainVO {
	private String urlMyLib;
	private String urlTotalSearch;	// Total ebook list url
	private String urlMyLibTotalSearch;
	private HashMap<String, EbookLibInfoVO> libmap;

	public String getUrlMyLib() {
		return urlMyLib;
	}

	public void setUrlMyLib( String urlMyLib ) {
		this.urlMyLib = urlMyLib;
	}

	public String getUrlTotalSearch() {
		return urlTotalSearch;
	}

	public void setUrlTotalSearch( String urlTotalSearch ) {
		this.urlTotalSearch = urlTotalSearch;
	}

	public String getUrlMyLibTotalSearch() {
		return urlMyLibTotalSearch;
	}

	public void setUrlMyLibTotalSearch( String urlMyLibTotalSearch ) {
		this.urlMyLibTotalSearch = urlMyLibTotalSearch;
	}

	public HashMap<String, EbookLibInfoVO> getLibmap() {
		return libmap;
	}

	public void setLibmap( HashMap<String, EbookLibInfoVO> libmap ) {
		this.libmap = libmap;
	}

}
