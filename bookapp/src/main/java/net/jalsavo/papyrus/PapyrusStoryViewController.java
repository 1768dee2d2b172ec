/*
 * Story-screen controller built on the book view controller. It picks a tablet or phone layout,
 * opens every book at page 0 with history added, and hides the thumbnails' scroll indicator. The
 * toolbar setting also drives thumbnails, settings and status bar visibility.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusStoryViewController extends PapyrusBookViewController implements PapyrusThumbnailsView.Delegate {

    @Override
    protected String getXmlName() {
        if (BaseKit.isTablet()) {
            return "storyview_controller_tablet";
        } else {
            return "storyview_controller_phone";
        }
    }

    /* Initializers */

    @Override
    public void initWithBook(PapyrusBook book, String episodeName, long page, boolean addsHistory) {
        // The page and addsHistory arguments are ignored here and in setBook: page 0 and true are
        // always passed on.
        super.initWithBook(book, episodeName, 0, true);
    }

    /* Override Methods */

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    protected void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);

        mThumbnailsView.setShowsScrollIndicator(false);
    }

    /* Override Methods */

    @Override
    public void setBook(PapyrusBook book, String episodeName, long page, boolean addsHistory) {
        super.setBook(book, episodeName, 0, true);
    }

    @Override
    public void setToolbarVisible(boolean toolbarVisible, boolean animated) {
        super.setToolbarVisible(toolbarVisible, animated);

        setThumbnailsViewVisible(toolbarVisible, animated);
        setSettingsViewVisible(toolbarVisible, animated);
        setStatusBarVisible(toolbarVisible, animated);

        // Requests a new layout so the visibility changes take effect.
        getView().requestLayout();

    }

    @Override
    public void setSettingsViewVisible(boolean settingsViewVisible, boolean animated) {
        // Only suspends or resumes visible objects and shows no settings view, in line with
        // isSettingsViewVisible returning false.
        suspendOrResumeVisibleObjects();
    }


    @Override
    public boolean isSettingsViewVisible() {
        return false;
    }
}
