/*
 * Carries a search keyword, a date text and a library code as three nullable strings, each set and
 * read through a plain setter and getter with no validation.
 */
package eco.app.libropia.v2.lib.booksearch.model;

public class LibBookSearchKeywordVO {

    private String keyword;
    private String dateText;
    private String libCode;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public String getLibCode() {
        return libCode;
    }

    public void setLibCode(String libCode) {
        this.libCode = libCode;
    }
}
