/*
 * Lists a bookcase's books, or the marks inside them, as showcase display units chosen by a filter
 * string. setObject reads the bookcase, filter and preview-hiding properties. buildDisplayUnits
 * then fills exactly one of mItemList or mMarkList and sets the other to null. The count, index
 * and range methods dispatch on whichever list is non-null, and they build per-item or per-mark
 * units that are cached by a derived identifier. performAction handles "open", "preview" and
 * "filter", and a filter change rebuilds the units when the view is active.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreItem;

public class MarksObjectView extends ShowcaseObjectView
{
	protected MyBooksItemList mBookcase;
	protected MyBooksItem mItem;
	protected MyBooksGroup mSeries;
	protected ArrayList<HashMap<String,Object>> mMarkList;
	protected ArrayList<String> mItemList;
	private String mFilter;
	private boolean mHidesPreviewItems;

	public MarksObjectView(Context context, Rect rect)
	{
		super(context, rect);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
	{
		// The superclass runs first so that the properties read below are available. Defaults:
		// bookcase "__DEFAULT__", filter "reading", preview items shown. This must run before
		// buildDisplayUnits, which reads mBookcase and mFilter.
		super.setObject(object, helper);
		
		String bookcaseName = valueForProperty("bookcase", "__DEFAULT__");
		mBookcase = getBookcaseForIdentifier(bookcaseName);
		mFilter = valueForProperty("filter", "reading");
		mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
	}

	/**
	 * When the view is not activated, only the field changes, and the new filter takes effect at
	 * the next buildDisplayUnits.
	 */
	public void setFilter(String filter)
	{
		mFilter = filter;

		if (activated())
		{
			// Existing subviews are removed before reloadData so that units from the old filter
			// are not left on screen.
			disappearSubviews();
			reloadData();
		}
	}
	
	@Override
	protected void buildDisplayUnits()
	{
		// In series mode the history list's identifier names the series. "unfolds-marks" then
		// chooses one row per mark over one row per book.
		if (isSeriesMode() && mHistoryList != null)
		{
			mSeries = getSeriesForIdentifier(mHistoryList.getIdentifier(), mBookcase);
			
			if (boolValueForProperty("unfolds-marks", false))
			{
				mMarkList = getMarkListForSeries(mSeries, mFilter);
				mItemList = null;
			}
			else
			{
				mItemList = getItemListForSeries(mSeries, mFilter);
				mMarkList = null;
			}
		}
		else
		{
			// An "item" property limits the view to that single book's marks. mItem is set only
			// here and is then used by getDisplayUnitForSubviews.
			String itemName = valueForProperty("item", null);
			if (itemName != null)
			{
				mItem = getItemForIdentifierInBookcase(itemName, mBookcase);
				mMarkList = getMarkListForItem(mItem, mFilter);
				mItemList = null;
			}
			else if (boolValueForProperty("unfolds-marks", false))
			{
				mMarkList = getMarkListForBookcase(mBookcase, mFilter);
				mItemList = null;
			}
			else
			{
				mItemList = getItemListForBookcase(mBookcase, mFilter);
				mMarkList = null;
			}
		}
	}

	@Override
	protected void removeDisplayUnit(DisplayUnit displayUnit)
	{
		super.removeDisplayUnit(displayUnit);
	}

	@Override
	protected DisplayUnit getDisplayUnitForSubviews()
	{
		if (mItem != null)
			return getDisplayUnitForItem(mItem);
		return super.getDisplayUnitForSubviews();
	}

	@Override
	protected int getNumberOfDisplayUnits()
	{
		// buildDisplayUnits must run first. When mItemList is null, mMarkList is used and is
		// expected to be non-null.
		return mItemList != null ? getNumberOfDisplayUnitsForItemList(mItemList) : getNumberOfDisplayUnitsForMarkList(mMarkList);
	}

	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index)
	{
		return mItemList != null ? getDisplayUnitAtIndexForItemList(index, mItemList) : getDisplayUnitAtIndexForMarkList(index, mMarkList);
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range)
	{
		return mItemList != null ? getDisplayUnitsAtRangeForItemList(range, mItemList) : getDisplayUnitsAtRangeForMarkList(range, mMarkList);
	}

	@Override
	protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemList)
	{
		// A view named "__DEFAULT__" shows every listed item. Other names defer to the
		// superclass's own counting.
		return (getName().equals("__DEFAULT__")) ? itemList.size() : super.getNumberOfDisplayUnitsForItemList(itemList);
	}

	@Override
	protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemList)
	{
		DisplayUnit displayUnit;

		if (getName().equals("__DEFAULT__"))
		{
			String itemName = itemList.get(index);
			// Items are looked up in global storage by identifier, not in mBookcase.
			MyBooksItem item = mBooksStorage.getItemForIdentifier(itemName);
			displayUnit = getDisplayUnitForItem(item);
		}
		else
		{
			displayUnit = super.getDisplayUnitAtIndexForItemList(index, itemList);
		}

		return displayUnit;
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(Range range, ArrayList<String> itemList)
	{
		ArrayList<DisplayUnit> displayUnits;

		if (getName().equals("__DEFAULT__"))
		{
			displayUnits = new ArrayList<DisplayUnit>();

			// Indexes run from range.location up to, but not including, range.getMax(). Each index
			// must lie inside itemList.
			for (int i = (int)range.location; i < range.getMax(); i++)
			{
				String itemName = itemList.get(i);
				MyBooksItem item = mBooksStorage.getItemForIdentifier(itemName);
				
				displayUnits.add(getDisplayUnitForItem(item));
			}
		}

		else
		{
			displayUnits = super.getDisplayUnitsAtRangeForItemList(range, itemList);
		}

		return displayUnits;
	}

	protected int getNumberOfDisplayUnitsForMarkList(ArrayList<HashMap<String,Object>> markList)
	{
		return markList.size();
	}

	protected DisplayUnit getDisplayUnitAtIndexForMarkList(int index, ArrayList<HashMap<String,Object>> markList)
	{
		// Each entry built by getMarkListForItem holds the owning item under "item" and the mark
		// under "mark".
		HashMap<String,Object> markDict = BKArrayList.getDictionaryAtIndex(markList, index);
		MyBooksItem item = (MyBooksItem)markDict.get("item");
		PapyrusMark mark = (PapyrusMark)markDict.get("mark");
		return getDisplayUnitForMark(mark, item);
	}

	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForMarkList(Range range, ArrayList<HashMap<String,Object>> markList)
	{
		ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
		
		// Same bounds rule as the item-list range: every index from location up to getMax must
		// exist in markList.
		for (int i = (int)range.location; i < range.getMax(); i++)
		{
			HashMap<String,Object> markDict = BKArrayList.getDictionaryAtIndex(markList, i);
			MyBooksItem item = (MyBooksItem)markDict.get("item");
			PapyrusMark mark = (PapyrusMark)markDict.get("mark");
			
			displayUnits.add(getDisplayUnitForMark(mark, item));
		}
		
		return displayUnits;
	}

	@Override
	public HashMap<String,String> getTemplateVariables()
	{
		HashMap<String,String> dict = super.getTemplateVariables();

		if (dict == null)
			dict = null;

		return dict;
	}

	@Override
	public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit)
	{
		HashMap<String,String> dict = super.getTemplateVariablesForDisplayUnit(displayUnit);

		if (dict == null)
			dict = new HashMap<String, String>();

		return dict;
	}

	@Override
	public HashMap<String,String> getEnvironment()
	{
		HashMap<String,String> dict = super.getEnvironment();

		if (dict == null)
			dict = new HashMap<String,String>();

		// Exposes the current filter string as FILTER. This runs after the null check, so the put
		// always has a map.
		dict.put("FILTER", mFilter);
		
		return dict;
	}

	@Override
	public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit)
	{
		HashMap<String,String> dict = super.getEnvironmentForDisplayUnit(displayUnit);

		if (dict == null)
			dict = new HashMap<String,String>();

		return dict;
	}

	@Override
	public void performAction(String actionType, PapyrusActionParams actionParams)
	{
		if (actionType.equals("open"))
		{
			// Without an "item" parameter the action is ignored. A named item is expected to exist
			// in storage.
			String itemName = actionParams.valueForProperty("item");
			if (itemName != null)
			{
				MyBooksItem item = mBooksStorage.getItemForIdentifier(itemName);
				// If no "location" is given, the item's current recent location is reused. In that
				// case the call below only refreshes the timestamp.
				int location = actionParams.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null));

				item.setRecentLocationForEpisode(location, item.getVolume(), null, new Date());
				
				// Writes the item's own identifier back into the params before firing.
				actionParams.setValueForProperty("item", item.getIdentifier());
				
				didFireAction(actionType, actionParams);
			}
		}
		else if (actionType.equals("preview"))
		{
			String itemName = actionParams.valueForProperty("item");
			if (itemName != null)
			{
				MyBooksItem item = mBooksStorage.getItemForIdentifier(itemName);
				int location = actionParams.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null));

				item.setRecentLocationForEpisode(location, item.getVolume(), null, new Date());
				
				actionParams.setValueForProperty("item", item.getIdentifier());
				
				StoreItem product = getMainStore().getItemForIdentifier(item.getIdentifier());
				
				// A preview of an already purchased product opens the full item instead
				String localActionType;
				// getPurchasedProductContainsItem returning non-null is treated as ownership. The
				// action is then fired as "open", with the same params.
				if (product != null && getPurchasedProductContainsItem(product) != null)
					localActionType = "open";
				else
					localActionType = actionType;
				
				didFireAction(localActionType, actionParams);
			}
		}
		else if (actionType.equals("filter"))
		{
			String filter = actionParams.valueForProperty("filter");
			// A missing "filter" parameter leaves the current filter unchanged.
			if (filter != null)
				setFilter(filter);
		}
		else
		{
			super.performAction(actionType, actionParams);
		}
	}

	protected ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter)
	{
		ArrayList<String> itemList = new ArrayList<String>();
		// With "unfolds-series" set, a group contributes its filtered members in place of itself.
		// Otherwise the group is tested like any single item.
		boolean unfoldsSeries = this.boolValueForProperty("unfolds-series", false);

		for (MyBooksItem item : bookcase.getItems())
		{
			if (item instanceof MyBooksGroup && unfoldsSeries == true)
			{
				MyBooksGroup series = (MyBooksGroup)item;
				// Member identifiers are appended in group order, so the result keeps bookcase
				// order with series expanded inline.
				itemList.addAll(getItemListForSeries(series, filter));
			}
			else
			{
				if (this.isItemFiltered(item, filter))
					itemList.add(item.getIdentifier());
			}
		}

		return itemList;
	}

	protected ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter)
	{
		ArrayList<String> itemList = new ArrayList<String>();

		for (MyBooksItem item : series.getItems())
		{
			if (this.isItemFiltered(item, filter))
				itemList.add(item.getIdentifier());
		}

		return itemList;
	}

	protected ArrayList<HashMap<String,Object>> getMarkListForBookcase(MyBooksItemList bookcase, String filter)
	{
		ArrayList<HashMap<String,Object>> markList = new ArrayList<HashMap<String,Object>>();

		for (MyBooksItem item : bookcase.getItems())
		{
			// Unlike getItemListForBookcase, groups are always expanded here, whatever
			// "unfolds-series" says.
			if (item instanceof MyBooksGroup)
			{
				MyBooksGroup series = (MyBooksGroup)item;
				markList.addAll(getMarkListForSeries(series, filter));
			}
			else
			{
				// The item must pass the item-level test before its marks are tested one by one.
				if (isItemFiltered(item, filter))
					markList.addAll(getMarkListForItem(item, filter));
			}
		}

		return markList;
	}

	protected ArrayList<HashMap<String,Object>> getMarkListForSeries(MyBooksGroup series, String filter)
	{
		ArrayList<HashMap<String,Object>> markList = new ArrayList<HashMap<String,Object>>();

		for (MyBooksItem item : series.getItems())
		{
			if (this.isItemFiltered(item, filter))
				markList.addAll(getMarkListForItem(item, filter));
		}

		return markList;
	}

	protected ArrayList<HashMap<String,Object>> getMarkListForItem(MyBooksItem item, String filter)
	{
		ArrayList<HashMap<String,Object>> markList = new ArrayList<HashMap<String,Object>>();

		int markCount = item.getNumberOfMarks();
		for (int i = 0; i < markCount; i++)
		{
			// Each mark is wrapped with its owning item, because getDisplayUnitForMark needs the
			// item's identifier and volume.
			HashMap<String,Object> markDict = new HashMap<String,Object>();
			PapyrusMark mark = item.getMarkAtIndex(i);
			markDict.put("item", item);
			markDict.put("mark", mark);
			
			if (this.isMarkFiltered(mark, filter))
				markList.add(markDict);
		}

		return markList;
	}

	protected boolean isItemFiltered(MyBooksItem item, String filter)
	{
		boolean isFiltered = false;
		
		// Hidden preview items are rejected before the filter is looked at. An unrecognised filter
		// string leaves the result false.
		if (mHidesPreviewItems && item.getType().equals("preview"))
			return false;
		
		if (filter.equals("reading"))
			isFiltered = item.hasReadingMarks();
		
		else if (filter.equals("memo"))
			isFiltered = item.getNumberOfMemos() > 0;
		
		else if (filter.equals("highlight"))
			isFiltered = item.getNumberOfHighlights() > 0;
		
		else if (filter.equals("bookmark"))
			isFiltered = item.getNumberOfBookmarks() > 0;
		
		else if (filter.equals("clip"))
			isFiltered = item.getNumberOfClipMarks() > 0;
		
		else if (filter.equals("question"))
			isFiltered = item.getNumberOfQuestionMarks() > 0;
		
		else if (filter.equals("all"))
			isFiltered = true;
		
		return isFiltered;
	}

	protected boolean isMarkFiltered(PapyrusMark mark, String filter)
	{
		boolean isFiltered = false;

		if (filter.equals("reading"))
		{
			// "reading" accepts marks whose type is "bookmark" or "highlight", including
			// highlights that carry a note.
			ArrayList<String> markTypes = BKArrayList.getArrayWithObjects(new String[] { "bookmark", "highlight" });
			for (String markType : markTypes)
			{
				if (mark.getType().equals(markType))
				{
					isFiltered = true;
					break;
				}
			}
		}
		
		// Highlights without a note count as highlights, those with a note as memos
		else if (filter.equals("highlight"))
		{
			// Marks that are not PapyrusHighlight never match "highlight" or "memo". Those
			// branches also stop the type comparison below from running.
			if (mark instanceof PapyrusHighlight)
				isFiltered = ((PapyrusHighlight)mark).getNoteText().length() == 0;
		}
		
		else if (filter.equals("memo"))
		{
			if (mark instanceof PapyrusHighlight)
				isFiltered = ((PapyrusHighlight)mark).getNoteText().length() > 0;
		}
		
		else if (filter.equals(mark.getType()) || filter.equals("all"))
		{
			// Any other filter matches a mark whose type string equals it exactly, and "all"
			// matches every mark.
			isFiltered = true;
		}
			
		return isFiltered;
	}

	@Override
	protected MyBooksItemList getBookcaseForIdentifier(String identifier)
	{
		// An unknown identifier falls back to the default bookcase instead of leaving mBookcase
		// null.
		MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
		if (bookcase == null)
			bookcase = getBookcaseStorage().getDefaultBookcase();
		return bookcase;
	}

	protected MyBooksGroup getSeriesForIdentifier(String identifier, MyBooksItemList bookcase)
	{
		MyBooksItem item = bookcase.getItemForIdentifier(identifier);
		// When the bookcase holds no group under that identifier, a new MyBooksGroup is created
		// from the identifier and the main store.
		return (item instanceof MyBooksGroup) ? (MyBooksGroup)item : new MyBooksGroup(identifier, getMainStore());
	}

	@Override
	protected MyBooksItem getItemForIdentifierInBookcase(String identifier, MyBooksItemList bookcase)
	{
		MyBooksItem item = bookcase.getItemForIdentifier(identifier);
		// Items missing from the given bookcase are looked up in global storage.
		if (item == null)
			item = mBooksStorage.getItemForIdentifier(identifier);
		return item;
	}

	protected DisplayUnit getDisplayUnitForItem(MyBooksItem item)
	{
		HashMap<String,Object> dataDict = new HashMap<String,Object>();
		String identifier = String.format("MARKS:%s", item.getIdentifier());
		// A cached unit is returned unchanged. Its counts and progress therefore stay as they were
		// when it was first built, until the cache drops it.
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

		if (displayUnit == null)
		{
			dataDict.put("id", identifier);
			dataDict.put("item", item.getIdentifier());
			
			if (item.getTitle() != null)
				dataDict.put("title", item.getTitle());
			if (item.getAuthor() != null)
				dataDict.put("author", item.getAuthor());
			
			String readingProgress = "UNDEFINED";
			// Progress is scaled to a percentage: 0.25 becomes "25.0". An item with volume 0 or
			// less gets "UNDEFINED".
			if (item.getVolume() > 0)
				readingProgress = String.valueOf(item.getReadingProgress() * 100.0f);

			dataDict.put("reading-progress", readingProgress);
			dataDict.put("bookmark-count", String.valueOf(item.getNumberOfBookmarks()));
			dataDict.put("highlight-count", String.valueOf(item.getNumberOfHighlights()));
			dataDict.put("memo-count", String.valueOf(item.getNumberOfMemos()));
			dataDict.put("clip-count", String.valueOf(item.getNumberOfClipMarks()));
			dataDict.put("question-count", String.valueOf(item.getNumberOfQuestionMarks()));
			
			displayUnit = new DisplayUnit(identifier, "showcase", "marks", dataDict);
			cacheDisplayUnit(displayUnit);
		}

		return displayUnit;
	}

	protected DisplayUnit getDisplayUnitForMark(PapyrusMark mark, MyBooksItem item)
	{
		HashMap<String,Object> dataDict = new HashMap<String,Object>();
		// Units are cached under the item identifier and the mark type, location and length.
		String identifier = String.format("MARK:%s:%s:%d:%d", item.getIdentifier(), mark.getType(), mark.getLocation(), mark.getLength());
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

		if (displayUnit == null)
		{
			dataDict.put("id", identifier);
			dataDict.put("item", item.getIdentifier());
			dataDict.put("type", mark.getType());
			dataDict.put("template", mark.getType());
			dataDict.put("created-at", this.getStringFromDate(mark.getMarkedTime()));
			dataDict.put("location", String.valueOf(mark.getLocation()));
			dataDict.put("length", String.valueOf(mark.getLength()));
			dataDict.put("contents", mark.getPreviewText());
			
			if (item.getVolume() > 0)
			{
				// Position as a percentage of the item: location 500 in volume 2000 gives 0.25,
				// stored as "25.0". The value is omitted when volume is 0 or less.
				float position = (float)mark.getLocation() / (float)item.getVolume();
				dataDict.put("position", String.valueOf(position * 100.0f));
			}

			if (mark instanceof PapyrusReadingMark)
			{
				if (mark instanceof PapyrusHighlight)
				{
					PapyrusHighlight highlight = (PapyrusHighlight)mark;
	
					// The colour index is shifted by one, so index 0 is stored as "1".
					dataDict.put("color", String.valueOf(highlight.getColorIndex() + 1));
	
					if (highlight.getNoteText().length() > 0)
					{
						// A highlight with a note overrides the "type" and "template" put above
						// with "memo". This is the same split that isMarkFiltered uses.
						dataDict.put("type", "memo");
						dataDict.put("template", "memo");
						dataDict.put("memo", highlight.getNoteText());
					}
				}
			}

			if (mark instanceof PapyrusInputMark)
			{
				PapyrusInputMark inputMark = (PapyrusInputMark)mark;
				// Input marks add their points and a yes/no answer flag on top of the common
				// fields.
				dataDict.put("points", String.valueOf(inputMark.getPoints()));
				dataDict.put("right-answer", (inputMark.isRightAnswer()) ? "yes" : "no");
			}

			displayUnit = new DisplayUnit(identifier, "showcase", "marks", dataDict);
			cacheDisplayUnit(displayUnit);
		}

		return displayUnit;
	}

	protected String getStringFromDate(Date date)
	{
		// A new formatter is made on each call. The pattern uses a 24-hour clock, for example
		// "yyyy-MM-dd HH:mm:ss".
		DateFormatter dateFormatter = new DateFormatter();
		dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormatter.getStringFromDate(date);
	}

}
