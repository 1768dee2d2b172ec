/*
 * Sub-view controller base that carries a PapyrusSbmlView field for subclasses; release only
 * defers to the superclass.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusSbmlView;

public class SbmlPageViewBaseController extends SubViewController {

    protected PapyrusSbmlView mSbmlView;

    public SbmlPageViewBaseController(final MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void release() {
        super.release();
    }

}
