/*
 * Settings screen that shows the "settings" subcatalog of the "MainApp" catalog. Checkbox objects
 * are created as stock views and marked selected when their group and value match the current user
 * settings. When the screen disappears, the "settings" form data is read back. Each known key
 * present in it is written both to the user settings and to the main view controller, so the
 * stored value and the running app stay in step.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SettingsViewBaseController extends StoreViewBaseController {

    public SettingsViewBaseController(final MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "settingsview_controller_tablet" : "settingsview_controller_phone";
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        // Saving happens on every disappearance, after the superclass has handled it.
        saveUserSettings();
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "settings";
    }

    protected void saveUserSettings() {
        final HashMap<String,Object> formData = getCatalogView().getFormDataForIdentifier("settings");
        // With no form data, nothing is saved.
        if (formData == null) return;

        // A key absent from the form leaves its setting unchanged; each key that is present is
        // applied to the user settings first and then to the main view controller.
        if (formData.get("RemoteNotificationEnabled") != null) {
            final boolean value = BKHashMap.getBoolForKey(formData, "RemoteNotificationEnabled");

            getUserSettings().setRemoteNotificationEnabled(value);
            getMainViewController().setRemoteNotificationEnabled(value);
        }

        if (formData.get("MaximumStorageSize") != null) {
            // intValue truncates any fraction, so for example 512.7 is stored as 512.
            final int value = BKHashMap.getNumberForKey(formData, "MaximumStorageSize").intValue();

            getUserSettings().setMaximumStorageSize(value);
            getMainViewController().setMaximumStorageSize(value);
        }

        if (formData.get("ScreenLockerEnabled") != null) {
            final boolean value = BKHashMap.getBoolForKey(formData, "ScreenLockerEnabled");

            getUserSettings().setScreenLockerEnabled(value);
            getMainViewController().setScreenLockerEnabled(value);
        }
    }

    /**
     * Decides a checkbox's initial state. In the boolean groups, "yes" is selected when the
     * setting is true and "no" when it is false, and any other value string is never selected. In
     * the storage group, the value is read as an integer, so "500" is selected when the limit is
     * 500. Unknown groups are never selected.
     */
    protected boolean isSelectedObject(final PapyrusObject object) {
        boolean selected;

        if (object.getGroup().equals("RemoteNotificationEnabled")) {
            final boolean remoteNotificationEnabled = getUserSettings().isRemoteNotificationEnabled();
            if (remoteNotificationEnabled && object.getValue().equals("yes") || !remoteNotificationEnabled && object.getValue().equals("no")) {
                selected = true;
            } else {
                selected = false;
            }
        } else if (object.getGroup().equals("MaximumStorageSize")) {
            final int maximumStorageSize = getUserSettings().getMaximumStorageSize();
            if (BKString.getIntegerValue(object.getValue()) == maximumStorageSize) {
                selected = true;
            } else {
                selected = false;
            }
        } else if (object.getGroup().equals("ScreenLockerEnabled")) {
            final boolean screenLockerEnabled = getUserSettings().isScreenLockerEnabled();
            if (screenLockerEnabled && object.getValue().equals("yes") || !screenLockerEnabled && object.getValue().equals("no")) {
                selected = true;
            } else {
                selected = false;
            }
        } else {
            selected = false;
        }

        return selected;
    }

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(final StoreBaseView storeView, final PapyrusObject object, final PapyrusSbmlView sbmlView, final PapyrusObjectHelper objectHelper) {
        // Only "checkbox" objects get a view from this method; every other type returns null. The
        // cast assumes the stock view for a checkbox is a PapyrusCheckBox.
        PapyrusCheckBox objectView = null;

        if (object.getType().equals("checkbox")) {
            objectView = (PapyrusCheckBox)sbmlView.createViewForStockObject(object, storeView, objectHelper);
            // Selection is only ever switched on here; unmatched checkboxes keep whatever state
            // the stock creation gave them.
            if (isSelectedObject(object)) {
                objectView.setSelected(true);
            }
        }

        return objectView;
    }

    @Override
    public void release() {
        super.release();
    }

}
