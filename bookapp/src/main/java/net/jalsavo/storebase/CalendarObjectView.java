/*
 * Shows a monthly, weekly or daily calendar as a grid of per-date display units. `setObject` reads
 * the start date (defaulting to today's year, month and day), mode, data prefix and week-start
 * setting. `reloadData` derives `mBaseDate`, `mFirstDate`, `mNumberOfDays` and `mToday` before the
 * superclass reload, so the counts and date lookups depend on a prior reload. The `prev`, `next`
 * and `today` actions change `mComponents`, normalize it and reload. Each date becomes a display
 * unit cached under `CALENDAR:` plus its `yyyyMMdd`-style string, optionally merged with catalog
 * data. Its environment is flagged with `IS_VALID` and `IS_TODAY`.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.CalendarUtils;
import net.jalsavo.papyrus.basekit.DateComponents;
import net.jalsavo.papyrus.basekit.DateUtils;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * ShowcaseObjectのサブクラスで、月間/週間/日間を表すカレンダを表示する。
 */
@SuppressWarnings({"UnusedDeclaration"})
public class CalendarObjectView extends ShowcaseObjectView {
    // When true, every week-start offset is reduced by one before the modulo, moving the start of
    // each week one day later.
    protected boolean mMondayIsFirst;
    // Current year, month and day. The navigation methods may push the fields out of range for a
    // moment, until `normalizeDate` runs.
    protected DateComponents mComponents;
    // First day of the month (monthly), first day of the week (weekly) or the day itself (daily).
    protected Date mBaseDate;
    // Date of grid cell 0. In monthly mode it can fall in the previous month so the grid starts on
    // a week boundary.
    protected Date mFirstDate;
    // Days in the period itself: the month length, 7, 1, or 0 for an unknown mode. It bounds
    // `IS_VALID`.
    protected int mNumberOfDays;
    // Start of the current day, rebuilt on each reload.
    protected Date mToday;

    // Defaults to "monthly"; any other value than monthly, weekly or daily makes navigation do
    // nothing and shows one unit.
    private String mMode;
    // Optional prefix added to the date string when looking up auxiliary catalog data.
    private String mDataPrefix;

    /**
     * 指定されたフレームを使って新しいカレンダオブジェクトを初期化する。
     * @param frame カレンダのフレーム。
     */
    public CalendarObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * バインドするオブジェクトを設定する。
     * @param object バインドするオブジェクト。
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // year, month, dayプロパティが定義されていなければ現在日付にする。
        Calendar calendar = CalendarUtils.getCurrentCalendar();
        int units = CalendarUtils.CalendarUnitYear |
                CalendarUtils.CalendarUnitMonth |
                CalendarUtils.CalendarUnitDay;

        DateComponents components = CalendarUtils.getComponentsFromDate(calendar, units, new Date());
        // Each property overrides only its own field, so setting only `year` keeps today's month
        // and day.
        components.year = intValueForProperty("year", components.year);
        components.month = intValueForProperty("month", components.month);
        components.day = intValueForProperty("day", components.day);
        mComponents = components;

        mMode = valueForProperty("mode", "monthly");
        mDataPrefix = valueForProperty("data-prefix", null);
        mMondayIsFirst = boolValueForProperty("monday-is-first", false);
    }

    /**
     * 年を返す。
     * @return 年。
     */
    public int getYear() {
        return mComponents.year;
    }

    /**
     * 月を返す。
     * @return 月。
     */
    public int getMonth() {
        return mComponents.month;
    }

    /**
     * 日を返す。
     * @return 日。
     */
    public int getDay() {
        return mComponents.day;
    }

    /**
     * 表示する日付を再計算してデータを再読み込みする。
     */
    public void reloadData() {
        // The base date is computed first because the first date and day count are both derived
        // from it.
        mBaseDate = getBaseDateForMode(mMode, mComponents.year, mComponents.month, mComponents.day);
        mFirstDate = getFirstDateForMode(mMode, mBaseDate);
        mNumberOfDays = getNumberOfDaysForMode(mMode, mBaseDate);
        mToday = getToday();

        super.reloadData();
    }

    /**
     * カレンダを前へ移動させる。
     */
    public void moveToPrev() {
        // The day is set to 1 so a month step cannot overflow, e.g. day 31 in a 30-day month. A
        // month of 0 or 13 is left for `normalizeDate` to turn back into a valid year and month.
        if (mMode.equals("monthly")) {
            mComponents.month = mComponents.month - 1;
            mComponents.day = 1;
            normalizeDate();

            reloadData();
        } else if (mMode.equals("weekly")) {
            // Weekly steps move by 7 days; `normalizeDate` carries any overflow into the month and
            // year.
            mComponents.day = mComponents.day - 7;
            normalizeDate();

            reloadData();
        } else if (mMode.equals("daily")) {
            mComponents.day = mComponents.day - 1;
            normalizeDate();

            reloadData();
        }
    }

    /**
     * カレンダを次へ移動させる。
     */
    public void moveToNext() {
        if (mMode.equals("monthly")) {
            mComponents.month = mComponents.month + 1;
            mComponents.day = 1;
            normalizeDate();

            reloadData();
        } else if (mMode.equals("weekly")) {
            mComponents.day = mComponents.day + 7;
            normalizeDate();

            reloadData();
        } else if (mMode.equals("daily")) {
            mComponents.day = mComponents.day + 1;
            normalizeDate();

            reloadData();
        }
    }

    // Overwrites the fields of the existing `mComponents` instead of replacing the object.
    public void moveToToday() {
        Calendar calendar = CalendarUtils.getCurrentCalendar();
        int units = CalendarUtils.CalendarUnitYear |
                CalendarUtils.CalendarUnitMonth |
                CalendarUtils.CalendarUnitDay;

        DateComponents components = CalendarUtils.getComponentsFromDate(calendar, units, new Date());
        mComponents.year = components.year;
        mComponents.month = components.month;
        mComponents.day = components.day;

        reloadData();
    }

    protected DisplayUnit getDisplayUnitForSubviews() {
        // Before the first reload `mBaseDate` is null, so the superclass unit is used.
        return (mBaseDate != null) ? getDisplayUnitForDate(mBaseDate) : super.getDisplayUnitForSubviews();
    }

    protected int getNumberOfDisplayUnits() {
        // Monthly counts are whole weeks; an unknown mode gives 1.
        return (mMode.equals("monthly")) ? getNumberOfDisplayUnitsForMonthlyMode() :
                (mMode.equals("weekly")) ? 7 : 1;
    }

    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        Calendar calendar = CalendarUtils.getCurrentCalendar();

        DateComponents components = new DateComponents();
        // The index is a day offset from `mFirstDate`, so index 0 is the first grid cell.
        components.day = index;

        Date date = CalendarUtils.getDateByAddingComponents(calendar, components, mFirstDate);

        return getDisplayUnitForDate(date);
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {

            }
        });

        return displayUnits;
    }

    /**
     * カレンダオブジェクト内のフォーム、ステージ、セルで使用するテンプレート変数を返す。
     * @return テンプレート変数のディクショナリ。
     */
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = null;
        }

        return variables;
    }

    /**
     * 表示単位から得られるテンプレート変数を返す。
     * @param displayUnit 表示単位。
     * @return テンプレート変数を格納するディクショナリ。
     */
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);

        if (variables == null) {
            variables = new HashMap<String, String>();
        }

        return variables;
    }

    /**
     * 環境変数を返す。
     * @return 環境変数を格納するディクショナリ。
     */
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();

        return environment;
    }

    /**
     * 表示単位から得られる環境変数を返す。
     * @param displayUnit 表示単位。
     * @return 環境変数を格納するディクショナリ。
     */
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);

        if (environment == null) {
            environment = new HashMap<String, String>();
        }

        // Grid cells outside the period, such as trailing days of the previous month, get no
        // `IS_VALID` key at all.
        if (isValidForDisplayUnit(displayUnit)) {
            environment.put("IS_VALID", "yes");
        }

        if (isTodayForDisplayUnit(displayUnit)) {
            environment.put("IS_TODAY", "yes");
        }

        return environment;
    }

    /**
     * オブジェクトに特定のアクションを実行させる。
     * @param action アクションの名前。
     * @param params アクションの実行時に使用するパラメータ。
     */
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("prev")) {
            this.moveToPrev();
        } else if (action.equals("next")) {
            this.moveToNext();
        } else if (action.equals("today")) {
            this.moveToToday();
        } else {
            super.performAction(action, params);
        }
    }

    protected int getNumberOfDisplayUnitsForMonthlyMode() {
        // Adding 7 keeps the left side non-negative before the modulo, e.g. a day-of-week value of
        // 0 with Monday first gives (0 + 7 - 1) % 7 = 6 leading cells.
        int offset = (DateUtils.getDayOfWeek(mBaseDate) + 7 - (mMondayIsFirst ? 1 : 0)) % 7;
        Range range = CalendarUtils.getRangeOfUnitInUnit(
                CalendarUtils.getCurrentCalendar(),
                CalendarUtils.CalendarUnitDay,
                CalendarUtils.CalendarUnitMonth,
                mBaseDate);

        // Rounds leading cells plus month length up to whole weeks. Example: 31 days with offset 5
        // gives ((31 + 5 - 1) / 7 + 1) * 7 = 42. For 30 days with offset 0 it gives (29 / 7 + 1) *
        // 7 = 35.
        return ((((int) range.length) + offset - 1) / 7 + 1) * 7;
    }

    protected Date getBaseDateForMode(String mode, int year, int month, int day) {
        Calendar calendar = CalendarUtils.getCurrentCalendar();
        Date baseDate;
        DateComponents components = new DateComponents();

        if (mode.equals("monthly")) {
            components.year = year;
            components.month = month;
            components.day = 1;

            baseDate = CalendarUtils.getDateFromComponents(calendar, components);
        } else if (mode.equals("weekly")) {
            // `day - offset` can be zero or negative, e.g. day 2 with offset 4 gives -2. The
            // conversion to a date is relied on to roll it back into the previous month.
            int offset = (getDayOfWeek(year, month, day) + 7 - (mMondayIsFirst ? 1 : 0)) % 7;

            components.year = year;
            components.month = month;
            components.day = day - offset;

            baseDate = CalendarUtils.getDateFromComponents(calendar, components);
        } else if (mode.equals("daily")) {
            components.year = year;
            components.month = month;
            components.day = day;

            baseDate = CalendarUtils.getDateFromComponents(calendar, components);
        } else {
            // An unknown mode uses the current instant, including its time of day, not the start
            // of a day.
            baseDate = new Date();
        }

        return baseDate;
    }

    protected Date getFirstDateForMode(String mode, Date baseDate) {
        if (mode.equals("monthly") || mode.equals("weekly")) {
            Calendar calendar = CalendarUtils.getCurrentCalendar();
            int units = CalendarUtils.CalendarUnitYear |
                    CalendarUtils.CalendarUnitMonth |
                    CalendarUtils.CalendarUnitDay;

            DateComponents components = CalendarUtils.getComponentsFromDate(calendar, units, baseDate);
            // In monthly mode this steps back from the 1st to the start of its week. In weekly
            // mode the base date is already a week start, so the offset is 0 and the date is
            // unchanged.
            int offset = (DateUtils.getDayOfWeek(baseDate) + 7 - (mMondayIsFirst ? 1 : 0)) % 7;

            components.day -= offset;

            baseDate = CalendarUtils.getDateFromComponents(calendar, components);
        }

        return baseDate;
    }

    protected int getNumberOfDaysForMode(String mode, Date baseDate) {
        if (mode.equals("monthly")) {
            Range range = CalendarUtils.getRangeOfUnitInUnit(
                    CalendarUtils.getCurrentCalendar(),
                    CalendarUtils.CalendarUnitDay,
                    CalendarUtils.CalendarUnitMonth,
                    baseDate);

            // Length of the base date's month in days, e.g. 28 to 31.
            return (int) range.length;
        } else if (mode.equals("weekly")) {
            return 7;
        } else if (mode.equals("daily")) {
            return 1;
        }

        return 0;
    }

    protected int getDayOfWeek(int year, int month, int day) {
        Calendar calendar = CalendarUtils.getCurrentCalendar();
        DateComponents components = new DateComponents();

        components.year = year;
        components.month = month;
        components.day = day;

        Date date = CalendarUtils.getDateFromComponents(calendar, components);
        // Uses the same `DateUtils.getDayOfWeek` scale as the offset formulas, so weekly and
        // monthly offsets agree.
        return DateUtils.getDayOfWeek(date);
    }

    // Round-trips the fields through a `Date` so overflowed values come back as a real calendar
    // date.
    protected void normalizeDate() {
        Calendar calendar = CalendarUtils.getCurrentCalendar();
        DateComponents components = new DateComponents();

        components.year = mComponents.year;
        components.month = mComponents.month;
        components.day = mComponents.day;

        Date date = CalendarUtils.getDateFromComponents(calendar, components);
        int units = CalendarUtils.CalendarUnitYear |
                CalendarUtils.CalendarUnitMonth |
                CalendarUtils.CalendarUnitDay;

        components = CalendarUtils.getComponentsFromDate(calendar, units, date);
        mComponents.year = components.year;
        mComponents.month = components.month;
        mComponents.day = components.day;
    }

    protected DisplayUnit getDisplayUnitForDate(Date date) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();

        Calendar calendar = CalendarUtils.getCurrentCalendar();
        int units = CalendarUtils.CalendarUnitYear |
                CalendarUtils.CalendarUnitMonth |
                CalendarUtils.CalendarUnitDay |
                CalendarUtils.CalendarUnitWeekday;

        DateComponents components = CalendarUtils.getComponentsFromDate(calendar, units, date);

        String[] weekdays = new String[] { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
        // Month and day are zero-padded to two digits, e.g. 5 and 9 become "05" and "09", giving
        // an 8-character string for four-digit years.
        String dateString = String.format("%4d%02d%02d",
                components.year, components.month, components.day);

        String identifier = String.format("CALENDAR:%s", dateString);
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("date", dateString);
            // Seconds since the epoch, stored as a string and parsed back by
            // `isValidForDisplayUnit` and `isTodayForDisplayUnit`.
            dataDict.put("timestamp", String.valueOf(date.getTime() / 1000L));
            dataDict.put("year", String.valueOf(components.year));
            dataDict.put("month", String.valueOf(components.month));
            dataDict.put("day", String.valueOf(components.day));
            // The weekday component runs 1 to 7, so 1 maps to "SUN" at array index 0.
            dataDict.put("weekday", weekdays[components.weekday - 1]);

            displayUnit = new DisplayUnit(identifier, "showcase", "calendar", dataDict);

            // Catalog lookup needs a name, so unnamed calendars skip auxiliary data.
            if (getName() != null) {
                DisplayUnit auxiliary = getAuxiliaryForDisplayUnit(displayUnit);
                if (auxiliary != null) {
                    // Merged before caching, so later cache hits already carry the auxiliary
                    // fields.
                    displayUnit.appendDataDict(auxiliary.getDataDict());
                }
            }

            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    protected DisplayUnit getAuxiliaryForDisplayUnit(DisplayUnit displayUnit) {
        String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "date");
        if (mDataPrefix != null) {
            // For example, prefix "ev-" turns the date string into "ev-" followed by that string.
            identifier = String.format("%s%s", mDataPrefix, identifier);
        }

        // The inherited `mUsesCollection` flag picks a collection lookup or a showcase lookup
        // under this object's name.
        return mUsesCollection ?
                getCatalog().getDisplayUnitForIdentifierInCollectionOfName(identifier, getName()) :
                getCatalog().getDisplayUnitForIdentifierInShowcaseOfName(identifier, getName());
    }

    protected boolean isValidForDisplayUnit(DisplayUnit displayUnit) {
        // Timestamps are compared in whole seconds, matching how they are stored in the data
        // dictionary.
        int timestamp = BKString.getIntegerValue(BKHashMap.getStringForKey(displayUnit.getDataDict(), "timestamp"));

        DateComponents components = new DateComponents();
        components.day = mNumberOfDays - 1;
        Date lastDate = CalendarUtils.getDateByAddingComponents(CalendarUtils.getCurrentCalendar(), components, mBaseDate);

        // Inclusive bounds. For a 30-day month the last valid day is base plus 29 calendar days.
        return ((timestamp >= (mBaseDate.getTime() / 1000L)) &&
                (timestamp <= (lastDate.getTime() / 1000L)));
    }

    protected boolean isTodayForDisplayUnit(DisplayUnit displayUnit) {
        int timestamp = BKString.getIntegerValue(BKHashMap.getStringForKey(displayUnit.getDataDict(), "timestamp"));

        // Exact equality works because both sides are day-start instants built from year, month
        // and day components.
        return (timestamp == (mToday.getTime() / 1000L));
    }

    protected Date getToday() {
        Calendar calendar = CalendarUtils.getCurrentCalendar();
        int units = CalendarUtils.CalendarUnitYear |
                CalendarUtils.CalendarUnitMonth |
                CalendarUtils.CalendarUnitDay;

        DateComponents components = CalendarUtils.getComponentsFromDate(calendar, units, new Date());
        // Rebuilding from components drops the time of day, leaving the start of today.
        return CalendarUtils.getDateFromComponents(calendar, components);
    }
}
