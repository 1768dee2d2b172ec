package kr.co.obrinex.common.sliding_down;

/**
 * One row of a QuickAction list.
 */
public class ActionItem {

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
