/*
 * Shows the device's images from the media store as showcase display units. buildDisplayUnits
 * queries external image content for id, file path, date taken, width and height, sorted by the
 * current sort rule, and stores the rows in mItems. The count, index and range callbacks all read
 * that list, so it must be built first. Each item becomes a DisplayUnit keyed "PHOTOS:<id>" that
 * is built once and then served from the cache. Its data map holds the file URL, the thumbnail
 * URL, the formatted date, and the size as strings.
 */
package net.jalsavo.storebase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

//-----------------------------------------------------------------------------------------------------------
// [CLASS] PhotosObjectView
//-----------------------------------------------------------------------------------------------------------

public class PhotosObjectView extends ShowcaseObjectView {

    //--------------------------------------------------------------------------
    // [PROPERTIES]
    //--------------------------------------------------------------------------

    private ArrayList<ImageAsset> mItems;

    //--------------------------------------------------------------------------
    // [CONSTRUCTOR]
    //--------------------------------------------------------------------------

	public PhotosObjectView(Context context, Rect frame) {
		super(context, frame);
	}

    //--------------------------------------------------------------------------
    // [CLASS METHODS]
    //--------------------------------------------------------------------------

    private class ImageAsset {
        /**
         * The media store _ID as text. It is both the suffix of the cache key and the IMAGE_ID
         * that is bound, and parsed to a long, for the thumbnail lookup.
         */
        public String identifier;
        public String url;
        /**
         * Read from DATE_TAKEN with getLong and passed to new Date, so it is treated as
         * milliseconds since the epoch.
         */
        public long date;
        public int width;
        public int height;
    }

    //--------------------------------------------------------------------------
    // [INITIALIZATION]
    //--------------------------------------------------------------------------

    protected void initAttributes() {
        super.initAttributes();
    }

    protected void buildDisplayUnits() {
        // A fresh list that replaces mItems wholesale at the end; if the query returns no cursor,
        // the list stays empty and the count becomes 0.
        ArrayList<ImageAsset> items = new ArrayList<ImageAsset>();
        String[] projection = new String[] {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT};
        ContentResolver contentResolver = BaseKit.getContentResolver();
        // With a null selection, all external images are returned. The sort order is null unless
        // the rule's key is "date", in which case the provider's default order applies.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, getOrderForSortRule(getSortRule()));
        if (cursor != null) {
            // Column indexes are resolved once, outside the row loop.
            int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int fileColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int widthColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            int heightColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
            // On an empty result moveToFirst is false, the loop is skipped, and the cursor is
            // still closed below.
            if (cursor.moveToFirst()) {
                do {
                    ImageAsset asset = new ImageAsset();
                    asset.identifier = cursor.getString(idColumn);
                    asset.url = "file://" + cursor.getString(fileColumn);
                    asset.date = cursor.getLong(dateColumn);
                    asset.width = cursor.getInt(widthColumn);
                    asset.height = cursor.getInt(heightColumn);
                    items.add(asset);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Assigned only after the cursor is closed and every row has been read.
        this.mItems = items;
    }

    //--------------------------------------------------------------------------
    // [TEMPLATE CALLBACK METHODS]
    //--------------------------------------------------------------------------

    protected int getNumberOfDisplayUnits() {
        // Requires buildDisplayUnits to have run, since mItems is assigned only there.
        return this.mItems.size();
    }

    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must be in 0..size-1; ArrayList.get throws outside that range.
        ImageAsset item = this.mItems.get(index);
        return this.getDisplayUnitForItem(item);
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // The handler adds one unit per enumerated index of the range, so the result follows
        // enumeration order.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            public void run(int index, BooleanPtr stop) {
                ImageAsset item = mItems.get(index);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        });
        return displayUnits;
    }

    //--------------------------------------------------------------------------
    // [DISPLAY UNIT CACHE METHODS]
    //--------------------------------------------------------------------------

    protected DisplayUnit getDisplayUnitForItem(ImageAsset item) {
        HashMap dataDict = new HashMap();
        // The cache key joins the prefix and the id, for example id 42 gives "PHOTOS:42".
        String identifier = String.format("PHOTOS:%s",item.identifier);
        DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(identifier);
        // The data map is filled only on a cache miss; a cached unit is returned as is, so later
        // changes to the asset are not reflected.
        if (displayUnit == null) {
            dataDict.put("id",identifier);
            dataDict.put("url",item.url);
            // The thumbnail URL may be an empty string when no thumbnail row can be found.
            dataDict.put("thumbnail",this.getThumbnailForIdentifier(item.identifier));

            dataDict.put("date",this.getStringFromDate(new Date(item.date)));
            // Width and height are stored as decimal strings, for example 1920 becomes "1920".
            dataDict.put("width",String.valueOf(item.width));
            dataDict.put("height",String.valueOf(item.height));

            // The unit is built under "showcase" and "photos" and cached under the same identifier
            // that was looked up above.
            displayUnit = new DisplayUnit(identifier,"showcase","photos",dataDict);
            this.cacheDisplayUnit(displayUnit);
        }
        return displayUnit;
    }

    //--------------------------------------------------------------------------
    // [PRIVATE METHODS]
    //--------------------------------------------------------------------------

    private String getThumbnailForIdentifier(String identifier) {
        // Returns a file URL for the image's thumbnail, or "" when the provider returns no cursor
        // or no thumbnail row exists even after generation.
        ContentResolver contentResolver = BaseKit.getContentResolver();
        // Only the file path column is requested.
        String[] projection = new String[] {MediaStore.Images.ImageColumns.DATA};
        // The image id is bound through selectionArgs instead of being concatenated into the
        // selection.
        String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
        String[] selectionArgs = new String[] {identifier};
        String sortOrder = null;
        Cursor cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        String url;
        if (cursor != null) {
            if (cursor.moveToFirst() == false) {
                // The identifier came from the numeric _ID column, so it parses; a non-numeric
                // value would throw NumberFormatException.
                long id = Long.parseLong(identifier);
                int kind = MediaStore.Images.Thumbnails.MINI_KIND;
                // Have the media store generate the thumbnail, then look it up again
                MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, kind, null);
                // The first cursor is closed before the second query opens a new one.
                cursor.close();
                // The same query is run again now that generation has been requested.
                cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                // The default when the second query finds no row or returns no cursor.
                url = "";
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int fileColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                        url = "file://" + cursor.getString(fileColumn);
                    }
                    cursor.close();
                }
            } else {
                // The thumbnail already existed, so no generation is needed.
                int fileColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                url = "file://" + cursor.getString(fileColumn);
                cursor.close();
            }
        } else {
            url = "";
        }
        return url;
    }

    private String getOrderForSortRule(CatalogSortRule rule) {
        // A null sortKey is treated as "", so only the exact key "date" produces an order.
        String key = (rule.sortKey!=null ? rule.sortKey : "");
        String order = null;
        if (key.equals("date")) {
            // ASCENDING gives the DATE_TAKEN column with " ASC"; any other sortOrder value gives "
            // DESC".
            order = (rule.sortOrder==StoreCatalog.ShowcaseSortOrder.ASCENDING ? MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC" : MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        }
        // Null for any key other than "date", which leaves the query without an ORDER BY.
        return order;
    }

    private String getStringFromDate(Date date) {
        // A new formatter is created on each call.
        DateFormatter formatter = new DateFormatter();
        // Year-month-day followed by a 24-hour time, each part zero-padded.
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }
}
