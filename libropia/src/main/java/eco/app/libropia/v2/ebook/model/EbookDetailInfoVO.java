/*
 * Holds the detail of one e-book: bibliographic fields, lending and reservation data, social
 * counts and a star rating, links for actions, and a list of EbookTimeLoanVO loan options. It has
 * only getters and setters, with no validation or conversion, so each value comes back exactly as
 * it was set. Fields never set read as null, except starPoint, which reads as 0.0. Counts, flags
 * and dates are kept as strings, so any caller needing numbers or booleans must parse them itself.
 */
package eco.app.libropia.v2.ebook.model;

import java.util.ArrayList;

public class EbookDetailInfoVO
{
	/**
	 * These nine fields are set to null explicitly; the later fields reach the same null through
	 * Java's defaults.
	 */
	private String id = null;
	private String libCode = null;
	private String author = null;
	private String title = null;
	private String thumnail = null;
	/**
	 * Held as text; nothing here checks that it is numeric.
	 */
	private String lentCount = null;
	private String comcode = null;
	private String reserveCount = null;
	private String platformType = null;

	private String publisher;		//5. 출판사
	private String fileType;		//6. 파일형식
	private String volumnCount;		//7. 책 권수
	private String authorInfo;		//8. 저자 정보
	/**
	 * A string flag, so callers compare its text rather than testing a boolean.
	 */
	private String lendingFlag;		//9. 대출가능여부
	private String ebookLibName;	//10. 소속도서관명

	private String favoriteCount;	//소셜 : 11. 즐겨찾기 카운트
	private String reviewCount;		//소셜 : 12. 리뷰 카운트
	private String commentCount;	//소셜 : 13. 댓글 카운트
	/**
	 * The only numeric field; a rating that was never set reads as 0.0 and cannot be told apart
	 * from a real zero.
	 */
	private float starPoint;
	private String lentLink;		//대출 link
	private String regMemberLink;		//회원 가입 link
	/**
	 * The only link field without a note; like the others it is stored and returned unchanged.
	 */
	private String lentListLink;
	private String summary;			// 책 요약정보
	private String downloadLink;		// 책 다운로드 링크
	private String isbn;				// 책 isbn
	private String publishDate;			// 책 출판일
	/**
	 * Like lendingFlag, kept as text to be compared by callers.
	 */
	private String reserveFlag;			// 예약여부 플래그
	private String bookIndex;			// 목차
	/**
	 * Stays null until setTimeList is called, so readers must allow for a missing list.
	 */
	private ArrayList<EbookTimeLoanVO> timeList;

	/**
	 * get set
	 */

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getLentLink() {
		return lentLink;
	}

	public void setLentLink(String lentLink) {
		this.lentLink = lentLink;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getReserveFlag() {
		return reserveFlag;
	}

	public void setReserveFlag(String reserveFlag) {
		this.reserveFlag = reserveFlag;
	}

	public String getBookIndex() {
		return bookIndex;
	}

	public void setBookIndex(String bookIndex) {
		this.bookIndex = bookIndex;
	}

	public String getRegMemberLink() {
		return regMemberLink;
	}

	public void setRegMemberLink(String regMemberLink) {
		this.regMemberLink = regMemberLink;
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

	public String getVolumnCount() {
		return volumnCount;
	}

	public void setVolumnCount(String volumnCount) {
		this.volumnCount = volumnCount;
	}

	public String getAuthorInfo() {
		return authorInfo;
	}

	public void setAuthorInfo(String authorInfo) {
		this.authorInfo = authorInfo;
	}

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getLibCode()
	{
		return libCode;
	}

	public void setLibCode( String libCode )
	{
		this.libCode = libCode;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor( String author )
	{
		this.author = author;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getThumnail()
	{
		return thumnail;
	}

	public void setThumnail( String thumnail )
	{
		this.thumnail = thumnail;
	}

	public String getLentCount()
	{
		return lentCount;
	}

	public void setLentCount( String lentCount )
	{
		this.lentCount = lentCount;
	}

	public String getComcode()
	{
		return comcode;
	}

	public void setComcode( String comcode )
	{
		this.comcode = comcode;
	}

	public String getReserveCount()
	{
		return reserveCount;
	}

	public void setReserveCount( String reserveCount )
	{
		this.reserveCount = reserveCount;
	}

	public String getPlatformType()
	{
		return platformType;
	}

	public void setPlatformType( String platformType )
	{
		this.platformType = platformType;
	}

	public String getLendingFlag()
	{
		return lendingFlag;
	}

	public void setLendingFlag( String lendingFlag )
	{
		this.lendingFlag = lendingFlag;
	}

	public String getEbookLibName()
	{
		return ebookLibName;
	}

	public void setEbookLibName( String ebookLibName )
	{
		this.ebookLibName = ebookLibName;
	}

	public String getFavoriteCount()
	{
		return favoriteCount;
	}

	public void setFavoriteCount( String favoriteCount )
	{
		this.favoriteCount = favoriteCount;
	}

	public String getReviewCount()
	{
		return reviewCount;
	}

	public void setReviewCount( String reviewCount )
	{
		this.reviewCount = reviewCount;
	}

	public String getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount( String commentCount )
	{
		this.commentCount = commentCount;
	}

	public String getLentListLink()
	{
		return lentListLink;
	}

	public void setLentListLink( String lentListLink )
	{
		this.lentListLink = lentListLink;
	}

	/**
	 * Returns the primitive value, 0.0 when unset, never null.
	 */
	public float getStarPoint()
	{
		return starPoint;
	}

	public void setStarPoint( float starPoint )
	{
		this.starPoint = starPoint;
	}

	/**
	 * Returns the stored reference itself, which may be null.
	 */
	public ArrayList<EbookTimeLoanVO> getTimeList()
	{
		return timeList;
	}

	public void setTimeList( ArrayList<EbookTimeLoanVO> timeList )
	{
		// Keeps the caller's list object, so later changes made to that list show through
		// getTimeList.
		this.timeList = timeList;
	}

}
