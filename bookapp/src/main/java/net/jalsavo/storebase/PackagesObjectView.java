/*
 * Shows the packages held in a PackageStorage as showcase display units, filtered by the view's
 * category if it has one, else by its "channel" property, else showing all packages. Each index
 * maps to a package; packages whose type is "channel" become channel units and the rest become app
 * units, both cached under a "PACKAGES:"-prefixed key. Template variables and environment add a
 * package count for channels, a pinning flag, and whether the unit's resource loader has its own
 * widget file. The remove, pin and unpin actions change storage; a prompted removal is finished or
 * cancelled in didClickButtonAtIndex, with mIndexesToPrompt carrying the selection between the two
 * calls.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PackagesObjectView extends ShowcaseObjectView {
    /**
     * Channel identifier read from the object's "channel" property; null means no channel filter,
     * and it only filters when the view has no category.
     */
    private String mChannel;

    /**
     * Assigned in setOwner when a non-null owner is attached; every storage lookup below
     * dereferences it, so an owner must be set before the view is asked for data.
     */
    protected PackageStorage mPackageStorage;

    public PackagesObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        // Read after super.setObject so the lookup sees the new object; it stays null when the
        // property is absent.
        mChannel = valueForProperty("channel", null);
    }

    //#pragma mark - Owner

    @Override
    public void setOwner(View owner) {
        super.setOwner(owner);
        // A null owner keeps the storage taken from the previous owner instead of clearing it.
        mPackageStorage = owner != null ? getPackageStorage() : mPackageStorage;
    }

    //#pragma mark - Show Package

    @Override
    public int getNumberOfDisplayUnits() {
        // One display unit per package under the current category, channel or all-packages filter.
        return getNumberOfPackages();
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        PapyrusPackage pkg = getPackageAtIndex(index);
        // A package whose type is "channel" stands for a whole channel and gets channel-shaped
        // data; any other type, including null, is built as a single app unit.
        if (pkg.getType() != null && pkg.getType().equals("channel")) {
            return getDisplayUnitForChannel(pkg);
        }
        return getDisplayUnitForPackage(pkg);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // The range becomes an index set, and units are appended in index order using the same
        // channel-or-app split as getDisplayUnitAtIndex.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                PapyrusPackage pkg = getPackageAtIndex(index);
                if (pkg.getType() != null && pkg.getType().equals("channel")) {
                    displayUnits.add(getDisplayUnitForChannel(pkg));
                } else {
                    displayUnits.add(getDisplayUnitForPackage(pkg));
                }
            }
        });
        return displayUnits;
    }

    @Override
    public Class getClassForCellAtIndex(int index) {
        // Every index uses the same cell class.
        return PackagesViewCell.class;
    }

    //#pragma mark - Environment

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null) variables = null;
        return variables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null) {
            variables = new HashMap<>();
        }

        // Only channel units carry a "channel" key, so app units get no PACKAGE_COUNT; a count
        // equal to BaseKit.NotFound also adds nothing.
        String channel = BKHashMap.getStringForKey(displayUnit.getDataDict(), "channel");
        if (channel != null) {
            int numberOfPackages = mPackageStorage.getNumberOfPackagesForChannel(channel);
            if (numberOfPackages != BaseKit.NotFound) {
                variables.put("PACKAGE_COUNT", String.valueOf(numberOfPackages));
            }
        }

        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) environment = null;
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);

        getBookcaseStorage().getBookcaseForIdentifier(displayUnit.getIdentifier());

        if (environment == null) {
            environment = new HashMap<>();
        }

        String pkgIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "channel");
        if (pkgIdentifier != null) {
            int numberOfPackages = mPackageStorage.getNumberOfPackagesForChannel(pkgIdentifier);
            if (numberOfPackages != BaseKit.NotFound) {
                environment.put("PACKAGE_COUNT", String.valueOf(numberOfPackages));
            }
        }

        // The data dictionary stores "yes" or "no"; only "yes" adds PINNING, so a "no" leaves the
        // key absent rather than set to "no".
        String pinning = BKHashMap.getStringForKey(displayUnit.getDataDict(), "pinning");
        if (pinning != null && pinning.equals("yes")) {
            environment.put("PINNING", "yes");
        }

        // The loader can be the showcase's own loader when no app catalog is found, so this flag
        // can also come from the showcase's resources.
        PapyrusResourceLoader resourceLoader = getResourceLoaderForDisplayUnit(displayUnit);
        if (resourceLoader != null && resourceLoader.getResourcePathWithName("catalog_widget.sbml") != null) {
            environment.put("HAS_OWN_WIDGET", "yes");
        }

        return environment;
    }

    //#pragma mark - Perform Action

    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        // The action name is compared by calling equals on it, so it must be non-null.
        if (action.equals("remove")) {

            IndexSet indexesToRemove = getIndexesForActionWithParams(actionParams);
            // An empty selection shows an alert and returns before any follow-up action or script
            // is scheduled.
            if (indexesToRemove.size() == 0) {
                String message = BKResources.getLocalizedString(R.string.msg_package_003, "선택된 파일이 없습니다.");
                alertMessage(message);
                return;
            }

            // Prompting is the default; in that path the follow-ups are only scheduled here and
            // are run or cancelled once the user answers the dialog.
            boolean prompts = actionParams.boolValueForProperty("prompts", true);
            if (prompts) {
                promptToRemovePackagesAtIndexes(indexesToRemove);
                scheduleActionWhenDoneWithParams(actionParams);
                scheduleScriptWhenDoneWithParams(actionParams);
            } else {
                // Packages are resolved from the indexes before removePackages changes storage,
                // because afterwards the same indexes would point at other packages; the
                // follow-ups then run at once with a null result.
                ArrayList<PapyrusPackage> packagesToRemove = getPackagesAtIndexes(indexesToRemove);
                removePackages(packagesToRemove);
                removeCellsAtIndexes(indexesToRemove);
                scheduleActionWhenDoneWithParams(actionParams);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(actionParams);
                performScriptWhenDoneWithResult(null);
            }

        } else if (action.equals("pin")) {

            // The package is found through the display unit named in the action; if any step
            // yields null, nothing happens and no follow-up is scheduled or run.
            String displayUnitIdentifier = actionParams.valueForProperty("display-unit");
            DisplayUnit displayUnit = displayUnitIdentifier != null ? getDisplayUnitForIdentifier(displayUnitIdentifier) : null;
            PapyrusPackage pkg = displayUnit != null ? getPackageForDisplayUnit(displayUnit) : null;
            if (pkg != null) {
                setPinningForPackage(pkg, true);
                // Subviews are dropped and data reloaded so the cells are rebuilt from storage
                // after the pinning change.
                disappearSubviews();
                reloadData();
                scheduleActionWhenDoneWithParams(actionParams);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(actionParams);
                performScriptWhenDoneWithResult(null);
            }

        } else if (action.equals("unpin")) {

            String displayUnitIdentifier = actionParams.valueForProperty("display-unit");
            DisplayUnit displayUnit = displayUnitIdentifier != null ? getDisplayUnitForIdentifier(displayUnitIdentifier) : null;
            PapyrusPackage pkg = displayUnit != null ? getPackageForDisplayUnit(displayUnit) : null;
            if (pkg != null) {
                // Mirrors the pin branch with the pinning flag cleared.
                setPinningForPackage(pkg, false);
                disappearSubviews();
                reloadData();
                scheduleActionWhenDoneWithParams(actionParams);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(actionParams);
                performScriptWhenDoneWithResult(null);
            }

        } else {
            // Any other action name is handled by ShowcaseObjectView.
            super.performAction(action, actionParams);
        }
    }

    /**
     * Category wins over channel, which wins over no filter; getPackageAtIndex uses the same
     * order, so counts and indexes refer to the same list.
     */
    protected int getNumberOfPackages() {
        int numberOfPackages = 0;
        if (getCategory() != null) {
            numberOfPackages = mPackageStorage.getNumberOfPackagesForCategory(getCategory().getIdentifier());
        } else if (mChannel != null) {
            numberOfPackages = mPackageStorage.getNumberOfPackagesForChannel(mChannel);
        } else {
            numberOfPackages = mPackageStorage.getNumberOfPackages();
        }
        return numberOfPackages;
    }

    protected PapyrusPackage getPackageAtIndex(int index) {
        PapyrusPackage pkg = null;
        // A storage-side sort rule is built only when the view is sortable and has no inherited
        // sorted array; otherwise storage's own order is used.
        if (isSortable() && mSortedArray == null) {
            PackageSortRule sortRule = new PackageSortRule();
            sortRule.sortType = getSortTypeForSortRule(getSortRule());
            sortRule.sortOrder = getSortOrderForSortRule(getSortRule());
            if (getCategory() != null) {
                pkg = mPackageStorage.getPackageAtIndexForCategoryWithSortRule(index, getCategory().getIdentifier(), sortRule);
            } else if (mChannel != null) {
                pkg = mPackageStorage.getPackageAtIndexForChannelWithSortRule(index, mChannel, sortRule);
            } else {
                pkg = mPackageStorage.getPackageAtIndexWithSortRule(index, sortRule);
            }
        } else {
            if (getCategory() != null) {
                pkg = mPackageStorage.getPackageAtIndexForCategory(index, getCategory().getIdentifier());
            } else if (mChannel != null) {
                pkg = mPackageStorage.getPackageAtIndexForChannel(index, mChannel);
            } else {
                pkg = mPackageStorage.getPackageAtIndex(index);
            }
        }
        return pkg;
    }

    /**
     * Cached units are returned unchanged, so their data reflects the package as it was when first
     * built; the dictionary is only filled on a cache miss.
     */
    protected DisplayUnit getDisplayUnitForPackage(PapyrusPackage pkg) {
        HashMap<String, Object> dataDict = new HashMap<>();
        // For a package identifier "abc" the cache key and "id" entry are "PACKAGES:abc".
        String identifier = String.format("PACKAGES:%s", pkg.getIdentifier());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("app", pkg.getIdentifier());
            dataDict.put("version", pkg.getVersion());
            dataDict.put("title", pkg.getTitle());
            dataDict.put("created-at", getStringFromDate(pkg.getCreatedDate()));
            dataDict.put("opened-at", getStringFromDate(pkg.getOpenedDate()));
            dataDict.put("pinning", pkg.isPinning() ? "yes" : "no");
            // Category and description are added only when present, so the keys may be missing
            // from the data.
            if (pkg.getCategory() != null) dataDict.put("category", pkg.getCategory());
            if (pkg.getDescription() != null) dataDict.put("description", pkg.getDescription());

            displayUnit = new DisplayUnit(pkg.getIdentifier(), "showcase", "packages", dataDict);

            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    /**
     * Channel units carry "channel" instead of "app", plus template "channel"; that key is what
     * variables, environment, resource lookup and removal use to tell the two kinds apart.
     */
    protected DisplayUnit getDisplayUnitForChannel(PapyrusPackage channel) {
        HashMap<String, Object> dataDict = new HashMap<>();
        String identifier = String.format("PACKAGES:%s", channel.getIdentifier());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("channel", channel.getIdentifier());
            dataDict.put("template", "channel");
            dataDict.put("title", channel.getTitle());
            dataDict.put("created-at", getStringFromDate(channel.getCreatedDate()));
            dataDict.put("opened-at", getStringFromDate(channel.getOpenedDate()));
            dataDict.put("pinning", channel.isPinning() ? "yes" : "no");
            if (channel.getCategory() != null) dataDict.put("category", channel.getCategory());
            if (channel.getDescription() != null) dataDict.put("description", channel.getDescription());

            // Unlike app units, the unit's identifier here is the prefixed key.
            displayUnit = new DisplayUnit(identifier, "showcase", "packages", dataDict);

            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    protected PapyrusResourceLoader getResourceLoaderForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = null;
        // "app" is checked before "channel"; a unit with neither gets null, which the environment
        // treats as having no own widget.
        String appIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "app", null);
        if (appIdentifier != null) {
            resourceLoader = getResourceLoaderForAppIdentifier(appIdentifier);
        } else {
            String channelIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "channel", null);
            if (channelIdentifier != null) {
                resourceLoader = getResourceLoaderForChannelIdentifier(channelIdentifier);
            }
        }
        return resourceLoader;
    }

    protected PapyrusResourceLoader getResourceLoaderForAppIdentifier(String identifier) {
        // The catalog identifier is the app identifier plus ".MainApp", so "abc" looks up
        // "abc.MainApp"; with no such catalog the showcase's own loader is returned.
        String catalogIdentifier = String.format("%s.MainApp", identifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        return catalog != null ? catalog.getResourceLoader() : super.getResourceLoader();
    }

    protected PapyrusResourceLoader getResourceLoaderForChannelIdentifier(String identifier) {
        // A channel borrows the loader of its first package under the current sort rule; a count
        // not above zero, or no package at index 0, falls back to the showcase's loader.
        int numberOfPackages = mPackageStorage.getNumberOfPackagesForChannel(identifier);
        if (numberOfPackages > 0) {
            PackageSortRule sortRule = new PackageSortRule();
            sortRule.sortType = getSortTypeForSortRule(getSortRule());
            sortRule.sortOrder = getSortOrderForSortRule(getSortRule());

            PapyrusPackage pkg = mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, identifier, sortRule);
            if (pkg != null) {
                return getResourceLoaderForAppIdentifier(pkg.getIdentifier());
            }
        }

        return super.getResourceLoader();
    }

    /**
     * Returns the "<identifier>.MainApp" catalog, or null when the main store has none.
     */
    protected StoreCatalog getCatalogForAppIdentifier(String identifier) {
        String catalogIdentifier = String.format("%s.MainApp", identifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
        if (catalog != null) {
            if (catalog.getDataDict() != null) {

            }
        }
        return catalog;
    }

    protected PapyrusPackage getFirstPackageForChannelIdentifier(String identifier) {
        // Same first-package lookup as getResourceLoaderForChannelIdentifier but without the count
        // check, so an empty channel is passed straight to storage.
        PackageSortRule sortRule = new PackageSortRule();
        sortRule.sortType = getSortTypeForSortRule(getSortRule());
        sortRule.sortOrder = getSortOrderForSortRule(getSortRule());
        return mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, identifier, sortRule);
    }

    protected PackageSortRule.PackageSortType getSortTypeForSortRule(CatalogSortRule sortRule) {
        // "install" maps to INSTALL, "running" to RUNNING, and any other key, including a null
        // one, to TITLE; the rule itself must be non-null.
        String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey : "";
        PackageSortRule.PackageSortType sortType = sortKey.equals("install") ? PackageSortRule.PackageSortType.INSTALL
                : (sortKey.equals("running") ? PackageSortRule.PackageSortType.RUNNING : PackageSortRule.PackageSortType.TITLE);
        return sortType;
    }

    protected PackageSortRule.PackageSortOrder getSortOrderForSortRule(CatalogSortRule sortRule) {
        // Ascending, descending and random map to the same-named package order; any other value,
        // including null, becomes NOORDER.
        PackageSortRule.PackageSortOrder sortOrder = sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING ? PackageSortRule.PackageSortOrder.ASCENDING :
                (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING ? PackageSortRule.PackageSortOrder.DESCENDING :
                        (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM ? PackageSortRule.PackageSortOrder.RANDOM : PackageSortRule.PackageSortOrder.NOORDER));
        return sortOrder;
    }

    protected void removePackages(ArrayList<PapyrusPackage> packages) {
        for (PapyrusPackage pkg : packages) {
            // A channel's member packages are removed from the last index down, so each removal
            // leaves the indexes still to be visited unchanged; the channel package itself is
            // removed after them.
            if (pkg.getType() != null && pkg.getType().equals("channel")) {
                // Uninstall every package that belongs to the channel first
                int numberOfPackages = mPackageStorage.getNumberOfPackagesForChannel(pkg.getIdentifier());
                for (int i = numberOfPackages - 1; i >= 0; i--) {
                    mPackageStorage.uninstallPackage(mPackageStorage.getPackageAtIndexForChannel(i, pkg.getIdentifier()));
                }
            }
            mPackageStorage.uninstallPackage(pkg);
        }

        // When the view is filtered to a channel that the removal left empty, the channel's own
        // package is uninstalled too.
        if (mChannel != null && mPackageStorage.getNumberOfPackagesForChannel(mChannel) == 0) {
            PapyrusPackage pkg = mPackageStorage.getPackageForIdentifier(mChannel);
            if (pkg != null) {
                mPackageStorage.uninstallPackage(pkg);
            }
        }

        // The count is the size of the list passed in, so a channel counts as one even when its
        // members were removed; a single item gets its own message instead of the "%d" template.
        String template = BKResources.getLocalizedString(R.string.msg_package_005, "%d개의 파일이 삭제되었습니다.");
        String message = String.format(template, packages.size());
        if (packages.size() == 1) {
            message = BKResources.getLocalizedString(R.string.msg_package_004, "파일이 삭제되었습니다.");
        }
        showMessage(message);
    }

    protected void setPinningForPackage(PapyrusPackage pkg, boolean pinning) {
        mPackageStorage.setPinningForPackage(pkg, pinning);
        // Storage is updated first, then the message is chosen by the pinning flag.
        String message = BKResources.getLocalizedString(R.string.msg_package_006, "상단에 고정되었습니다.");
        if (pinning == false) {
            message = BKResources.getLocalizedString(R.string.msg_package_007, "상단 고정이 해제되었습니다.");
        }
        showMessage(message);
    }

    protected ArrayList<PapyrusPackage> getPackagesAtIndexes(ArrayList<Integer> indexes) {
        ArrayList<PapyrusPackage> packages = new ArrayList<>();
        // Indexes with no matching package in storage are skipped, so the result can be shorter
        // than the index list.
        for (int index : indexes) {
            PapyrusPackage pkg = getPackageForDisplayUnitAtIndex(index);
            if (pkg != null) {
                packages.add(pkg);
            }
        }
        return packages;
    }

    /**
     * Goes through getDisplayUnitAtIndex, so it may build and cache a unit, then resolves "app",
     * or "channel" when "app" is absent.
     */
    protected PapyrusPackage getPackageForDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        String appIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "app");
        if (appIdentifier == null) {
            appIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "channel");
        }
        return mPackageStorage.getPackageForIdentifier(appIdentifier);
    }

    protected PapyrusPackage getPackageForDisplayUnit(DisplayUnit displayUnit) {
        // Same lookup as getPackageForDisplayUnitAtIndex, but for a unit the caller already has;
        // with neither key a null identifier is passed to storage.
        String appIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "app");
        if (appIdentifier == null) {
            appIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "channel");
        }
        return mPackageStorage.getPackageForIdentifier(appIdentifier);
    }

    protected void promptToRemovePackagesAtIndexes(IndexSet indexes) {
        // A single selection names the package by its title; otherwise the message uses the count.
        String template = BKResources.getLocalizedString(R.string.msg_package_002, "%d개의 파일을 삭제하시겠습니까?");
        String message = String.format(template, indexes.size());

        if (indexes.size() == 1) {
            PapyrusPackage pkg = getPackageAtIndex((int)indexes.get(0));
            template = BKResources.getLocalizedString(R.string.msg_package_001, "‘%s’ 파일을 삭제하시겠습니까?");
            message = String.format(template, pkg.getTitle());
        }

        // Buttons are given in no, yes order, and didClickButtonAtIndex treats index 1 as
        // confirmation.
        promptMessageWithNumber(2001,
                BKResources.getLocalizedString(R.string.alert_delete_package, "파일 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        // The selection is kept until the dialog answer arrives, since the callback gets only the
        // button and prompt number.
        mIndexesToPrompt = indexes;
    }

    protected String getStringFromDate(Date date) {
        // A new formatter is made per call with a fixed 24-hour pattern.
        DateFormatter dateFormatter = new DateFormatter();
        dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormatter.getStringFromDate(date);
    }

    //#pragma mark - DialogView

    @Override
    public void didClickButtonAtIndex(int buttonIndex, int number) {
        // 2001 is the number of the remove confirmation prompt
        if (number == 2001) {
            // Confirmation repeats the no-prompt removal, but the follow-ups were already
            // scheduled in performAction, so they are only run here; any other button cancels
            // them.
            if (buttonIndex == 1) {
                ArrayList<PapyrusPackage> packages = getPackagesAtIndexes(mIndexesToPrompt);
                removePackages(packages);
                removeCellsAtIndexes(mIndexesToPrompt);
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);

            } else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }

            // Cleared after either answer so a later dialog cannot reuse this selection.
            mIndexesToPrompt = null;
        }
    }
}
