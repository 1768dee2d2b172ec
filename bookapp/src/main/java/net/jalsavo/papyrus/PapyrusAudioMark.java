/*
 * Mark record for audio positions that adds title, episode, note text, playback time and duration
 * to the base mark. Its comparator orders marks by location, then length, then time.
 */
package net.jalsavo.papyrus;

import java.util.Comparator;

public class PapyrusAudioMark extends PapyrusMark {

	private String mTitle;
	private String mEpisode;
	private String mNoteText;
	private long mTime;
	private long mDuration;


	public PapyrusAudioMark() {
		// The no-argument form tags the mark with the type string "audio" from getMarkType.
		super(PapyrusAudioMark.getMarkType());
	}

	public PapyrusAudioMark(String type) {
		super(type);
	}


	public static String getMarkType() {
		return "audio";
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setEpisode(String episode) {
		mEpisode = episode;
	}

	public String getEpisode() {
		return mEpisode;
	}

	public void setNoteText(String noteText) {
		mNoteText = noteText;
	}

	public String getNoteText() {
		return mNoteText;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public long getTime() {
		return mTime;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public long getDuration() {
		return mDuration;
	}

	public static Comparator<PapyrusMark> getComparator() {
		Comparator<PapyrusMark> comparator = new Comparator<PapyrusMark>() {
			@Override
			public int compare(PapyrusMark m1, PapyrusMark m2) {
				// Both arguments are cast to PapyrusAudioMark, so sorting a list that mixes in
				// other mark types throws ClassCastException.
				PapyrusAudioMark a1 = (PapyrusAudioMark)m1;
				PapyrusAudioMark a2 = (PapyrusAudioMark)m2;

				long a1_location = a1.getLocation();
				long a2_location = a2.getLocation();

				if(a1_location < a2_location) return -1;
				else if(a1_location > a2_location) return 1;
				else {
					long a1_length = a1.getLength();
					long a2_length = a2.getLength();

					if(a1_length < a2_length) return -1;
					else if(a1_length > a2_length) return 1;
					else {
						// Reached only when location and length tie; for example, two marks at
						// location 100 with length 0 and times 5000 and 12000 sort as 5000 first,
						// and 0 is returned only when all three fields match.
						long a1_time = a1.getTime();
						long a2_time = a2.getTime();

						if(a1_time < a2_time) return -1;
						else if(a1_time > a2_time) return 1;
						else return 0;
					}
				}
			}
		};
		return comparator;
	}
}
