/*
 * Holds one library notice as six strings: a title and body, an image address, start and end
 * dates, and a display-order value. Only content and title can be read back through this class;
 * the other four have setters only.
 */
package eco.app.libropia.v2.lib.model;

public class LibNoticeVO {

    private String content;
    private String title;
    private String endDate;
    private String imageUrl;
    private String startDate;
    private String viewSort;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setViewSort(String viewSort) {
        this.viewSort = viewSort;
    }
}
