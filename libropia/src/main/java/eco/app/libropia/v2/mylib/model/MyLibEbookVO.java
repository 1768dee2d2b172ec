/*
 * Carries one lent electronic item's record: catalogue data, lending period, download and return
 * links, DRM fields, local download state and an optional list of audio entries. All state sits in
 * plain fields behind getters and setters, with no checks or conversions. Dates and times are
 * strings in whatever format the code that fills them uses. The downloaded flag and the downloaded
 * file name are separate fields, so a caller that changes one must update the other itself to keep
 * them consistent.
 */
package eco.app.libropia.v2.mylib.model;

import java.util.ArrayList;

public class MyLibEbookVO {
    private String downloadLink;    // 전자도서 다운로드 url
    private String returnLink;      // 전자도서 반납 url
    /**
     * The id and sqlId fields are separate strings, and nothing in this class ties one to the
     * other.
     */
    private String id;
    private String sqlId;
    private String libCode;
    private String comcode;
    /**
     * The expiry date, lending date and use start and end times are all raw strings. Deciding
     * whether a loan has expired therefore needs parsing outside this class, and comparing them as
     * text only works if every value shares one fixed-width format.
     */
    private String expireDate;
    private String isbn;
    private String publisher;
    private String thumbnail;
    private String title;
    private String author;
    private String lendingDate;
    /**
     * The DRM key, URL info and both license fields are stored exactly as given; this class never
     * reads or combines them.
     */
    private String drmKey;
    private String drmUrlInfo;
    private String libName;
    private String ebookLibName;
    private String useStartTime;
    private String useEndTime;
    /**
     * As a primitive boolean this defaults to false, so a new instance reads as not downloaded
     * until setDownloaded(true) is called.
     */
    private boolean downloaded;
    private String downloadedFileName;
    private String firstLicense;
    private String drmLicense;
    private String fileType;
    private String nuriScheme;
    private String lentKey;

    /**
     * The list is null until setAudioPlayList is called, so callers must check for null before
     * iterating or reading its size.
     */
    private ArrayList<MyLibAudioBookVO> audioPlayList;

    public String getSqlId() {
        return sqlId;
    }

    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getLendingDate() {
        return lendingDate;
    }

    public void setLendingDate(String lendingDate) {
        this.lendingDate = lendingDate;
    }

    public String getLentKey() {
        return lentKey;
    }

    public void setLentKey(String lentKey) {
        this.lentKey = lentKey;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getLibCode() {
        return libCode;
    }

    public void setLibCode(String libCode) {
        this.libCode = libCode;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getReturnLink() {
        return returnLink;
    }

    public void setReturnLink(String returnLink) {
        this.returnLink = returnLink;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDrmKey() {
        return drmKey;
    }

    public void setDrmKey(String drmKey) {
        this.drmKey = drmKey;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getComcode() {
        return comcode;
    }

    public void setComcode(String comcode) {
        this.comcode = comcode;
    }

    public String getLibName() {
        return libName;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public String getEbookLibName() {
        return ebookLibName;
    }

    public void setEbookLibName(String ebookLibName) {
        this.ebookLibName = ebookLibName;
    }

    public String getDrmUrlInfo() { return drmUrlInfo; }
    public void setDrmUrlInfo(String drmUrlInfo) { this.drmUrlInfo = drmUrlInfo; }

    public String getUseStartTime() {
        return useStartTime;
    }

    public void setUseStartTime(String useStartTime) {
        this.useStartTime = useStartTime;
    }

    public String getUseEndTime() {
        return useEndTime;
    }

    public void setUseEndTime(String useEndTime) {
        this.useEndTime = useEndTime;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public String getDownloadedFileName() {
        return downloadedFileName;
    }

    public void setDownloadedFileName(String downloadedFileName) {
        this.downloadedFileName = downloadedFileName;
    }

    /**
     * This setter leaves downloadedFileName untouched. Clearing the flag keeps the old file name,
     * and the name must be cleared separately if it should go too.
     */
    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getFirstLicense() {
        return firstLicense;
    }

    public void setFirstLicense(String firstLicense) {
        this.firstLicense = firstLicense;
    }


    public String getDrmLicense() {
        return drmLicense;
    }

    public void setDrmLicense(String drmLicense) {
        this.drmLicense = drmLicense;
    }

    /**
     * Returns the stored list object itself, so any change a caller makes to it is visible through
     * this object and through every other holder of that reference.
     */
    public ArrayList<MyLibAudioBookVO> getAudioPlayList() {
        return audioPlayList;
    }

    /**
     * Stores the given reference without copying it. Later changes to the caller's list show up
     * here, and passing null clears the list.
     */
    public void setAudioPlayList(ArrayList<MyLibAudioBookVO> audioPlayList) {
        this.audioPlayList = audioPlayList;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    /**
     * This scheme string is returned as stored, with no check that it is present or well formed.
     */
    public String getNuriScheme() {
        return nuriScheme;
    }

    public void setNuriScheme(String nuriScheme) {
        this.nuriScheme = nuriScheme;
    }

}
