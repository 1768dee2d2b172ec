/*
 * Configures the comic reader controller: chooses a tablet or phone layout XML, reports the
 * "Comic" theme for book settings, and stops reloading when settings change.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusComicViewController extends PapyrusBookViewController {

    @Override
    protected String getXmlName() {
        return (BaseKit.isTablet() ? "comicview_controller_tablet" : "comicview_controller_phone");
    }

    @Override
    protected String getThemeInBookSettings() {
        return "Comic";
    }

    @Override
    protected boolean reloadsWhenChangeSettings() {
        return false;
    }
}
