/*
 * Shows a showcase of episodes and binds it to a reading series, serving as both the series' data
 * source and its delegate. Each display unit's data dictionary becomes a ReadingTrack holding
 * title, author, stored item, episode and preview flag. Open or preview actions point the series
 * at the chosen index before the action fires. Before that, the view claims the series whenever
 * the series' identifier differs from its own or another delegate is attached; that identifier is
 * built from the view's name and category. The same identifier selects a showcase history list,
 * which records opened tracks and makes recently opened units count as focused cells.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;

public class EpisodeObjectView extends ShowcaseObjectView implements ReadingSeries.DataSource, ReadingSeries.Delegate {
    public EpisodeObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
        // The history list is keyed by the same name:category identifier as the reading series, so
        // it is kept per showcase and category.
        String identifier = getIdentifierForReadingSeries();
        HistoryList historyList = getCatalog().getHistory().getShowcaseHistoryForIdentifier(identifier);
        mHistoryList = historyList;
    }

    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // Units recorded as recent in the history list are reported as focused regardless of the
        // superclass. This needs setObject to have assigned mHistoryList first.
        if (mHistoryList.isRecentItem(displayUnit.getIdentifier())) {
            return true;
        }
        return super.isFocusedCellForDisplayUnit(cell, displayUnit);
    }

    @Override
    public void performAction(String identifier, PapyrusActionParams params) {
        if (identifier.equals("open")) {
            int currentIndex = getIndexOfNextReadingTrack();
            // An index of Integer.MAX_VALUE - 1 comes out of getIndexOfNextReadingTrack only when
            // there are no display units. In that case no track is built and the action is
            // dropped.
            ReadingTrack readingTrack = (currentIndex != Integer.MAX_VALUE - 1)
                    ? getReadingTrackAtIndex(currentIndex)
                    : null;

            if (readingTrack != null) {
                // Reclaims the series when its identifier belongs to another showcase or another
                // delegate is attached, so the series reads its tracks from this view.
                if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this) {
                    configureReadingSeries();
                }

                // Unlike performActionForCell, this path passes the item identifier and episode in
                // params; a null episode is sent as an empty string.
                params.setValueForProperty("item", readingTrack.getItem().getIdentifier());
                params.setValueForProperty("episode", (readingTrack.getEpisode() != null) ? readingTrack.getEpisode() : "");
                getReadingSeries().setCurrentIndex(currentIndex);
                didFireAction(identifier, params);
            }
        } else if (identifier.equals("preview")) {
            int currentIndex = getIndexOfNextReadingTrack();
            ReadingTrack readingTrack = (currentIndex != Integer.MAX_VALUE - 1)
                    ? getReadingTrackAtIndex(currentIndex)
                    : null;

            if (readingTrack != null) {
                if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this) {
                    configureReadingSeries();
                }

                // A track whose preview flag is false is opened in full. For example, preview on a
                // unit with preview set to false fires open.
                if (!readingTrack.isPreview()) {
                    identifier = "open";
                }

                params.setValueForProperty("item", readingTrack.getItem().getIdentifier());
                params.setValueForProperty("episode", (readingTrack.getEpisode() != null) ? readingTrack.getEpisode() : "");
                getReadingSeries().setCurrentIndex(currentIndex);
                didFireAction(identifier, params);
            }
        } else {
            super.performAction(identifier, params);
        }
    }

    @Override
    public void performActionForCell(String identifier, ShowcaseViewCell cell, PapyrusActionParams params) {
        // Cell-level open uses the tapped cell's index directly and sends params unchanged,
        // without item or episode values.
        if (identifier.equals("open")) {
            if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this) {
                configureReadingSeries();
            }

            getReadingSeries().setCurrentIndex(cell.getIndex());
            didFireAction(identifier, params);
        } else if (identifier.equals("preview")) {
            // The track is built here only to read its preview flag; the action may become open
            // exactly as in performAction.
            ReadingTrack readingTrack = getReadingTrackAtIndex(cell.getIndex());

            if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this) {
                configureReadingSeries();
            }

            if (!readingTrack.isPreview()) {
                identifier = "open";
            }

            getReadingSeries().setCurrentIndex(cell.getIndex());
            didFireAction(identifier, params);
        } else {
            super.performActionForCell(identifier, cell, params);
        }
    }

    public void configureReadingSeries() {
        // When the series' current index is anything other than Integer.MAX_VALUE - 1, its data
        // source is cleared first. Identifier, data source and delegate are then set, in that
        // order.
        if (getReadingSeries().getCurrentIndex() != Integer.MAX_VALUE - 1) {
            getReadingSeries().setDataSource(null);
        }

        getReadingSeries().setIdentifier(getIdentifierForReadingSeries());
        getReadingSeries().setDataSource(this);
        getReadingSeries().setDelegate(this);
    }

    public boolean isOwnerForReadingSeries() {
        String identifier = getIdentifierForReadingSeries();
        // A null series identifier never matches, so an unclaimed series always leads callers into
        // configureReadingSeries.
        return (getReadingSeries().getIdentifier() != null && getReadingSeries().getIdentifier().equals(identifier));
    }

    public String getIdentifierForReadingSeries() {
        // For example, name episodes with category id c7 gives episodes:c7, and a name alone gives
        // episodes. No name gives an empty string even when a category is set, so unnamed views
        // share the same empty identifier.
        StringBuilder builder = new StringBuilder();

        if (getName() != null) {
            builder.append(getName());

            if (getCategory() != null) {
                builder.append(":");
                builder.append(getCategory().getIdentifier());
            }
        }

        return builder.toString();
    }

    public int getIndexOfNextReadingTrack() {
        // Falls back to index 0 when getIndexOfFocusedCell returns Integer.MAX_VALUE - 1 and at
        // least one display unit exists; any other index is returned as is.
        int currentIndex = getIndexOfFocusedCell();

        if (currentIndex == Integer.MAX_VALUE - 1) {
            if (getNumberOfDisplayUnits() > 0) {
                currentIndex = 0;
            }
        }

        return currentIndex;
    }

    public ReadingTrack getReadingTrackAtIndex(int index) {
        // Builds a fresh track on each call from the unit's data dictionary. The item is resolved
        // through the books storage, and preview defaults to false when the key is absent.
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        ReadingTrack readingTrack = new ReadingTrack();
        readingTrack.setTitle(BKHashMap.getStringForKey(displayUnit.getDataDict(), "title"));
        readingTrack.setAuthor(BKHashMap.getStringForKey(displayUnit.getDataDict(), "author"));
        readingTrack.setItem(getBooksStorage().getItemForIdentifier(BKHashMap.getStringForKey(displayUnit.getDataDict(), "item")));
        readingTrack.setEpisode(BKHashMap.getStringForKey(displayUnit.getDataDict(), "episode"));
        readingTrack.setPreview(BKHashMap.getBoolForKey(displayUnit.getDataDict(), "preview", false));
        return readingTrack;
    }

    protected String getActionWhenOpenForDisplayUnit(DisplayUnit displayUnit) {
        // Lookup order is the unit's own action, then the view property action-when-open@ followed
        // by the unit's template, then plain action-when-open; an empty string counts as missing
        // at each step. For example, a unit with no action and template wide reads
        // action-when-open@wide first.
        String actionWhenOpen = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");

        if (actionWhenOpen == null || actionWhenOpen.length() == 0) {
            String previousTemplate = getTemplateForDisplayUnit(displayUnit);
            if (previousTemplate != null) {
                if (previousTemplate.length() > 0) {
                    String key = String.format("action-when-open@%s", previousTemplate);
                    if (key != null) {
                        String defaultValue = null;
                        actionWhenOpen = valueForProperty(key, defaultValue);
                    }
                }
            }

            if (actionWhenOpen == null || actionWhenOpen.length() == 0) {
                String defaultValue = null;
                actionWhenOpen = valueForProperty("action-when-open", defaultValue);
            }
        }

        return actionWhenOpen;
    }

    protected HashMap<String, Object> getParamsWhenOpenForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> paramsWhenOpen = null;
        // Uses the same precedence as the action lookup: params parsed from the unit's params
        // string, then params-when-open@ followed by the template, then params-when-open. An empty
        // map counts as missing at each step.
        String paramsString = BKHashMap.getStringForKey(displayUnit.getDataDict(), "params");

        if (paramsString != null) {
            paramsWhenOpen = BKString.toParams(paramsString);
        }

        if (paramsWhenOpen == null || paramsWhenOpen.size() == 0) {
            String previousTemplate = getTemplateForDisplayUnit(displayUnit);
            if (previousTemplate != null) {
                if (previousTemplate.length() > 0) {
                    String key = String.format("params-when-open@%s", previousTemplate);
                    if (key != null) {
                        paramsWhenOpen = paramsForProperty(key);
                    }
                }
            }

            if (paramsWhenOpen == null || paramsWhenOpen.size() == 0) {
                paramsWhenOpen = paramsForProperty("params-when-open");
            }
        }

        return paramsWhenOpen;
    }

    // -------------------------------------------------------------------------
    // ReadingSeries.DataSource
    // -------------------------------------------------------------------------

    @Override
    public int getNumberOfTracksInReadingSeries(ReadingSeries readingSeries) {
        // The series sees one track per display unit, and each track is rebuilt on request by
        // getReadingTrackAtIndex.
        return getNumberOfDisplayUnits();
    }

    @Override
    public ReadingTrack readingSeriesGetTrackAtIndex(ReadingSeries readingSeries, int index) {
        return getReadingTrackAtIndex(index);
    }

    // -------------------------------------------------------------------------
    // ReadingSeries.Delegate
    // -------------------------------------------------------------------------

    @Override
    public void readingSeriesDidOpenTrackAtIndex(ReadingSeries readingSeries, int index) {
        // Opening a track records the unit in the history list, saves it with synchronize and then
        // calls updateStatus; from then on, isFocusedCellForDisplayUnit can report the unit as
        // recent.
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        mHistoryList.recordItem(displayUnit.getIdentifier());
        mHistoryList.synchronize();
        updateStatus();
    }

    @Override
    public boolean readingSeriesShouldPromptOpenTrackAtIndex(ReadingSeries readingSeries, int index) {
        // Prompting stays on unless the view property prompts-when-open is set to false.
        return boolValueForProperty("prompts-when-open", true);
    }

    @Override
    public HashMap<String, Object> readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(ReadingSeries readingSeries, int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        String actionWhenOpen = getActionWhenOpenForDisplayUnit(displayUnit);
        HashMap<String, Object> paramsWhenOpen = getParamsWhenOpenForDisplayUnit(displayUnit);
        // The params are copied into a new map before the action key is added. The action
        // therefore overrides any action entry in params without changing the map that
        // getParamsWhenOpenForDisplayUnit returned.
        HashMap<String, Object> dataDict = new HashMap<>(paramsWhenOpen);

        if (actionWhenOpen != null) {
            dataDict.put("action", actionWhenOpen);
        }

        return dataDict;
    }
}
