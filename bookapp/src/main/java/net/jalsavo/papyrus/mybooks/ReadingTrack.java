/*
 * Holds the display details of one track in a reading series, the book item behind it, an episode
 * label and a preview flag, each set and read without checks.
 */
package net.jalsavo.papyrus.mybooks;

public class ReadingTrack {
	
	private String mTitle;
	private String mAuthor;
	private MyBooksItem mItem;
	private String mEpisode;
	private boolean mPreview;
	
	/**
	 * Fields start null or false until set.
	 */
	public ReadingTrack() {}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setAuthor(String author) {
		mAuthor = author;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public void setItem(MyBooksItem item) {
		mItem = item;
	}
	
	public MyBooksItem getItem() {
		return mItem;
	}
	
	public void setEpisode(String episode) {
		mEpisode = episode;
	}
	
	public String getEpisode() {
		return mEpisode;
	}
	
	public void setPreview(boolean preview) {
		mPreview = preview;
	}
	
	public boolean isPreview() {
		return mPreview;
	}
}
