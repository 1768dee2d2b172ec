/*
 * Configures the book controller for webtoons: layouts by device class, the Webtoon theme and no
 * reload when settings change. Reaching either end of the book toggles the interface, hiding
 * active elements or else showing the toolbar and status bar, then suspends or resumes visible
 * objects.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusWebtoonViewController
    extends PapyrusBookViewController {

    protected String getXmlName() {
        return BaseKit.isTablet() ? "webtoonview_controller_tablet" : "webtoonview_controller_phone";
        }

    protected String getThemeInBookSettings() {
        return "Webtoon";
        }

    protected boolean reloadsWhenChangeSettings() {
        return false;
        }

    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {

        // At the start of the book, an interface already on screen is hidden; otherwise the
        // toolbar and status bar are shown with animation.
        if (hasActiveUserInterfaceElements()) {
            hideAllUserInterfaceElementsAnimated(true);
            }
        else {
            setToolbarVisible(true, true);
            setStatusBarVisible(true, true);
            }

        suspendOrResumeVisibleObjects();

        }

    public void bookViewDidReachEndOfLastPage(BKBookView bookView) {

        if (hasActiveUserInterfaceElements()) {
            hideAllUserInterfaceElementsAnimated(true);
            }
        else {
            setToolbarVisible(true, true);
            setStatusBarVisible(true, true);
            }

        // Runs after the interface change in either branch, the same as at the start of the book.
        suspendOrResumeVisibleObjects();

        }

    }
