/*
 * Describes one menu or category entry in a mutable bean: an id, a parent id, a display name, a
 * position and display flags. Flags come in two forms. The primitive booleans open and addCell
 * default to false, while showYn and isDefaultYn are strings that stay null until set.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibMenuVO {
    private String menuId;
    /**
     * As an int this defaults to 0, so an unset index cannot be told apart from a real first
     * position.
     */
    private int index;
    private String showYn;
    private String name;
    private boolean open;
    /**
     * This has the same 0 default as the index, so an unset class reads as class 0.
     */
    private int categoryClass;
    private String sortNo;
    /**
     * The parent link is only a string id. Nothing here checks that it refers to another entry or
     * prevents an entry from naming itself.
     */
    private String parentsId;
    private boolean addCell;
    private String isDefaultYn;
    /**
     * The book count is text, so it must be parsed before any arithmetic. A null value means it
     * was never set.
     */
    private String bookCount;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getShowYn() {
        return showYn;
    }

    public void setShowYn(String showYn) {
        this.showYn = showYn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getCategoryClass() {
        return categoryClass;
    }

    public void setCategoryClass(int categoryClass) {
        this.categoryClass = categoryClass;
    }

    public String getSortNo() {
        return sortNo;
    }

    public void setSortNo(String sortNo) {
        this.sortNo = sortNo;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getParentsId() {
        return parentsId;
    }

    public void setParentsId(String parentsId) {
        this.parentsId = parentsId;
    }

    public boolean isAddCell() {
        return addCell;
    }

    public void setAddCell(boolean addCell) {
        this.addCell = addCell;
    }

    public String getIsDefaultYn() {
        return isDefaultYn;
    }

    public void setIsDefaultYn(String isDefaultYn) {
        this.isDefaultYn = isDefaultYn;
    }

    public String getBookCount() {
        return bookCount;
    }

    public void setBookCount(String bookCount) {
        this.bookCount = bookCount;
    }
}
