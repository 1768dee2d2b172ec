package net.jalsavo.papyrus.basekit;

/**
 * One motion of a sprite view: its type is "scale", "move", "rotate" or "fade".
 */
public class BKSpriteViewMotion {
	private String mType;

	public BKSpriteViewMotion(String type) {
		mType = type;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getType() {
		return mType;
	}
}
