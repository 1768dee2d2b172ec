/*
 * Base view for videos from an external service, identified by "video-id". loadVideoWithParams
 * reads the id and begin/end times from action params and hands them to setVideoID. Linked labels
 * typed "title" or "author" are collected alongside the parent's controls and filled by
 * updateInfoLabels.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusVendorVideoView extends PapyrusVideoObjectView {
	
	ArrayList<PapyrusLabel> mTitleLabels;
	ArrayList<PapyrusLabel> mAuthorLabels;
	
	public PapyrusVendorVideoView(Context context, Rect bounds) {
		super(context, bounds);
	}
	
	protected void initAttributes() {
		super.initAttributes();
		mTitleLabels = new ArrayList<PapyrusLabel>();
		mAuthorLabels = new ArrayList<PapyrusLabel>();
	}
	
	public void setVideoID(String videoID, BKMediaTime time) {
		
	}
	
	public String getVideoID() {
		return null;
	}
	
	@Override
	public boolean isEqualToObject(PapyrusObject object) {
		// Two objects count as equal when their "video-id" values match, regardless of other
		// properties.
		return this.getObject().isEqualToObject(object, "video-id");
	}
	
	protected void loadVideoWithParams(PapyrusActionParams params) {
		String videoID = params.valueForProperty("video-id", null);
		// Params without a video id are ignored, and the current video is left untouched.
		if (videoID != null) {
			BKMediaTime time = new BKMediaTime();
			time.setBeginTime(params.timeIntervalForProperty("begin-time"));
			time.setEndTime(params.timeIntervalForProperty("end-time"));
			this.setVideoID(videoID, time);
		}
	}
	
	@Override
	protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
		for (PapyrusObjectView objectView : objectViews) {
			if (objectView instanceof PapyrusLabel) {
				PapyrusLabel label = (PapyrusLabel)objectView;
				String type = label.valueForProperty("type");
				if (type.equals("title")) {
					mTitleLabels.add(label);
				}
				else if (type.equals("author")) {
					mAuthorLabels.add(label);
				}
			}
		}
		// The parent still receives every view, so it can link its own control types from the same
		// list.
		super.configureControlsForObjectViews(objectViews);
	}
	
	@Override
	protected void resetControls() {
		super.resetControls();
		// The parent's links are cleared first, then this class's title and author lists.
		mTitleLabels.clear();
		mAuthorLabels.clear();
	}
	
	/*
	 * 동영상 제목, 저자 정보로 라벨 텍스트 채움
	 */
	protected void updateInfoLabels() {
		String title = this.getTitleForVideo();
		// A null or empty title leaves the labels' text unchanged, and the same holds for the
		// author. Destroyed labels are skipped.
		if (title != null && title.length() > 0) {
			for (PapyrusLabel titleLabel : mTitleLabels) {
				if (titleLabel.destroyed() == false) {
					titleLabel.setText(title);
				}
			}
		}
		String author = this.getAuthorForVideo();
		if (author != null && author.length() > 0) {
			for (PapyrusLabel authorLabel : mAuthorLabels) {
				if (authorLabel.destroyed() == false) {
					authorLabel.setText(author);
				}
			}
		}
	}
	
	protected String getTitleForVideo() {
		return null;
	}
	
	protected String getAuthorForVideo() {
		return null;
	}
	
	@Override
	public void release() {
		super.release();
	}

}
