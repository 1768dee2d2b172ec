/*
 * Loads an RSS feed and shows its items in a jukebox view, and applies its channel data to the
 * existing subviews. updateDisplayUnitsForRange fetches the whole feed through the shared RSS
 * loader. It then pushes the first channel's data into the subviews and replaces mItems with the
 * raw item dictionaries. It calls back the caller's block at the end, whether or not the parse
 * succeeded. The count and index methods read mItems and turn each dictionary into a cached
 * DisplayUnit. Its key comes from an MD5 hash of the item's guid, its link, or a time-based
 * fallback. Each parsed element is read as a list whose first entry holds its text under
 * "__text__" and its attributes under "__attrs__".
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKRssLoader;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class RssJukeboxView extends JukeboxObjectView {
    /**
     * Raw item dictionaries from the last feed that had at least one item. It is created in
     * initAttributes and is only replaced when a feed brings a non-empty item list.
     */
    protected ArrayList<Object> mItems;
    /**
     * Shared by every instance. The atomic increment keeps fallback identifiers made in the same
     * millisecond distinct across threads.
     */
    private static final AtomicInteger sFallbackItemCount = new AtomicInteger();

    public RssJukeboxView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mItems = new ArrayList<Object>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
    }

    @Override
    protected void updateDisplayUnitsForRange(Range range, final RunBlock runBlock) {
        // The range is not used to page: each call loads the whole feed, with mReloadingData
        // passed to the loader and the namespaces taken from the "namespaces" property.
        BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(), getNamespaces(), mReloadingData,
                new RunBlock() {
                    @Override
                    public void run(Object param) {
                        HashMap<String, Object> xmlDict = (HashMap<String, Object>)param;
                        if (xmlDict != null) {
                            HashMap<String, Object> rssDict = BKHashMap.getDictionaryForKey(xmlDict, "rss");
                            ArrayList<Object> channelArray = rssDict != null ? BKHashMap.getArrayForKey(rssDict, "channel") : null;
                            if (channelArray != null && channelArray.size() > 0) {
                                HashMap<String, Object> channelDict = BKArrayList.getDictionaryAtIndex(channelArray, 0);
                                ArrayList<Object> itemArray = channelDict != null ? BKHashMap.getArrayForKey(channelDict, "item") : null;
                                // Subviews are only touched while the view is not destroyed,
                                // because the callback can arrive after teardown.
                                if (channelDict != null && !destroyed()) {
                                    RssJukeboxView.this.updateSubviewsWithChannel(channelDict);
                                }
                                // An empty or missing item list leaves the previous items in place
                                // rather than clearing the view.
                                if (itemArray != null && itemArray.size() > 0) {
                                    RssJukeboxView.this.mItems.clear();
                                    RssJukeboxView.this.mItems.addAll(itemArray);
                                }
                            }
                        }
                        // The caller's block runs on every path, including a null or malformed
                        // feed, so a waiting caller is always released.
                        runBlock.run(null);
                        // Set after every load, whatever the result.
                        RssJukeboxView.this.mNoMoreCell = true;
                    }
                });
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        return mItems.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // Each index is converted on demand, so a unit is built only the first time its identifier
        // misses the cache.
        HashMap<String, Object> item = BKArrayList.getDictionaryAtIndex(mItems, index);
        return getDisplayUnitForItem(item);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // Visits the range in ascending index order, so the list lines up with the requested
        // positions.
        final IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                HashMap<String, Object> item = BKArrayList.getDictionaryAtIndex(mItems, index);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        });
        return displayUnits;
    }

    /**
     * One channel unit is shared by all subviews, and configureControls runs even when no unit
     * could be built.
     */
    protected void updateSubviewsWithChannel(HashMap<String, Object> channelDict) {
        DisplayUnit displayUnit = getDisplayUnitForChannel(channelDict);
        if (displayUnit != null) {
            updateSubviewsWithDisplayUnit(displayUnit);
        }
        configureControls();
    }

    /**
     * A subview that already holds a unit gets the channel data merged into that unit through
     * prependDataDict, and keeps its own identity. A subview without one takes the channel unit
     * itself.
     */
    @Override
    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
        DisplayUnit subviewDisplayUnit = subview.getDisplayUnit();
        if (subviewDisplayUnit != null) {
            subviewDisplayUnit.prependDataDict(displayUnit.getDataDict());
        } else {
            subviewDisplayUnit = displayUnit;
        }
        // The disappear, set, appear sequence makes the subview drop its old state and redraw with
        // the merged data.
        subview.didDisappear();
        subview.setDisplayUnit(subviewDisplayUnit, subview.getCatalog());
        subview.didAppear();
    }

    /**
     * Each channel field that is present is copied under a flat key; pubDate becomes
     * "published-at" and image children become "image.url", "image.title" and "image.link". Only
     * the first element of each field is read.
     */
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channelDict) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String identifier = getIdentifierForChannel(channelDict);
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);

            // Fields that are absent are left out of the data instead of being stored as null.
            ArrayList<Object> titleArray = BKHashMap.getArrayForKey(channelDict, "title");
            if (titleArray != null) {
                HashMap<String, Object> titleDict = (HashMap<String, Object>)BKHashMap.getArrayForKey(channelDict, "title").get(0);
                String title = BKHashMap.getStringForKey(titleDict, "__text__");
                if (title != null) {
                    dataDict.put("title", title);
                }
            }

            ArrayList<Object> linkArray = BKHashMap.getArrayForKey(channelDict, "link");
            if (linkArray != null) {
                HashMap<String, Object> linkDict = (HashMap<String, Object>)linkArray.get(0);
                String link = BKHashMap.getStringForKey(linkDict, "__text__");
                if (link != null) {
                    dataDict.put("link", link);
                }
            }

            ArrayList<Object> descriptionArray = BKHashMap.getArrayForKey(channelDict, "description");
            if (descriptionArray != null) {
                HashMap<String, Object> descriptionDict = (HashMap<String, Object>)descriptionArray.get(0);
                String description = BKHashMap.getStringForKey(descriptionDict, "__text__");
                if (description != null) {
                    dataDict.put("description", description);
                }
            }

            ArrayList<Object> copyrightArray = BKHashMap.getArrayForKey(channelDict, "copyright");
            if (copyrightArray != null) {
                HashMap<String, Object> copyrightDict = (HashMap<String, Object>)copyrightArray.get(0);
                String copyright = BKHashMap.getStringForKey(copyrightDict, "__text__");
                if (copyright != null) {
                    dataDict.put("copyright", copyright);
                }
            }

            ArrayList<Object> pubDateArray = BKHashMap.getArrayForKey(channelDict, "pubDate");
            if (pubDateArray != null) {
                HashMap<String, Object> pubDateDict = (HashMap<String, Object>)pubDateArray.get(0);
                String pubDate = BKHashMap.getStringForKey(pubDateDict, "__text__");
                if (pubDate != null) {
                    dataDict.put("published-at", pubDate);
                }
            }

            ArrayList<Object> imageArray = BKHashMap.getArrayForKey(channelDict, "image");
            if (imageArray != null) {
                HashMap<String, Object> imageDict = (HashMap<String, Object>)imageArray.get(0);

                ArrayList<Object> urlArray = BKHashMap.getArrayForKey(imageDict, "url");
                if (urlArray != null) {
                    HashMap<String, Object> urlDict = (HashMap<String, Object>)urlArray.get(0);
                    String url = BKHashMap.getStringForKey(urlDict, "__text__");
                    if (url != null) {
                        dataDict.put("image.url", url);
                    }
                }

                ArrayList<Object> titleArray2 = BKHashMap.getArrayForKey(imageDict, "title");
                if (titleArray2 != null) {
                    HashMap<String, Object> titleDict2 = (HashMap<String, Object>)titleArray2.get(0);
                    String title = BKHashMap.getStringForKey(titleDict2, "__text__");
                    if (title != null) {
                        dataDict.put("image.title", title);
                    }
                }

                ArrayList<Object> linkArray2 = BKHashMap.getArrayForKey(imageDict, "link");
                if (linkArray2 != null) {
                    HashMap<String, Object> linkDict = (HashMap<String, Object>)linkArray2.get(0);
                    String link = BKHashMap.getStringForKey(linkDict, "__text__");
                    if (link != null) {
                        dataDict.put("image.link", link);
                    }
                }
            }

            // The unit is cached under the channel identifier, so a later feed with the same link
            // returns this unit unchanged.
            displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
            cacheDisplayUnit(displayUnit);
        }
        return displayUnit;
    }

    /**
     * Each item field that is present, using its first element, is copied under a flat key. The
     * enclosure sets the media keys and the URL, and content:encoded also yields the first image
     * source.
     */
    protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> itemDict) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        // A cached unit under the same identifier is returned unchanged, so edits to an item with
        // the same guid do not show until the cache entry is gone.
        String identifier = getIdentifierForItem(itemDict);
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);

            ArrayList<Object> titleArray = BKHashMap.getArrayForKey(itemDict, "title");
            if (titleArray != null) {
                HashMap<String, Object> titleDict = (HashMap<String, Object>)titleArray.get(0);
                String title = BKHashMap.getStringForKey(titleDict, "__text__");
                if (title != null) {
                    dataDict.put("title", title);
                }
            }

            ArrayList<Object> descriptionArray = BKHashMap.getArrayForKey(itemDict, "description");
            if (descriptionArray != null) {
                HashMap<String, Object> descriptionDict = (HashMap<String, Object>)descriptionArray.get(0);
                String description = BKHashMap.getStringForKey(descriptionDict, "__text__");
                if (description != null) {
                    dataDict.put("description", description);
                }
            }

            ArrayList<Object> authorArray = BKHashMap.getArrayForKey(itemDict, "author");
            if (authorArray != null) {
                HashMap<String, Object> authorDict = (HashMap<String, Object>)authorArray.get(0);
                String author = BKHashMap.getStringForKey(authorDict, "__text__");
                if (author != null) {
                    dataDict.put("author", author);
                }
            }

            ArrayList<Object> categoryArray = BKHashMap.getArrayForKey(itemDict, "category");
            if (categoryArray != null) {
                HashMap<String, Object> categoryDict = (HashMap<String, Object>)categoryArray.get(0);
                String category = BKHashMap.getStringForKey(categoryDict, "__text__");
                if (category != null) {
                    dataDict.put("category", category);
                }
            }

            ArrayList<Object> linkArray = BKHashMap.getArrayForKey(itemDict, "link");
            if (linkArray != null) {
                HashMap<String, Object> linkDict = (HashMap<String, Object>)linkArray.get(0);
                String link = BKHashMap.getStringForKey(linkDict, "__text__");
                if (link != null) {
                    dataDict.put("link", link);
                }
            }

            ArrayList<Object> commentsArray = BKHashMap.getArrayForKey(itemDict, "comments");
            if (commentsArray != null) {
                HashMap<String, Object> commentsDict = (HashMap<String, Object>)commentsArray.get(0);
                String comments = BKHashMap.getStringForKey(commentsDict, "__text__");
                if (comments != null) {
                    dataDict.put("comments", comments);
                }
            }

            ArrayList<Object> enclosureArray = BKHashMap.getArrayForKey(itemDict, "enclosure");
            if (enclosureArray != null) {
                HashMap<String, Object> enclosureDict = (HashMap<String, Object>)enclosureArray.get(0);
                HashMap<String, Object> attrsDict = BKHashMap.getDictionaryForKey(enclosureDict, "__attrs__");
                if (attrsDict != null) {
                    // A MIME type such as "audio/mpeg" splits into two parts and gives template
                    // "audio", media.type "audio" and media.subtype "mpeg". A type without exactly
                    // one slash sets none of these keys.
                    ArrayList<String> components = BKString.getComponentsSeparatedByString(BKHashMap.getStringForKey(attrsDict, "type"), "/");
                    if (components.size() == 2) {
                        dataDict.put("template", components.get(0));
                        dataDict.put("media.type", components.get(0));
                        dataDict.put("media.subtype", components.get(1));
                    }

                    // The filename is derived from the enclosure URL, so "url" and "filename" are
                    // either both present or both absent.
                    Uri url = BKHashMap.getURLForKey(attrsDict, "url");
                    if (url != null) {
                        dataDict.put("url", url.toString());
                        dataDict.put("filename", getFilenameForURL(url));
                    }

                    // The enclosure attributes are also added to the data under the "enclosure."
                    // prefix.
                    BKHashMap.addEntriesFromDictionary(dataDict, attrsDict, "enclosure.");
                }
            }

            ArrayList<Object> guidArray = BKHashMap.getArrayForKey(itemDict, "guid");
            if (guidArray != null) {
                HashMap<String, Object> guidDict = (HashMap<String, Object>)guidArray.get(0);
                String guid = BKHashMap.getStringForKey(guidDict, "__text__");
                if (guid != null) {
                    dataDict.put("guid", guid);
                }
            }

            ArrayList<Object> pubDateArray = BKHashMap.getArrayForKey(itemDict, "pubDate");
            if (pubDateArray != null) {
                HashMap<String, Object> pubDateDict = (HashMap<String, Object>)pubDateArray.get(0);
                String pubDate = BKHashMap.getStringForKey(pubDateDict, "__text__");
                if (pubDate != null) {
                    dataDict.put("published-at", pubDate);
                }
            }

            ArrayList<Object> contentEncodedArray = BKHashMap.getArrayForKey(itemDict, "content:encoded");
            if (contentEncodedArray != null) {
                HashMap<String, Object> contentEncodedDict = (HashMap<String, Object>)contentEncodedArray.get(0);
                String contentEncoded = BKHashMap.getStringForKey(contentEncodedDict, "__text__");
                if (contentEncoded != null) {
                    // The source of the first <img> tag becomes the item's image
                    String imgTag = BKString.searchStringWithPattern(contentEncoded, "<img [^>]+>", 0);
                    // Group 1 holds the src value without its quotes; for example, <img
                    // src="a.jpg" alt=""> gives a.jpg.
                    String src = imgTag != null ? BKString.searchStringWithPattern(imgTag, "src=['\"]?([^'\"]+)['\"]?", 1) : null;
                    if (src != null) {
                        dataDict.put("content.image", src);
                    }
                    // The full encoded HTML is kept, whether or not an image source was found.
                    dataDict.put("content.encoded", contentEncoded);
                }
            }

            displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
            cacheDisplayUnit(displayUnit);
        }
        return displayUnit;
    }

    /**
     * A channel's identifier is the MD5 of its link. Without a link it is the MD5 of the current
     * time in milliseconds, which changes from one millisecond to the next, so such a channel unit
     * is not found in the cache on later loads.
     */
    protected String getIdentifierForChannel(HashMap<String, Object> channelDict) {
        ArrayList<Object> linkArray = BKHashMap.getArrayForKey(channelDict, "link");
        if (linkArray != null) {
            HashMap<String, Object> linkDict = (HashMap<String, Object>)linkArray.get(0);
            String link = BKHashMap.getStringForKey(linkDict, "__text__");
            if (link != null) {
                return BKString.md5String(link);
            }
        }
        return BKString.md5String(String.valueOf(new Date().getTime()));
    }

    /**
     * Prefers the guid, then the link, so the same feed item maps to the same cached unit across
     * reloads.
     */
    protected String getIdentifierForItem(HashMap<String, Object> itemDict) {
        ArrayList<Object> guidArray = BKHashMap.getArrayForKey(itemDict, "guid");
        if (guidArray != null) {
            HashMap<String, Object> guidDict = (HashMap<String, Object>)guidArray.get(0);
            String guid = BKHashMap.getStringForKey(guidDict, "__text__");
            if (guid != null) {
                return BKString.md5String(guid);
            }
        }

        ArrayList<Object> linkArray = BKHashMap.getArrayForKey(itemDict, "link");
        if (linkArray != null) {
            HashMap<String, Object> linkDict = (HashMap<String, Object>)linkArray.get(0);
            String link = BKHashMap.getStringForKey(linkDict, "__text__");
            if (link != null) {
                return BKString.md5String(link);
            }
        }

        // The last resort joins the time in milliseconds with a counter, for example
        // "1700000000000-3", so two such items never share an identifier.
        return BKString.md5String(String.valueOf(new Date().getTime()) + "-" + sFallbackItemCount.getAndIncrement());
    }

    /**
     * The "namespaces" property is turned into a string map and passed to the loader for prefixed
     * elements such as content:encoded.
     */
    protected HashMap<String, String> getNamespaces() {
        return BKHashMap.toVariables(paramsForProperty("namespaces"));
    }
}
