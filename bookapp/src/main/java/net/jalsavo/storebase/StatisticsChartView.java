/*
 * Draws a chart of the user's statistics fetched from the tracker. Object properties set the
 * period, the unit and the number of points. Activation, or a change of period or unit while
 * activated, triggers reloadData. reloadData computes a divisor for the unit and asks the tracker
 * for that many entries. The asynchronous reply is stored, and the chart is rebuilt only if the
 * view is still activated; loadChartData then turns the stored values into one sorted, scaled
 * series shared by every dataset.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StatisticsChartView extends StoreChartView {

    /**
     * Holds the last tracker reply. It stays null until the first query returns, and while it is
     * null loadChartData yields null.
     */
    protected HashMap<String, Object> mStatsData;
    private int mDataCount;
    private String mPeriod;
    private String mUnit;
    /**
     * Divisor applied to every raw value: 3600 for "hours", 60 for any other unit.
     */
    protected int mBaseRadix;

    public StatisticsChartView(Context context, Rect frame)
    {
        super(context, frame);
    }

    //--------------------------------------------------------------------------

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        super.setObject(object, objectHelper);
        mPeriod = valueForProperty("period", "days");
        mUnit = valueForProperty("unit", null);
        // Defaults are period "days", no explicit unit (derived from the period at reload) and 20
        // data points.
        mDataCount = intValueForProperty("data-count", 20);
    }

    public void setPeriod(String period)
    {
        mPeriod = period;
        // Outside activation only the new period is stored; didActivate reloads with it later.
        if (activated()) {
            reloadData();
        }
    }

    public String getPeriod()
    {
        return mPeriod;
    }

    public void setUnit(String unit)
    {
        mUnit = unit;
        if (activated()) {
            reloadData();
        }
    }

    public String getUnit()
    {
        return mUnit;
    }

    //--------------------------------------------------------------------------

    @Override
    public void reloadData()
    {
        super.reloadData();

        // The radix is recomputed from the current unit and period before each query.
        mBaseRadix = getBaseRadixForUnit(mUnit, mPeriod);

        final MainTracker tracker = getMainTracker();
        // Requests entries 0 up to mDataCount. The block may run after the view has been
        // deactivated, hence the activated check before the chart is loaded.
        tracker.queryUserStatsForPeriod(mPeriod, new Range(0L, mDataCount), new RunBlock() {
            @Override
            public void run(Object param)
            {
                HashMap<String, Object> statsData = (HashMap<String, Object>) param;
                mStatsData = statsData;
                if (activated()) {
                    loadChart();
                }
            }
        });
    }

    @Override
    protected void didActivate()
    {
        super.didActivate();
        reloadData();
    }

    @Override
    public HashMap<String, Object> loadChartData()
    {
        HashMap<String, Object> chartData = super.loadChartData();

        HashMap<String, Object> statsDict = (mStatsData != null) ? BKHashMap.getDictionaryForKey(mStatsData, "stats") : null;

        // If either the parent's chart description or the stats map is missing, no chart data is
        // returned at all.
        if (chartData == null || statsDict == null) {
            chartData = null;
        } else {
            final ArrayList<Object> data = new ArrayList<Object>();
            // Keys are walked in sorted order so the points follow key order. Each value is
            // divided by the radix: 7200 with unit "hours" gives 7200 / 3600 = 2.0, and with unit
            // "minutes" gives 120.0.
            for (String key : BKArrayList.getSortedArray(statsDict.keySet())) {
                double value = BKHashMap.getNumberForKey(statsDict, key).doubleValue();
                value = value / mBaseRadix;
                data.add(Double.valueOf(value));
            }
            for (Object d : BKHashMap.getArrayForKey(chartData, "datasets")) {
                final HashMap<String, Object> dataset = (HashMap<String, Object>) d;
                // Every dataset receives the same list instance, which replaces any data it
                // already had.
                dataset.put("data", data);
            }
        }

        return chartData;
    }

    //--------------------------------------------------------------------------

    public int getBaseRadixForUnit(String unit, String period)
    {
        if (unit == null) {
            unit = getDefaultUnitForPeriod(period);
        }
        // With no unit, the period decides: "days" leads to minutes and a divisor of 60, and any
        // other period leads to hours and a divisor of 3600.
        return unit.equals("hours") ? 3600 : 60;
    }

    public String getDefaultUnitForPeriod(String period)
    {
        return period.equals("days") ? "minutes" : "hours";
    }
}
