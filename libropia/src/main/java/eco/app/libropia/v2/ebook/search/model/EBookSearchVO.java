package eco.app.libropia.v2.ebook.search.model;

import java.util.ArrayList;

import eco.app.libropia.v2.ebook.model.EbookInfoVO;

/**
 * Holds one e-book search result: the title-level fields, an open flag, and libInfo, the list of
 * per-library EbookInfoVO entries for that title.
 */
public class EBookSearchVO {

    private String author;
    /**
     * Per-library entries for this title; the field is null until setLibInfo is called, so callers
     * must check it before iterating.
     */
    private ArrayList<EbookInfoVO> libInfo;
    private String thumbnail;
    private String title;
    /**
     * The only non-String field besides libInfo; it is false until setOpen changes it.
     */
    private boolean open;
    /**
     * These title-level fields also exist on each EbookInfoVO; both levels are set separately, and
     * nothing here keeps them in step.
     */
    private String comcode;
    private String fileType;
    private String id;
    private String lentCount;
    private String lendingFlag;
    private String publisher;
    private String reserveCount;
    private String reserveFlag;
    private String volumnCount;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public ArrayList<EbookInfoVO> getLibInfo() {
        return libInfo;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getLibInfo.
     */
    public void setLibInfo(ArrayList<EbookInfoVO> libInfo) {
        this.libInfo = libInfo;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setComcode(String comcode) {
        this.comcode = comcode;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLentCount(String lentCount) {
        this.lentCount = lentCount;
    }

    public void setLendingFlag(String lendingFlag) {
        this.lendingFlag = lendingFlag;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setReserveCount(String reserveCount) {
        this.reserveCount = reserveCount;
    }

    public void setReserveFlag(String reserveFlag) {
        this.reserveFlag = reserveFlag;
    }

    public void setVolumnCount(String volumnCount) {
        this.volumnCount = volumnCount;
    }
}
