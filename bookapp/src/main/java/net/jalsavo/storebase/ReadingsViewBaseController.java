/*
 * Runs the readings screen: it loads a tablet or phone layout and shows the readings subcatalog of
 * the MainApp catalog, with cloud sync of the books storage added. Views whose type property is
 * sync are collected as they are created. After every catalog update, their buttons are enabled
 * only while no sync is running. A sync action starts the upload, and the storage's finish and
 * failure callbacks report the outcome and refresh the catalog.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ReadingsViewBaseController extends StoreViewBaseController {
    /**
     * Views created with type sync. The list is cleared on each reload and refilled in
     * storeViewCreateViewForObject.
     */
    protected ArrayList<PapyrusObjectView> mSyncViews;

    public ReadingsViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mSyncViews = new ArrayList<>();
    }

    // Controller Life-cycle

    @Override
    public void reloadCatalogView() {
        // Clears first so views from the previous load are not kept; the new ones are registered
        // as they are created.
        mSyncViews.clear();
        super.reloadCatalogView();
    }

    @Override
    public void updateCatalogView() {
        super.updateCatalogView();
        // Runs after the superclass update so the sync buttons reflect the storage's current
        // syncing state.
        updateSyncViews();
    }

    // Abstracts

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "readingsview_controller_tablet" : "readingsview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "readings";
    }


    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        if (action.equals("sync")) {
            // Without a cloud login, the user is asked to log in and no sync starts.
            if (!getMainCloud().isLoggedIn()) {
                alertToLogin();
            } else {
                getBooksStorage().syncToCloud();
                // Updating right after starting the sync lets updateSyncViews disable the sync
                // buttons once the storage reports syncing.
                updateCatalogView();
                String msg = BKResources.getLocalizedString(R.string.msg_note_001, "독서 노트의 동기화를 시작합니다.");
                showMessage(msg);
            }
        } else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    // Sync views

    protected void updateSyncViews() {
        boolean isSyncing = getBooksStorage().isSyncingCloud();
        for (PapyrusObjectView view : mSyncViews) {
            if (view instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)view;
                button.setEnabled(!isSyncing);
            }
        }
    }

    // Books Storage Delegate

    @Override
    public void myBooksStorageDidFinishSyncToCloud(MyBooksStorage storage) {
        String msg = BKResources.getLocalizedString(R.string.msg_note_002, "독서 노트의 동기화가 완료되었습니다.");
        showMessage(msg);
        // A full reload after success rebuilds the catalog and re-registers its sync views.
        reloadCatalogView();
    }

    @Override
    public void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage storage, int error) {
        String msg = BKResources.getLocalizedString(R.string.msg_note_003, "독서 노트의 동기화에 실패했습니다.");
        alertMessageWithError(msg, error);
        // Failure only updates the view, which re-evaluates the sync buttons from the syncing
        // state.
        updateCatalogView();
    }

    // Store View Delegate

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper) {
        PapyrusObjectView subview = null;
        PapyrusObjectView newView = storeView.createViewForStockObject(object, sbmlView, helper);

        if (newView != null) {
            String type = newView.valueForProperty("type");
            // The constant comes first, so a view with no type property gives false instead of
            // failing.
            if ("sync".equals(type)) {
                mSyncViews.add(newView);
            }

            subview = newView;
        }

        // Null when the stock view could not be created, and such objects are not tracked.
        return subview;
    }

    @Override
    public void release() {

        super.release();
    }
}
