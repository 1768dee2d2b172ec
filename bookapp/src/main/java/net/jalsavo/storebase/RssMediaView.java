/*
 * Shows an RSS feed as showcase display units. updateDisplayUnitsForRange fetches and parses the
 * feed through the shared BKRssLoader, keeps the item dictionaries of the first channel in mItems,
 * and pushes that channel's data into the existing subviews. Channel and item dictionaries become
 * DisplayUnit objects whose data dicts hold flat keys such as title, link, published-at or
 * media.type, taken from the text of the first matching child element. Each unit is keyed by an
 * MD5 identifier and is looked up in the unit cache before it is built, so later calls reuse it.
 * The index-based accessors read only from mItems, so they report nothing until a load has
 * delivered items.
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

public class RssMediaView extends MediaObjectView {
    /**
     * Raw parsed item dictionaries of the first channel, in feed order; position i here is display
     * unit i. It is created empty in initAttributes and replaced only by a load that yields at
     * least one item.
     */
    protected ArrayList<Object> mItems;
    /**
     * Static, so the count is shared by every instance. It is appended to the time-based fallback
     * identifier so that two items hashed in the same millisecond still get distinct identifiers.
     */
    private static final AtomicInteger sFallbackItemCount = new AtomicInteger();

    public RssMediaView(Context context, Rect frame) {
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
    protected void updateDisplayUnitsForRange(Range range, RunBlock handler) {
        BKRssLoader rssLoader = BKRssLoader.getSharedLoader();
        // The loader also receives the namespace map and mReloadingData. The completion block
        // below runs with the parsed tree, or null when nothing was parsed.
        rssLoader.loadRssAtURL(getDataURL(), getNamespaces(), mReloadingData, new RunBlock() {
            @SuppressWarnings("unchecked")
            @Override
            public void run(Object param) {
                // The tree read here maps each element name to a list of child dictionaries.
                // Element text sits under "__text__" and attributes sit under "__attrs__", which
                // is how every lookup in this class reads it.
                HashMap<String, Object> xmlDict = (HashMap)param;
                if (xmlDict != null) {
                    HashMap<String, Object> rss = BKHashMap.getDictionaryForKey(xmlDict, "rss");
                    ArrayList<Object> channels = rss != null ? BKHashMap.getArrayForKey(rss, "channel") : null;
                    if (channels != null && channels.size() > 0) {
                        HashMap<String, Object> channel = BKArrayList.getDictionaryAtIndex(channels, 0);
                        ArrayList<Object> items = channel != null ? BKHashMap.getArrayForKey(channel, "item") : null;
                        // update subviews with first channel
                        if (channel != null && !destroyed()) {
                            updateSubviewsWithChannel(channel);
                        }
                        // update items
                        if (items != null && items.size() > 0) {
                            mItems.clear();
                            mItems.addAll(items);
                        }
                    }
                }
                // The handler runs on every path, including a null tree or a feed with no channel,
                // so callers always get their completion. mNoMoreCell is set to true only after
                // the handler has returned.
                handler.run(null);
                mNoMoreCell = true;
            }
        });
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // Zero before the first successful load, because mItems starts empty.
        return mItems.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The unit is looked up in the cache by identifier. Repeated calls for an item with a guid
        // or link therefore return the same object.
        HashMap<String, Object> item = BKArrayList.getDictionaryAtIndex(mItems, index);
        return getDisplayUnitForItem(item);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // For a range covering indexes 2 to 4, the block runs for 2, 3 and 4 in order. It never
        // sets stop, so every index in the range is turned into a unit.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int position, BooleanPtr stop) {
                HashMap<String, Object> item = BKArrayList.getDictionaryAtIndex(mItems, position);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        });
        return displayUnits;
    }

    /**
     * The channel unit is merged into each subview, and configureControls runs afterwards whether
     * or not a unit was produced.
     */
    protected void updateSubviewsWithChannel(HashMap<String, Object> channel) {
        DisplayUnit displayUnit = getDisplayUnitForChannel(channel);
        if (displayUnit != null) {
            updateSubviewsWithDisplayUnit(displayUnit);
        }
        configureControls();
    }

    @Override
    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
        // merge two display units into one
        DisplayUnit mergedDisplayUnit = subview.getDisplayUnit();
        if (mergedDisplayUnit != null) {
            // The subview's current unit receives the new data through prependDataDict and is
            // changed in place. The subview keeps a single unit that carries both sets of data,
            // and that unit may also be the cached one.
            mergedDisplayUnit.prependDataDict(displayUnit.getDataDict());
        } else {
            mergedDisplayUnit = displayUnit;
        }

        // The subview is told it disappears before its unit is swapped and that it appears again
        // afterwards, so it refreshes with the merged data.
        subview.didDisappear();
        subview.setDisplayUnit(mergedDisplayUnit, subview.getCatalog());
        subview.didAppear();
    }

    /**
     * On a cache miss, each field is the "__text__" of the first element under its key. For
     * channel {"title": [{"__text__": "News"}]}, the data dict gets title "News". Keys with no
     * element or no text are left out of the data dict.
     */
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();

        String identifier = getIdentifierForChannel(channel);
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit == null) {
            dataDict.put("id", identifier);

            if (BKHashMap.getArrayForKey(channel, "title") != null) {
                String titleText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "title").get(0), "__text__");
                if (titleText != null) {
                    dataDict.put("title", titleText);
                }
            }

            if (BKHashMap.getArrayForKey(channel, "link") != null) {
                String linkText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "link").get(0), "__text__");
                if (linkText != null) {
                    dataDict.put("link", linkText);
                }
            }

            if (BKHashMap.getArrayForKey(channel, "description") != null) {
                String descriptionText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "description").get(0), "__text__");
                if (descriptionText != null) {
                    dataDict.put("description", descriptionText);
                }
            }

            if (BKHashMap.getArrayForKey(channel, "copyright") != null) {
                String copyrightText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "copyright").get(0), "__text__");
                if (copyrightText != null) {
                    dataDict.put("copyright", copyrightText);
                }
            }

            // The feed's pubDate is stored under published-at, the same key that items use.
            if (BKHashMap.getArrayForKey(channel, "pubDate") != null) {
                String pubDateText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "pubDate").get(0), "__text__");
                if (pubDateText != null) {
                    dataDict.put("published-at", pubDateText);
                }
            }

            // Image fields are flattened with an "image." prefix. A url child with text "a.png"
            // becomes image.url "a.png".
            if (BKHashMap.getArrayForKey(channel, "image") != null) {
                HashMap<String, Object> image = (HashMap)BKHashMap.getArrayForKey(channel, "image").get(0);

                if (BKHashMap.getArrayForKey(image, "url") != null) {
                    String imageUrlText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(image, "url").get(0), "__text__");
                    if (imageUrlText != null) {
                        dataDict.put("image.url", imageUrlText);
                    }
                }

                if (BKHashMap.getArrayForKey(image, "title") != null) {
                    String imageTitleText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(image, "title").get(0), "__text__");
                    if (imageTitleText != null) {
                        dataDict.put("image.title", imageTitleText);
                    }
                }

                if (BKHashMap.getArrayForKey(image, "link") != null) {
                    String imageLinkText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(image, "link").get(0), "__text__");
                    if (imageLinkText != null) {
                        dataDict.put("image.link", imageLinkText);
                    }
                }
            }

            // The new unit is cached under the same identifier that the lookup above used, so the
            // next call with this channel takes the cached branch.
            displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    /**
     * Items are converted the same way as channels, reading the "__text__" of the first element
     * per key. An item also adds enclosure, guid and content fields.
     */
    protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();

        String identifier = getIdentifierForItem(item);
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit == null) {
            dataDict.put("id", identifier);

            if (BKHashMap.getArrayForKey(item, "title") != null) {
                String titleText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "title").get(0), "__text__");
                if (titleText != null) {
                    dataDict.put("title", titleText);
                }
            }

            if (BKHashMap.getArrayForKey(item, "description") != null) {
                String descriptionText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "description").get(0), "__text__");
                if (descriptionText != null) {
                    dataDict.put("description", descriptionText);
                }
            }

            if (BKHashMap.getArrayForKey(item, "author") != null) {
                String authorText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "author").get(0), "__text__");
                if (authorText != null) {
                    dataDict.put("author", authorText);
                }
            }

            if (BKHashMap.getArrayForKey(item, "category") != null) {
                String categoryText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "category").get(0), "__text__");
                if (categoryText != null) {
                    dataDict.put("category", categoryText);
                }
            }

            if (BKHashMap.getArrayForKey(item, "link") != null) {
                String linkText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "link").get(0), "__text__");
                if (linkText != null) {
                    dataDict.put("link", linkText);
                }
            }

            if (BKHashMap.getArrayForKey(item, "comments") != null) {
                String commentsText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "comments").get(0), "__text__");
                if (commentsText != null) {
                    dataDict.put("comments", commentsText);
                }
            }

            if (BKHashMap.getArrayForKey(item, "enclosure") != null) {
                HashMap<String, Object> enclosure = (HashMap)BKHashMap.getArrayForKey(item, "enclosure").get(0);
                // The enclosure data comes only from its attributes, not from its text.
                HashMap<String, Object> enclosureAttrs = BKHashMap.getDictionaryForKey(enclosure, "__attrs__");
                if (enclosureAttrs != null) {
                    String typeText = BKHashMap.getStringForKey(enclosureAttrs, "type");
                    // Only a type that splits into exactly two parts is used. For "audio/mpeg",
                    // template and media.type become "audio" and media.subtype becomes "mpeg". A
                    // type such as "audio" alone adds none of the three keys.
                    ArrayList<String> comps = BKString.getComponentsSeparatedByString(typeText, "/");
                    if (comps.size() == 2) {
                        dataDict.put("template", comps.get(0));
                        dataDict.put("media.type", comps.get(0));
                        dataDict.put("media.subtype", comps.get(1));
                    }

                    Uri url = BKHashMap.getURLForKey(enclosureAttrs, "url");
                    if (url != null) {
                        dataDict.put("url", url.toString());
                        // The filename is derived from the parsed enclosure URL by
                        // getFilenameForURL.
                        dataDict.put("filename", getFilenameForURL(url));
                    }

                    // All enclosure attributes are also added under keys prefixed with
                    // "enclosure.", for example enclosure.type and enclosure.url, next to the
                    // derived keys.
                    BKHashMap.addEntriesFromDictionary(dataDict, enclosureAttrs, "enclosure.");
                }
            }

            if (BKHashMap.getArrayForKey(item, "guid") != null) {
                String guidText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "guid").get(0), "__text__");
                if (guidText != null) {
                    dataDict.put("guid", guidText);
                }
            }

            if (BKHashMap.getArrayForKey(item, "pubDate") != null) {
                String pubDateText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "pubDate").get(0), "__text__");
                if (pubDateText != null) {
                    dataDict.put("published-at", pubDateText);
                }
            }

            if (BKHashMap.getArrayForKey(item, "content:encoded") != null) {
                String contentEncodedText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "content:encoded").get(0), "__text__");
                if (contentEncodedText != null) {
                    // The first img tag in the HTML is found, and its src value is captured by
                    // group 1. For '<p><img src="a.jpg" alt=""></p>', the tag found is '<img
                    // src="a.jpg" alt="">' and content.image becomes "a.jpg".
                    String imgTagString = BKString.searchStringWithPattern(contentEncodedText, "<img [^>]+>", 0);
                    String imgURLString = imgTagString != null ? BKString.searchStringWithPattern(imgTagString, "src=['\"]?([^'\"]+)['\"]?", 1) : null;
                    if (imgURLString != null) {
                        dataDict.put("content.image", imgURLString);
                    }
                    // The full HTML is stored whether or not an image was found.
                    dataDict.put("content.encoded", contentEncodedText);
                }
            }

            displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    /**
     * A channel is identified by the MD5 of its link text. Without a link, the MD5 of the current
     * time in milliseconds is used, so that channel misses the cache on each call made in a new
     * millisecond.
     */
    protected String getIdentifierForChannel(HashMap<String, Object> channel) {
        if (BKHashMap.getArrayForKey(channel, "link") != null) {
            String linkText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "link").get(0), "__text__");
            if (linkText != null) {
                return BKString.md5String(linkText);
            }
        }
        return BKString.md5String(String.valueOf(new Date().getTime()));
    }

    protected String getIdentifierForItem(HashMap<String, Object> item) {
        // The guid is preferred over the link, so two items with the same link but different guids
        // get separate units.
        if (BKHashMap.getArrayForKey(item, "guid") != null) {
            String guidText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "guid").get(0), "__text__");
            if (guidText != null) {
                return BKString.md5String(guidText);
            }
        }
        if (BKHashMap.getArrayForKey(item, "link") != null) {
            String linkText = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "link").get(0), "__text__");
            if (linkText != null) {
                return BKString.md5String(linkText);
            }
        }
        // A time-based fallback like the one for channels applies, with a running count added. Items
        // with neither guid nor link get a new unit on every call.
        return BKString.md5String(String.valueOf(new Date().getTime()) + "-" + sFallbackItemCount.getAndIncrement());
    }

    protected HashMap<String, String> getNamespaces() {
        // Reads the "namespaces" property parameters of this view and converts them into a string
        // map, which is handed to the RSS loader on each load.
        return BKHashMap.toVariables(paramsForProperty("namespaces"));
    }
}
