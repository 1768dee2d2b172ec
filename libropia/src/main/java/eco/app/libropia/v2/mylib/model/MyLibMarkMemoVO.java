/*
 * Holds one bookmark, highlight or memo entry in a mutable bean with plain getters and setters.
 * The entry includes its key, start and end positions, memo text, creation date, chapter and
 * location ids, the selected text and type and visibility flags. None of the values are converted
 * or checked, so each getter returns what was last set, or null.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibMarkMemoVO {
    private String bookmarkKey;
    /**
     * Both positions are strings. Nothing checks that the start precedes the end or that either is
     * numeric, so a caller comparing them must parse them first, because as text "9" ranks above
     * "10".
     */
    private String markStartPos;
    private String markEndPos;
    private String memoContent;
    /**
     * The creation date is kept as text in the format the source supplied, so sorting entries by
     * it depends on that format being fixed-width.
     */
    private String bookMarkCreateDate;
    private String chapterInfo;
    private String contentType;
    /**
     * The highlight id and spin id are independent strings, and setting one never fills or clears
     * the other.
     */
    private String highlightId;
    private String spinId;
    private String selectedText;
    /**
     * The system type and content type are free-form text; no set of allowed values is enforced
     * here.
     */
    private String systemType;
    /**
     * This flag is held as text and is null until set, so readers must treat null as its own case,
     * apart from any flag value.
     */
    private String isOpenYn;

    public String getBookmarkKey() {
        return bookmarkKey;
    }

    public void setBookmarkKey(String bookmarkKey) {
        this.bookmarkKey = bookmarkKey;
    }

    public String getMarkStartPos() {
        return markStartPos;
    }

    public void setMarkStartPos(String markStartPos) {
        this.markStartPos = markStartPos;
    }

    public String getMarkEndPos() {
        return markEndPos;
    }

    public void setMarkEndPos(String markEndPos) {
        this.markEndPos = markEndPos;
    }

    public String getMemoContent() {
        return memoContent;
    }

    public void setMemoContent(String memoContent) {
        this.memoContent = memoContent;
    }

    public String getBookMarkCreateDate() {
        return bookMarkCreateDate;
    }

    public void setBookMarkCreateDate(String bookMarkCreateDate) {
        this.bookMarkCreateDate = bookMarkCreateDate;
    }

    public String getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(String chapterInfo) {
        this.chapterInfo = chapterInfo;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getHighlightId() {
        return highlightId;
    }

    public void setHighlightId(String highlightId) {
        this.highlightId = highlightId;
    }

    public String getSpinId() {
        return spinId;
    }

    public void setSpinId(String spinId) {
        this.spinId = spinId;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public String getIsOpenYn() {
        return isOpenYn;
    }

    public void setIsOpenYn(String isOpenYn) {
        this.isOpenYn = isOpenYn;
    }
}
