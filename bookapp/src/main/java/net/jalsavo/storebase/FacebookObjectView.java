/*
 * Shows either the posts of a page or the attachments of a post as showcase display units.
 * setObject reads the page, post and field properties, and setOwner binds the shared store.
 * updateDisplayUnitsForRange asks that store for one range of items. Its callback appends the raw
 * maps to mItems, or replaces them when the range starts at zero, and then signals the caller. The
 * count and display-unit getters read mItems and turn each map into a cached DisplayUnit. A set
 * page takes precedence over a post in both fetching and mapping, and setOwner must run before any
 * range load because the store is dereferenced there.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.venders.facebook.FacebookStore;

public class FacebookObjectView extends ShowcaseObjectView
{
    /**
     * Raw values of the page, post and field properties; each is null when the property is absent,
     * and which one is non-null selects the mode.
     */
    private String mPage;
    private String mPost;
    private String mField;
    protected FacebookStore mFacebookStore;
    /**
     * Raw item maps accumulated across range loads; the position in this list is the display-unit
     * index used by the getters.
     */
    protected ArrayList<Object> mItems;
    
    public FacebookObjectView(Context context, Rect frame)
    {
        super(context, frame);
    }
    
    @Override
    protected void initAttributes()
    {
        super.initAttributes();
        
        // Created here so the list exists before any count query or load arrives.
        this.mItems = new ArrayList<Object>();
    }
    
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        super.setObject(object, objectHelper);
        
        this.mPage = valueForProperty("page", null);
        this.mPost = valueForProperty("post", null);
        this.mField = valueForProperty("field", null);;
    }
    
    @Override
    public void setOwner(View owner)
    {
        super.setOwner(owner);
        
        // Assigned here rather than in setObject, so range loads only work once an owner has been
        // set.
        this.mFacebookStore = FacebookStore.getMainStore();
    }
    
    @Override
    public void reloadData()
    {
        super.reloadData();
        
        if (this.mPage != null) {
            
        } else if(this.mPost != null) {
            
        }
    }
    
    @Override
    protected void resetMoreData()
    {
        // Dropping the accumulated items makes the next range load start from an empty list.
        this.mItems.clear();
    }
    
    @Override
    protected void updateDisplayUnitsForRange(final Range range, final RunBlock handler)
    {
        // Page is checked before post, matching getDisplayUnitForCellWithItem, so the stored items
        // are always mapped with the builder for their own kind.
        if (this.mPage != null) {
            this.mFacebookStore.queryPostsForPage(this.mPage, range, new RunBlock() {
                @Override
                public void run(Object param)
                {
                    ArrayList<Object> posts = (ArrayList<Object>)param;
                    
                    // A range starting at zero is a fresh first load, so earlier items are
                    // replaced rather than duplicated; later ranges append, so loading (0,20) then
                    // (20,20) leaves 40 items.
                    if (range.location == 0) {
                        mItems.clear();
                    }
                    
                    for (Object post : BKArrayList.safeArray(posts)) {
                        mItems.add(post);
                    }
                    
                    // The handler runs whether or not anything was added, so the caller always
                    // learns the load finished.
                    handler.run(null);
                }
            });
        } else if(this.mPost != null && this.mField != null && (this.mField.equals("attachment") || this.mField.equals("attachmet"))) {
            this.mFacebookStore.queryAttachmentsForPost(this.mPost, range, new RunBlock() {
                @Override
                public void run(Object param)
                {
                    ArrayList<Object> attachments = (ArrayList<Object>)param;
                    // Unfolding happens before the clear and append, so mItems holds the flattened
                    // list.
                    attachments = unfoldAttachments(attachments);
                    
                    if (range.location == 0) {
                        mItems.clear();
                    }
                    
                    for (Object attachment : BKArrayList.safeArray(attachments)) {
                        mItems.add(attachment);
                    }
                    
                    handler.run(null);
                }
            });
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
        // Items are read as string-keyed maps; the unit itself comes from the per-mode builder.
        HashMap<String,Object> item = (HashMap<String,Object>)this.mItems.get(index);
        return getDisplayUnitForCellWithItem(item);
    }
    
    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range)
    {
        // Units are built in ascending index order over the range, each through the same cached
        // builder as single-index lookups.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop)
            {
                HashMap<String,Object> item = (HashMap<String,Object>)mItems.get(index);
                displayUnits.add(getDisplayUnitForCellWithItem(item));
            }
        });
        
        return displayUnits;
    }
    
    private DisplayUnit getDisplayUnitForCellWithItem(HashMap<String,Object> item)
    {
        // Stays null when neither page nor post is set.
        DisplayUnit displayUnit = null;
        
        if (this.mPage != null) {
            displayUnit = getDisplayUnitForPost(item);
        } else if (this.mPost != null) {
            displayUnit = getDisplayUnitForAttachment(item);
        }
        
        return displayUnit;
    }
    
    private DisplayUnit getDisplayUnitForSubviewWithItem(HashMap<String,Object> item)
    {
        return null;
    }
    
    /**
     * A lone attachment that carries subattachments is replaced by their data list, so one
     * album-like entry with three subattachments yields three items; lists of zero or several
     * attachments are returned unchanged.
     */
    private ArrayList<Object> unfoldAttachments(ArrayList<Object> attachments)
    {
        if (attachments.size() == 1) {
            HashMap<String,Object> subattachments;
            subattachments = BKHashMap.getDictionaryForKey(BKArrayList.getDictionaryAtIndex(attachments, 0), "subattachments");
            if (subattachments != null) {
                attachments = BKHashMap.getArrayForKey(subattachments, "data");
            }
        }
        
        return attachments;
    }
    
    private DisplayUnit getDisplayUnitForPost(HashMap<String,Object> post)
    {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        DisplayUnit displayUnit = null;
        
        String identifier = BKHashMap.getStringForKey(post, "id");
        
        // A cache hit returns the earlier unit as is, so a post whose fields later change keeps
        // its first rendering while the id stays the same.
        displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            // The post type is written as both type and template, so the template is chosen by
            // post type.
            dataDict.put("type", BKHashMap.getStringForKey(post, "type"));
            dataDict.put("template", BKHashMap.getStringForKey(post, "type"));
            dataDict.put("created-at", BKHashMap.getStringForKey(post, "created_time"));
            
            // message（テキスト）
            if (BKHashMap.getStringForKey(post, "message") != null) {
                dataDict.put("message", BKHashMap.getStringForKey(post, "message"));
            }
            
            // story（キャプション）
            if (BKHashMap.getStringForKey(post, "story") != null) {
                dataDict.put("story", BKHashMap.getStringForKey(post, "story"));
            }
            
            // source（メディア）
            if (BKHashMap.getStringForKey(post, "source") != null) {
                dataDict.put("source", BKHashMap.getStringForKey(post, "source"));
            }
            
            // Built and cached under the post id, so the next lookup for the same id skips
            // rebuilding.
            displayUnit = new DisplayUnit(identifier, "showcase", "facebook", dataDict);
            this.cacheDisplayUnit(displayUnit);
        }
        
        return displayUnit;
    }
    
    private DisplayUnit getDisplayUnitForAttachment(HashMap<String,Object> attachment)
    {
        DisplayUnit displayUnit = null;
        HashMap<String,Object> targetDict;
        HashMap<String,Object> dataDict;
        HashMap<String,Object> mediaDict;
        HashMap<String,Object> imageDict;
        Uri url;
        
        targetDict = BKHashMap.getDictionaryForKey(attachment, "target");
        
        // The target id is preferred as the cache key.
        String identifier = BKHashMap.getStringForKey(targetDict, "id");
        
        if (identifier == null) {
            // Without an id, the MD5 of the target url (empty string when absent) is used, so
            // attachments sharing a url share one cached unit.
            identifier = BKString.md5String(BKHashMap.getStringForKey(targetDict, "url", ""));
        }
        
        displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        
        if (displayUnit == null) {
            dataDict = new HashMap<String,Object>();
            dataDict.put("id", identifier);
            dataDict.put("type", BKHashMap.getStringForKey(targetDict, "type"));
            dataDict.put("template", BKHashMap.getStringForKey(targetDict, "type"));
            
            // url
            url = BKHashMap.getURLForKey(targetDict, "url");
            // Only added when the url parses, so templates see a missing key rather than a null
            // value.
            if (url != null) {
                dataDict.put("url", url.toString());
            }
            
            // image
            mediaDict = BKHashMap.getDictionaryForKey(attachment, "media");
            if (mediaDict != null) {
                imageDict = BKHashMap.getDictionaryForKey(mediaDict, "image");
                if (imageDict != null) {
                    // Width and height are read as numbers and stored as strings; the ratio is
                    // width over height, so 1200 by 800 gives 1.5.
                    int width = BKHashMap.getNumberForKey(imageDict, "width").intValue();
                    int height = BKHashMap.getNumberForKey(imageDict, "height").intValue();
                    float ratio = (float)width / height;
                    
                    dataDict.put("image.src", BKHashMap.getStringForKey(imageDict, "src"));
                    dataDict.put("image.width", String.valueOf(width));
                    dataDict.put("image.height", String.valueOf(height));
                    dataDict.put("image.ratio", String.valueOf(ratio));
                }
            }
            
            // Cached under the identifier chosen above, either the id or the url hash.
            displayUnit = new DisplayUnit(identifier, "showcase", "facebook", dataDict);
            this.cacheDisplayUnit(displayUnit);
        }
        
        return displayUnit;
    }
}
