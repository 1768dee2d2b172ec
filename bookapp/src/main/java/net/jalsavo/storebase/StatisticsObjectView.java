/*
 * Shows the user's statistics as a paged list of per-date entries plus a summary. The parent asks
 * updateDisplayUnitsForRange for each range. Every tracker reply's "stats" map is merged into
 * mStatsDict and its keys are appended to mStatsDates. The index-based getters then build display
 * units from those two structures. A reply for a range starting at 0 resets both structures and
 * schedules a summary update from that reply. Display units are cached by identifier, so an
 * existing unit for the same date, or for the same second, is reused rather than rebuilt.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StatisticsObjectView extends ShowcaseObjectView {

    /**
     * Maps each date to its time value, accumulated over all replies since the last reply for a
     * range starting at 0.
     */
    protected HashMap<String, Object> mStatsDict;
    /**
     * Dates in arrival order; a position in this list is the display-unit index.
     */
    protected ArrayList<String> mStatsDates;
    protected MainTracker mMainTracker;
    private String mPeriod;

    public StatisticsObjectView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    protected void initAttributes()
    {
        super.initAttributes();
        mStatsDict = new HashMap<String, Object>();
        mStatsDates = new ArrayList<String>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        super.setObject(object, objectHelper);
        mPeriod = valueForProperty("period", "days");
    }

    @Override
    public void setOwner(View owner)
    {
        super.setOwner(owner);
        // Clearing the owner keeps the previously fetched tracker instead of setting it to null.
        mMainTracker = (owner != null) ? getMainTracker() : mMainTracker;
    }

    //--------------------------------------------------------------------------

    public void setPeriod(String period)
    {
        mPeriod = period;
        if (activated()) {
            // Subviews are dismissed and data reloaded only while activated. Otherwise just the
            // period is stored.
            disappearSubviews();
            reloadData();
        }
    }

    @Override
    public void updateDisplayUnitsForRange(final Range range, final RunBlock handler)
    {
        mMainTracker.queryUserStatsForPeriod(mPeriod, range, new RunBlock() {
            @Override
            public void run(Object param)
            {
                final HashMap<String, Object> statsData = (HashMap<String, Object>) param;
                final HashMap<String, Object> statsDict = BKHashMap.getDictionaryForKey(statsData, "stats");

                // A range starting at 0 is a fresh load. The summary update is deferred by 10 ms,
                // and the accumulated map and dates are cleared before this reply's entries go in,
                // so later ranges append after it.
                if (range.location == 0L) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run()
                        {
                            updateSubviewsWithStatsData(statsData);
                        }
                    });
                    mStatsDict.clear();
                    mStatsDates.clear();
                }

                // A reply without a "stats" map adds nothing but still reaches the handler below.
                if (statsDict != null) {
                    mStatsDict.putAll(statsDict);
                    mStatsDates.addAll(statsDict.keySet());
                }

                // The handler runs only if the view is still activated when the reply arrives;
                // otherwise it is not called for this range.
                if (activated()) {
                    handler.run(null);
                }
            }
        });
    }

    @Override
    protected int getNumberOfDisplayUnits()
    {
        return mStatsDates.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index)
    {
        final String date = mStatsDates.get(index);
        // The time is fetched by the date at that index and truncated to an int.
        final Number time = BKHashMap.getNumberForKey(mStatsDict, date);
        return getDisplayUnitForDate(date, time.intValue());
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range)
    {
        // Each index in the range goes through the same date lookup as getDisplayUnitAtIndex, in
        // the order the index set enumerates them.
        final IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop)
            {
                final String date = mStatsDates.get(index);
                final Number time = BKHashMap.getNumberForKey(mStatsDict, date);
                displayUnits.add(getDisplayUnitForDate(date, time.intValue()));
            }
        });

        return displayUnits;
    }

    //--------------------------------------------------------------------------

    protected void updateSubviewsWithStatsData(HashMap<String, Object> statsData)
    {
        final DisplayUnit displayUnit = getDisplayUnitForStatsData(statsData);
        if (displayUnit != null) {
            // When no summary unit comes back, the subviews are left as they were.
            updateSubviewsWithDisplayUnit(displayUnit);
        }
    }

    public DisplayUnit getDisplayUnitForStatsData(HashMap<String, Object> statsData)
    {
        final HashMap<String, Object> dataDict = new HashMap<String, Object>();
        // The identifier uses the current time in whole seconds. For example, 12,345,678 ms gives
        // "STATISTICS:12345", so calls within one second share a cached unit.
        final String identifier = String.format("STATISTICS:%s", String.valueOf(new Date().getTime() / 1000L));

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit == null) {
            final Number totalTime = BKHashMap.getNumberForKey(statsData, "total-time");
            final Number averageTime = BKHashMap.getNumberForKey(statsData, "average-time");

            dataDict.put("id", identifier);
            dataDict.put("first-date", BKHashMap.getStringForKey(statsData, "first-date"));
            // "total-time" and "average-time" are read as numbers and formatted with
            // getStringFromTime, while "first-date" is copied as a string.
            dataDict.put("total-time", getStringFromTime(totalTime.intValue()));
            dataDict.put("average-time", getStringFromTime(averageTime.intValue()));

            displayUnit = new DisplayUnit(identifier, "showcase", "statistics", dataDict);
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    public DisplayUnit getDisplayUnitForDate(String date, int time)
    {
        final HashMap<String, Object> dataDict = new HashMap<String, Object>();
        final String identifier = String.format("STATISTICS:%s", date);

        // The identifier depends only on the date, so once a unit is cached, a later call for that
        // date returns it even if the time passed in differs.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("date", date);
            dataDict.put("time", getStringFromTime(time));

            displayUnit = new DisplayUnit(identifier, "showcase", "statistics", dataDict);
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }
}
