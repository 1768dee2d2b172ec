/*
 * Lists the entries of the base directory as showcase units, keeping them by entry type and an
 * optional whole-name regex, then ordering them by the catalog sort rule. setObject reads the
 * filter and pattern. buildDisplayUnits fills mItems with the kept names, and sortDisplayUnits
 * orders them in place. The getters map each name to a cached unit keyed by its full path.
 * buildDisplayUnits must run before sorting or any getter, since mItems is only created there.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class FolderObjectView extends ShowcaseObjectView
{
    /**
     * The value folder keeps directories and file keeps non-directories; the default all, like any
     * other value, keeps every entry.
     */
    private String mFilter;
    /**
     * Null when no pattern property is set, in which case names are not matched.
     */
    protected Pattern mPattern;
    protected ArrayList<String> mItems;
    
    public FolderObjectView(Context context, Rect frame) {
        super(context, frame);
    }
    
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        super.setObject(object, objectHelper);
        
        // filter
        this.mFilter = this.valueForProperty("filter", "all");
        
        // pattern
        String pattern = this.valueForProperty("pattern", null);
        if (pattern != null) {
            // Compiled once per setObject and reused for every listing; an invalid expression
            // throws here.
            this.mPattern = Pattern.compile(pattern);
        }
    }
    
    @Override
    protected void buildDisplayUnits()
    {
        // Replaces the list wholesale, so each build reflects the directory as it is now.
        this.mItems = this.getItemListAtPath(this.getBasePath());
    }
    
    @Override
    protected void sortDisplayUnits()
    {
        Comparator<String> comparator = getComparatorForSortRule(this.getSortRule());
        // An unknown or missing sort key yields no comparator, and the listing order is kept.
        if (comparator != null) {
            Collections.sort(this.mItems, comparator);
        }
    }
    
    @Override
    protected int getNumberOfDisplayUnits()
    {
        return this.mItems.size();
    }
    
    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index)
    {
        String item = this.mItems.get(index);
        return this.getDisplayUnitForItem(item);
    }
    
    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range)
    {
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop)
            {
                String item = mItems.get(index);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        });
        
        return displayUnits;
    }
    
    @Override
    public void performAction(String action, PapyrusActionParams actionParams)
    {
        super.performAction(action, actionParams);
    }

    protected ArrayList<String> getItemListAtPath(String path)
    {
        ArrayList<String> itemList = new ArrayList<String>();
        String[] items;

        // An empty array is given as the fallback for the directory listing before iterating.
        items = ArrayUtils.safeArray(BKFileManager.getContentsOfDirectoryAtPath(path), new String[]{});

        for (String item : items) {
            // isItemFiltered returns true for entries to keep, so a false result skips the entry.
            if (!this.isItemFiltered(item, path, this.mFilter)) {
                continue;
            }

            if (this.mPattern != null) {
                if (!this.matchesPatternForItem(this.mPattern, item)) {
                    continue;
                }
            }

            itemList.add(item);
        }

        return itemList;
    }

    protected boolean isItemFiltered(String item, String path, String filter)
    {
        // Starts as kept; only the folder and file filters can reject an entry.
        boolean status = true;

        if (filter.equals("folder")) {
            // The entry is checked by joining it onto the listed path, not the base path, so
            // subclasses may pass other paths.
            if (!BKFileManager.directoryExistsAtPath(BKString.getStringByAppendingPathComponent(path, item))) {
                status = false;
            }
        } else if(filter.equals("file")) {
            if (BKFileManager.directoryExistsAtPath(BKString.getStringByAppendingPathComponent(path, item))) {
                status = false;
            }
        }

        return status;
    }

    protected boolean matchesPatternForItem(Pattern pattern, String item)
    {
        Matcher matcher;

        matcher = pattern.matcher(item);

        // The first match must equal the whole name: pattern \d+ rejects 12a because the match is
        // only 12, but accepts 12.
        return matcher.find() && matcher.group(0).equals(item);
    }

    protected DisplayUnit getDisplayUnitForItem(String item)
    {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        DisplayUnit displayUnit = null;
        
        String path = BKString.getStringByAppendingPathComponent(this.getBasePath(), item);
        // The key is the full path behind a FOLDER: prefix, so the same file always hits the same
        // cached unit.
        String identifier = String.format("FOLDER:%s", path);
        
        displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("path", path);
            dataDict.put("name", item);
            
            displayUnit = new DisplayUnit(identifier, "showcase", "folder", dataDict);
            this.cacheDisplayUnit(displayUnit);
        }
        
        return displayUnit;
    }
    
    protected Comparator<String> getComparatorForSortRule(final CatalogSortRule sortRule)
    {
        Comparator<String> comparator = null;
        
        // A null sort key is treated as empty, which matches neither rule.
        final String sortKey = sortRule.sortKey != null ? sortRule.sortKey : "";
        
        if (sortKey.equals("date")) {
            comparator = new Comparator<String>() {
                @Override
                public int compare(String file1, String file2) {
                    Long date1, date2;
                    
                    String path1 = BKString.getStringByAppendingPathComponent(getBasePath(), file1);
                    String path2 = BKString.getStringByAppendingPathComponent(getBasePath(), file2);
                    
                    // Modification times are read from disk on every comparison; a missing file
                    // reports 0 and sorts as oldest.
                    date1 = new File(path1).lastModified();
                    date2 = new File(path2).lastModified();
                    
                    // Descending order swaps the operands, and any other order sorts oldest first.
                    return sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING ? date2.compareTo(date1) : date1.compareTo(date2);
                }
            };
        } else if(sortKey.equals("name")) {
            comparator = new Comparator<String>() {
                @Override
                public int compare(String file1, String file2) {
                    // Plain String.compareTo is case-sensitive, so B sorts before a when
                    // ascending.
                    return sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING ? file2.compareTo(file1) : file1.compareTo(file2);
                }
            };
        }
        
        return comparator;
    }
}
