/*
 * Loads an RSS feed through the shared BKRssLoader and shows it as display units. The first
 * channel becomes a unit that is pushed into the existing subviews, and that channel's item maps
 * are kept as the list behind the display-unit indexes. The parsed feed is nested maps in which
 * each child element is a list of maps, and its text sits under "__text__". Channel and item maps
 * are flattened into data dictionaries with keys such as "title", "published-at", "image.url" and
 * "enclosure.*". Each result is cached under an MD5 identifier taken from guid or link, or from
 * the time when both are missing.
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

public class RssObjectView extends ShowcaseObjectView {

    /**
     * Raw item maps from the first channel of the latest successful load; position in this list is
     * the display-unit index. Only the loader callback refills it.
     */
    protected ArrayList<Object> mItems;
    /**
     * Shared by every instance and appended to the timestamp in the item fallback identifier, so
     * two items lacking guid and link that are hashed in the same millisecond still get different
     * identifiers.
     */
    private static final AtomicInteger sFallbackItemCount = new AtomicInteger();

    public RssObjectView(final Context context, final Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Created here rather than at the declaration; every other method reads mItems without a
        // null check.
        mItems = new ArrayList<Object>();
    }

    @Override
    public void setObject(final PapyrusObject object, final PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
    }

    @Override
    protected void updateDisplayUnitsForRange(final Range range, final RunBlock handler) {
        // The whole feed is fetched on each call, and the callback receives the parsed document,
        // or null, as its argument.
        BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(), getNamespaces(), mReloadingData, new RunBlock() {
            @Override
            public void run(final Object object) {
                // A null result skips all parsing but still falls through to the handler below.
                final HashMap<String,Object> data = (HashMap)object;
                if (data != null) {
                    final HashMap<String,Object> rss = BKHashMap.getDictionaryForKey(data, "rss");

                    // Expected shape is data → "rss" map → "channel" list; only the first channel
                    // is used, and any later channels are ignored.
                    final ArrayList<Object> channel = rss != null ? BKHashMap.getArrayForKey(rss, "channel") : null;
                    if (channel != null && channel.size() > 0) {
                        final HashMap<String,Object> channel0 = BKArrayList.getDictionaryAtIndex(channel, 0);
                        final ArrayList<Object> item = channel0 != null ? BKHashMap.getArrayForKey(channel0, "item") : null;

                        // The destroyed() check keeps a late-arriving load from touching the
                        // subviews of a torn-down view; mItems is still refreshed either way.
                        if (channel0 != null && !destroyed()) {
                            updateSubviewsWithChannel(channel0);
                        }
                        // A missing or empty item list leaves the previous mItems in place, so a
                        // reload that returns no items keeps showing the old entries.
                        if (item != null && item.size() > 0) {
                            mItems.clear();
                            mItems.addAll(item);
                        }
                    }
                }

                // The handler runs on every path, including a failed load, so the caller is never
                // left waiting. mNoMoreCell is set only after it returns, so the handler still
                // sees the previous value; one load always yields the full list, so no further
                // paging is asked for.
                handler.run(null);

                mNoMoreCell = true;
            }
        });
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        return mItems.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(final int index) {
        // Items are turned into display units lazily, on request; the cache in
        // getDisplayUnitForItem makes repeat requests for the same item return the same unit.
        final HashMap<String,Object> item = BKArrayList.getDictionaryAtIndex(mItems, index);
        return getDisplayUnitForItem(item);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(final Range range) {
        // Each index in the range is converted in ascending order, so the returned list lines up
        // with the range positions.
        final IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                final HashMap<String,Object> item = BKArrayList.getDictionaryAtIndex(mItems, index);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        });

        return displayUnits;
    }

    /**
     * configureControls runs even when no channel unit is produced, so the controls are refreshed
     * after every load that finds a channel.
     */
    protected void updateSubviewsWithChannel(final HashMap<String,Object> channel) {
        final DisplayUnit displayUnit = getDisplayUnitForChannel(channel);
        if (displayUnit != null) {
            updateSubviewsWithDisplayUnit(displayUnit);
        }
        configureControls();
    }

    @Override
    protected void updateSubviewWithDisplayUnit(final ShowcaseBaseView subview, DisplayUnit displayUnit) {
        DisplayUnit subviewDisplayUnit = subview.getDisplayUnit();
        if (subviewDisplayUnit != null) {
            subviewDisplayUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = subviewDisplayUnit;
        }

        subview.didDisappear();
        subview.setDisplayUnit(displayUnit, subview.getCatalog());
        subview.didAppear();
    }

    /**
     * Identifiers come from the channel link, so a feed whose link is unchanged returns the cached
     * unit, and newer title or description text in the feed is not picked up.
     */
    protected DisplayUnit getDisplayUnitForChannel(final HashMap<String,Object> channel) {
        final HashMap<String,Object> dataDict = new HashMap<String,Object>();
        final String identifier = getIdentifierForChannel(channel);

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);

            // Each field reads the first element's text. For example, "title" →
            // [{"__text__":"News"}] stores title = "News"; an element without text adds no key.
            final ArrayList<Object> title = BKHashMap.getArrayForKey(channel, "title");
            if (title != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "title").get(0), "__text__");
                if (value != null) {
                    dataDict.put("title", value);
                }
            }
            final ArrayList<Object> link = BKHashMap.getArrayForKey(channel, "link");
            if (link != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "link").get(0), "__text__");
                if (value != null) {
                    dataDict.put("link", value);
                }
            }
            final ArrayList<Object> description = BKHashMap.getArrayForKey(channel, "description");
            if (description != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "description").get(0), "__text__");
                if (value != null) {
                    dataDict.put("description", value);
                }
            }
            final ArrayList<Object> copyright = BKHashMap.getArrayForKey(channel, "copyright");
            if (copyright != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "copyright").get(0), "__text__");
                if (value != null) {
                    dataDict.put("copyright", value);
                }
            }
            final ArrayList<Object> pubDate = BKHashMap.getArrayForKey(channel, "pubDate");
            if (pubDate != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "pubDate").get(0), "__text__");
                if (value != null) {
                    // The publication date is stored as the raw feed text under "published-at" and
                    // is not parsed.
                    dataDict.put("published-at", value);
                }
            }
            // The nested image element is flattened into keys with the "image." prefix, reading
            // only the first image element.
            final ArrayList<Object> image = BKHashMap.getArrayForKey(channel, "image");
            if (image != null) {
                final HashMap<String,Object> image0 = (HashMap<String, Object>) BKHashMap.getArrayForKey(channel, "image").get(0);
                final ArrayList<Object> url = BKHashMap.getArrayForKey(image0, "url");
                if (url != null) {
                    final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(image0, "url").get(0), "__text__");
                    if (value != null) {
                        dataDict.put("image.url", value);
                    }
                }
                final ArrayList<Object> title2 = BKHashMap.getArrayForKey(image0, "title");
                if (title2 != null) {
                    final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(image0, "title").get(0), "__text__");
                    if (value != null) {
                        dataDict.put("image.title", value);
                    }
                }
                final ArrayList<Object> link2 = BKHashMap.getArrayForKey(image0, "link");
                if (link2 != null) {
                    final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(image0, "link").get(0), "__text__");
                    if (value != null) {
                        dataDict.put("image.link", value);
                    }
                }
            }

            displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);

            // Caching lets the next call with the same identifier skip this whole build.
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForItem(final HashMap<String,Object> item) {
        final HashMap<String,Object> dataDict = new HashMap<String,Object>();
        final String identifier = getIdentifierForItem(item);

        // When the identifier is found in the cache, the item map is not read again, even if its
        // contents have changed.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);

            final ArrayList<Object> title = BKHashMap.getArrayForKey(item, "title");
            if (title != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "title").get(0), "__text__");
                if (value != null) {
                    dataDict.put("title", value);
                }
            }
            final ArrayList<Object> description = BKHashMap.getArrayForKey(item, "description");
            if (description != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "description").get(0), "__text__");
                if (value != null) {
                    dataDict.put("description", value);
                }
            }
            final ArrayList<Object> author = BKHashMap.getArrayForKey(item, "author");
            if (author != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "author").get(0), "__text__");
                if (value != null) {
                    dataDict.put("author", value);
                }
            }
            final ArrayList<Object> category = BKHashMap.getArrayForKey(item, "category");
            if (category != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "category").get(0), "__text__");
                if (value != null) {
                    dataDict.put("category", value);
                }
            }
            final ArrayList<Object> link = BKHashMap.getArrayForKey(item, "link");
            if (link != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "link").get(0), "__text__");
                if (value != null) {
                    dataDict.put("link", value);
                }
            }
            final ArrayList<Object> comments = BKHashMap.getArrayForKey(item, "comments");
            if (comments != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "comments").get(0), "__text__");
                if (value != null) {
                    dataDict.put("comments", value);
                }
            }
            // Enclosure data lives in the "__attrs__" map. A type such as "audio/mpeg" splits into
            // ["audio","mpeg"], giving template and media.type "audio" and media.subtype "mpeg". A
            // type that does not split into exactly two parts sets none of these keys.
            final ArrayList<Object> enclosure = BKHashMap.getArrayForKey(item, "enclosure");
            if (enclosure != null) {
                final HashMap<String,Object> enclosure0 = (HashMap<String, Object>) BKHashMap.getArrayForKey(item, "enclosure").get(0);
                final HashMap<String,Object> attrs = BKHashMap.getDictionaryForKey(enclosure0, "__attrs__");
                if (attrs != null) {
                    final ArrayList<String> values = BKString.getComponentsSeparatedByString(BKHashMap.getStringForKey(attrs,"type"), "/");
                    if (values.size() == 2) {
                        dataDict.put("template", values.get(0));
                        dataDict.put("media.type", values.get(0));
                        dataDict.put("media.subtype", values.get(1));
                    }
                    // The enclosure URL is stored as text along with a file name derived from it
                    // by getFilenameForURL.
                    final Uri value = BKHashMap.getURLForKey(attrs, "url");
                    if (value != null) {
                        dataDict.put("url", value.toString());
                        dataDict.put("filename", getFilenameForURL(value));
                    }
                    // Every attribute is also copied under a key with the "enclosure." prefix,
                    // alongside the specific keys set above.
                    BKHashMap.addEntriesFromDictionary(dataDict, attrs, "enclosure.");
                }
            }
            final ArrayList<Object> guid = BKHashMap.getArrayForKey(item, "guid");
            if (guid != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "guid").get(0), "__text__");
                if (value != null) {
                    dataDict.put("guid", value);
                }
            }
            final ArrayList<Object> pubDate = BKHashMap.getArrayForKey(item, "pubDate");
            if (pubDate != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "pubDate").get(0), "__text__");
                if (value != null) {
                    dataDict.put("published-at", value);
                }
            }
            final ArrayList<Object> contentEncoded = BKHashMap.getArrayForKey(item, "content:encoded");
            if (contentEncoded != null) {
                final String value = BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "content:encoded").get(0), "__text__");
                if (value != null) {
                    // The first <img> tag is located, and then capture group 1 of the src pattern
                    // is taken. For example, "<p><img src='a.jpg' alt=''></p>" gives "a.jpg" as
                    // content.image. The full HTML is still stored under content.encoded.
                    final String image_tag = BKString.searchStringWithPattern(value, "<img [^>]+>", 0);
                    final String image_url = image_tag != null ? BKString.searchStringWithPattern(image_tag, "src=['\"]?([^'\"]+)['\"]?", 1) : null;
                    if (image_url != null) {
                        dataDict.put("content.image", image_url);
                    }
                    dataDict.put("content.encoded", value);
                }
            }

            displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);

            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    /**
     * Uses the MD5 of the link text. Without a link, the current time in milliseconds is hashed
     * instead, so calls made in different milliseconds get different identifiers and the cache
     * never matches them.
     */
    protected String getIdentifierForChannel(final HashMap<String,Object> channel) {
        String identifier;

        final ArrayList<Object> link = BKHashMap.getArrayForKey(channel, "link");
        final String url = link != null ? BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(channel, "link").get(0), "__text__") : null;

        if (url != null) {
            identifier = BKString.md5String(url);
        } else {
            identifier = BKString.md5String(String.valueOf((new Date()).getTime()));
        }

        return identifier;
    }

    /**
     * Order of preference is guid, then link, then time plus counter. Fallback identifiers differ
     * on every call, so items lacking both guid and link are rebuilt and cached again on each
     * lookup.
     */
    protected String getIdentifierForItem(final HashMap<String,Object> item) {
        String identifier;

        final ArrayList<Object> guid = BKHashMap.getArrayForKey(item, "guid");
        final String url1 = guid != null ? BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "guid").get(0), "__text__") : null;
        if (url1 != null) {
            identifier = BKString.md5String(url1);
            return identifier;
        }

        final ArrayList<Object> link = BKHashMap.getArrayForKey(item, "link");
        final String url2 = link != null ? BKHashMap.getStringForKey((HashMap)BKHashMap.getArrayForKey(item, "link").get(0), "__text__") : null;
        if (url2 != null) {
            identifier = BKString.md5String(url2);
            return identifier;
        }

        identifier = BKString.md5String(String.valueOf((new Date()).getTime()) + "-" + sFallbackItemCount.getAndIncrement());

        return identifier;
    }

    /**
     * Namespaces come from the view's "namespaces" property parameters and are handed to the
     * loader when it parses the feed.
     */
    protected HashMap<String,String> getNamespaces() {
        HashMap<String, Object> params = paramsForProperty("namespaces");

        return BKHashMap.toVariables(params);
    }

}
