/*
 * Shows YouTube channels, playlists and videos as showcase display units, with every request going
 * through the YouTubeStore from getMainStore. setObject reads the channel, playlist and filter
 * properties, and those fields pick which store queries run. reloadData fetches the single channel
 * or playlist that heads the view and posts it to updateSubviewsWithItem on the main thread. The
 * paging methods updateDisplayUnitsForRange (browsing) and searchDisplayUnitsForRange (keyword
 * search) append raw resource dictionaries to mItems, clearing it when a page starts at zero, then
 * run the caller's handler. The count and display-unit getters read mItems and turn each
 * dictionary into a cached DisplayUnit chosen by its kind.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.venders.youtube.YouTubeStore;

public class YouTubeObjectView extends MediaObjectView {
    /**
     * Store returned by YouTubeStore.getMainStore(); every channel, playlist, video and search
     * query in this class goes through it.
     */
    protected YouTubeStore mYoutubeStore;
    /**
     * Channel identifier from the "channel" property. When browsing, a channel with no playlist
     * lists the channel's playlists, a playlist with no channel lists its videos, and any other
     * combination fetches nothing. When searching, only whether this is null matters.
     */
    private String mChannel;
    private String mPlaylist;
    /**
     * Result filter from the "filter" property. The values matched are "all", "channel",
     * "playlist" and "video"; "channel" is handled only when no channel is set.
     */
    private String mFilter;
    /**
     * Raw resource dictionaries from the store, kept in page order so that position N here is
     * display unit N. Every element is read back as a HashMap.
     */
    protected ArrayList<Object> mItems;

    public YouTubeObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        mYoutubeStore = YouTubeStore.getMainStore();
        // Created once here and never reassigned, so the paging callbacks and the getters share
        // one list, which resetMoreData and first-page loads clear in place.
        mItems = new ArrayList<>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        mChannel = valueForProperty("channel", null);
        mPlaylist = valueForProperty("playlist", null);
        // "all" is passed as the fallback, so mFilter has a value for the equals checks in
        // searchDisplayUnitsForRange whenever the property lookup falls back to it.
        mFilter = valueForProperty("filter", "all");

        // In search mode a missing keyword becomes an empty string, so the keyword handed to the
        // store's search calls is never null.
        if (isSearchMode() && mKeywordToSearch == null)
            mKeywordToSearch = "";
    }

    @Override
    public void reloadData() {
        super.reloadData();

        // Fetches the channel or playlist itself, not its contents, to fill the header subviews;
        // the paged lists come from updateDisplayUnitsForRange.
        if (mChannel != null && mPlaylist == null) {
            // Asks for the one configured identifier with Range(0, 1) and keeps only the first
            // returned channel.
            mYoutubeStore.queryChannelsForIdentifiers(BKArrayList.getArrayWithObjects(new String[]{mChannel}), new Range(0, 1), new RunBlock() {
                @Override
                public void run(Object arg) {
                    ArrayList<Object> channels = BKArrayList.safeArray((ArrayList<Object>) arg);
                    final HashMap<String, Object> channel = (channels.size() > 0) ? BKArrayList.getDictionaryAtIndex(channels, 0) : null;
                    // When the query returns no channel the header is left as it was.
                    if (channel != null) {
                        // The result is posted to the main thread because updateSubviewsWithItem
                        // changes subviews.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSubviewsWithItem(channel);
                            }
                        });
                    }
                }
            });
        } else if (mChannel == null && mPlaylist != null) {
            // Same pattern as the channel branch: one identifier, the first result only, and the
            // subview update posted to the main thread.
            mYoutubeStore.queryPlaylistsForIdentifiers(BKArrayList.getArrayWithObjects(new String[]{mPlaylist}), new Range(0, 1), new RunBlock() {
                @Override
                public void run(Object arg) {
                    ArrayList<Object> playlists = BKArrayList.safeArray((ArrayList<Object>) arg);
                    final HashMap<String, Object> playlist = (playlists.size() > 0) ? BKArrayList.getDictionaryAtIndex(playlists, 0) : null;
                    if (playlist != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSubviewsWithItem(playlist);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void searchKeyword(String keyword) {
        super.searchKeyword(keyword);

        // Runs after the base class has taken the new keyword and drops the inherited
        // mSearchResults so they are not reused for it.
        mSearchResults = null;
    }

    /**
     * Left empty because ordering is applied per fetched page by getSortedItems and, for searches,
     * through the order string passed to the store.
     */
    @Override
    protected void sortDisplayUnits() {
    }

    @Override
    protected void searchDisplayUnits() {
        // Only reloads the cells. Search results themselves are fetched page by page in
        // searchDisplayUnitsForRange.
        reloadCells();
    }

    @Override
    protected void resetMoreData() {
        // Clears in place; the next page fetched starts from an empty list.
        mItems.clear();
    }

    @Override
    protected void updateDisplayUnitsForRange(final Range range, final RunBlock handler) {
        // Chooses the browse mode with the same channel/playlist test as reloadData. With both or
        // neither set, no request is made.
        if (mChannel != null && mPlaylist == null) {
            mYoutubeStore.queryPlaylistsForChannel(mChannel, range, new RunBlock() {
                @Override
                public void run(Object arg) {
                    ArrayList<Object> playlists = (ArrayList<Object>) arg;

                    // Sorting covers only this page. Pages are never merged and re-sorted, so with
                    // a random rule each page is shuffled on its own.
                    if (isSortable())
                        playlists = getSortedItems(playlists);

                    // A page at location 0 replaces the list and later pages append. Example:
                    // Range(0, 20) clears and adds up to 20 items; Range(20, 20) then appends,
                    // giving up to 40.
                    if (range.location == 0)
                        mItems.clear();

                    for (Object item : BKArrayList.safeArray(playlists)) {
                        mItems.add(item);
                    }

                    // The handler gets null. The new items are reached through
                    // getNumberOfDisplayUnits and the display-unit getters.
                    handler.run(null);
                }
            });
        } else if (mChannel == null && mPlaylist != null) {
            // Two requests per page: the playlist items give video identifiers, then the full
            // video resources for those identifiers are fetched. Those video resources, not the
            // playlist items, are what go into mItems.
            mYoutubeStore.queryPlaylistItemsForPlaylist(mPlaylist, range, new RunBlock() {
                @Override
                public void run(Object arg) {
                    ArrayList<Object> playlistItems = (ArrayList<Object>) arg;
                    ArrayList<String> identifiers = new ArrayList<>();

                    for (Object item : BKArrayList.safeArray(playlistItems)) {
                        HashMap<String, Object> playlistItem = (HashMap<String, Object>) item;
                        HashMap<String, Object> contentDetails = BKHashMap.getDictionaryForKey(playlistItem, "contentDetails");
                        // Items without a contentDetails dictionary are skipped, so the video
                        // query can receive fewer identifiers than the page length.
                        if (contentDetails != null)
                            identifiers.add(BKHashMap.getStringForKey(contentDetails, "videoId"));
                    }

                    // The ids cover only this page, so they are queried from the start. The outer
                    // range still decides whether the first-page clear happens in the inner callback.
                    mYoutubeStore.queryVideosForIdentifiers(identifiers, new Range(0, range.length), new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            ArrayList<Object> videos = (ArrayList<Object>) arg;

                            // Sorting and the first-page clear happen only after the second
                            // request returns, so mItems keeps its old contents while the video
                            // query is pending.
                            if (isSortable())
                                videos = getSortedItems(videos);

                            if (range.location == 0)
                                mItems.clear();

                            for (Object item : BKArrayList.safeArray(videos)) {
                                mItems.add(item);
                            }

                            handler.run(null);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void searchDisplayUnitsForRange(final Range range, final RunBlock handler) {
        // Stays null when the view is not sortable or the sort key is not recognised; otherwise it
        // is the store's order name from getOrderForSortRule.
        String order = null;

        if (isSortable())
            order = getOrderForSortRule(getSortRule());

        // With a channel set, the search is limited to that channel and supports the "all",
        // "playlist" and "video" filters. Any other filter value matches no branch, and no request
        // is made.
        if (mChannel != null) {
            if (mFilter.equals("all")) {
                mYoutubeStore.searchResourcesForChannelByKeyword(mChannel, mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        ArrayList<Object> resources = (ArrayList<Object>) arg;
                        
                        // getSortedItems only reorders for a random rule, so in other cases the
                        // order the store returned, shaped by the order string, is kept.
                        if (isSortable())
                            resources = getSortedItems(resources);

                        // Same paging rule as browsing: location 0 replaces mItems and later pages
                        // append.
                        if (range.location == 0)
                            mItems.clear();

                        for (Object item : BKArrayList.safeArray(resources)) {
                            mItems.add(item);
                        }

                        handler.run(null);
                    }
                });
            } else if (mFilter.equals("playlist")) {
                mYoutubeStore.searchPlaylistsForChannelByKeyword(mChannel, mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        ArrayList<Object> playlists = (ArrayList<Object>) arg;

                        if (isSortable())
                            playlists = getSortedItems(playlists);

                        if (range.location == 0)
                            mItems.clear();

                        for (Object item : BKArrayList.safeArray(playlists)) {
                            mItems.add(item);
                        }

                        handler.run(null);
                    }
                });
            } else if (mFilter.equals("video")) {
                // Video search results hold the video identifier inside their "id" dictionary
                // under "videoId". These identifiers are collected and queried again, so mItems
                // receives full video resources, which getDisplayUnitForVideo reads for
                // contentDetails and statistics.
                mYoutubeStore.searchVideosForChannelByKeyword(mChannel, mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        ArrayList<Object> videos = (ArrayList<Object>) arg;
                        ArrayList<String> identifiers = new ArrayList<>();

                        for (Object item : BKArrayList.safeArray(videos)) {
                            HashMap<String, Object> video = (HashMap<String, Object>) item;
                            HashMap<String, Object> id = BKHashMap.getDictionaryForKey(video, "id");
                            // Results without an "id" dictionary are skipped.
                            if (id != null)
                                identifiers.add(BKHashMap.getStringForKey(id, "videoId"));
                        }

                        mYoutubeStore.queryVideosForIdentifiers(identifiers, new Range(0, range.length), new RunBlock() {
                            @Override
                            public void run(Object arg) {
                                ArrayList<Object> videos = (ArrayList<Object>) arg;

                                if (isSortable())
                                    videos = getSortedItems(videos);

                                // The clear is done after the second query returns, matching the
                                // playlist branch of updateDisplayUnitsForRange.
                                if (range.location == 0)
                                    mItems.clear();

                                for (Object item : BKArrayList.safeArray(videos)) {
                                    mItems.add(item);
                                }

                                handler.run(null);
                            }
                        });
                    }
                });
            }
        } else {
            // Without a channel, the search covers all resources and also accepts the "channel"
            // filter.
            if (mFilter.equals("all")) {
                mYoutubeStore.searchResourcesByKeyword(mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        ArrayList<Object> resources = (ArrayList<Object>) arg;

                        if (isSortable())
                            resources = getSortedItems(resources);

                        if (range.location == 0)
                            mItems.clear();

                        for (Object item : BKArrayList.safeArray(resources)) {
                            mItems.add(item);
                        }

                        handler.run(null);
                    }
                });
            } else if (mFilter.equals("channel")) {
                // This is the only branch that lists channels as search results; each one becomes
                // a channel display unit through the kind check in getDisplayUnitForCellWithItem.
                mYoutubeStore.searchChannelsByKeyword(mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        ArrayList<Object> channels = (ArrayList<Object>) arg;

                        if (isSortable())
                            channels = getSortedItems(channels);

                        if (range.location == 0)
                            mItems.clear();

                        for (Object item : BKArrayList.safeArray(channels)) {
                            mItems.add(item);
                        }

                        handler.run(null);
                    }
                });
            } else if (mFilter.equals("playlist")) {
                mYoutubeStore.searchPlaylistsByKeyword(mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        ArrayList<Object> playlists = (ArrayList<Object>) arg;

                        if (isSortable())
                            playlists = getSortedItems(playlists);

                        if (range.location == 0)
                            mItems.clear();

                        for (Object item : BKArrayList.safeArray(playlists)) {
                            mItems.add(item);
                        }

                        handler.run(null);
                    }
                });
            } else if (mFilter.equals("video")) {
                // Same two-step lookup as the channel-limited video search: search results give
                // identifiers, then full video resources are fetched for this page.
                mYoutubeStore.searchVideosByKeyword(mKeywordToSearch, order, range, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        ArrayList<Object> videos = (ArrayList<Object>) arg;
                        ArrayList<String> identifiers = new ArrayList<>();

                        for (Object item : BKArrayList.safeArray(videos)) {
                            HashMap<String, Object> video = (HashMap<String, Object>) item;
                            HashMap<String, Object> id = BKHashMap.getDictionaryForKey(video, "id");
                            if (id != null)
                                identifiers.add(BKHashMap.getStringForKey(id, "videoId"));
                        }

                        mYoutubeStore.queryVideosForIdentifiers(identifiers, new Range(0, range.length), new RunBlock() {
                            @Override
                            public void run(Object arg) {
                                ArrayList<Object> videos = (ArrayList<Object>) arg;

                                if (isSortable())
                                    videos = getSortedItems(videos);

                                if (range.location == 0)
                                    mItems.clear();

                                for (Object item : BKArrayList.safeArray(videos)) {
                                    mItems.add(item);
                                }

                                handler.run(null);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // Reports zero while the inherited mReloadingData flag is set, so nothing is built from
        // mItems during a reload even if it still holds earlier pages.
        return mReloadingData ? 0 : mItems.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must be below mItems.size(); the element is read as a HashMap as stored by the
        // paging callbacks.
        HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(index);

        return getDisplayUnitForCellWithItem(item);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(final Range range) {
        // Every index in the range must fall inside mItems. The result holds one entry per index,
        // in index order.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(index);
                displayUnits.add(getDisplayUnitForCellWithItem(item));
            }
        });

        return displayUnits;
    }

    /**
     * Used for the header resource fetched by reloadData. When no header unit can be built, the
     * subviews are left unchanged.
     */
    protected void updateSubviewsWithItem(HashMap<String, Object> item) {
        DisplayUnit displayUnit = getDisplayUnitForSubviewWithItem(item);
        if (displayUnit != null)
            updateSubviewsWithDisplayUnit(displayUnit);
    }

    /**
     * Picks the builder from the resource kind. Items whose kind is none of channel, playlist or
     * video give null.
     */
    private DisplayUnit getDisplayUnitForCellWithItem(HashMap<String, Object> item) {
        DisplayUnit displayUnit = null;
        HashMap<String, Object> identifier = BKHashMap.getDictionaryForKey(item, "id");
        String type = null;

        // Search results carry the kind inside the "id" dictionary, other resources at the top level
        if (identifier != null)
            type = BKHashMap.getStringForKey(identifier, "kind");

        // Example: a video resource has a top-level "kind" of "youtube#video", while a search
        // result for a video has "youtube#video" under "id"."kind", and that inner value is used.
        if (type == null)
            type = BKHashMap.getStringForKey(item, "kind");

        if (type.equals("youtube#channel")) {
            displayUnit = getDisplayUnitForChannel(item);
        } else if (type.equals("youtube#playlist")) {
            displayUnit = getDisplayUnitForPlaylist(item);
        } else if (type.equals("youtube#video")) {
            displayUnit = getDisplayUnitForVideo(item);
        }

        return displayUnit;
    }

    /**
     * Header items are typed by the configured mode, not by their kind. A set channel wins over a
     * set playlist.
     */
    private DisplayUnit getDisplayUnitForSubviewWithItem(HashMap<String, Object> item) {
        DisplayUnit displayUnit = null;

        if (mChannel != null)
            displayUnit = getDisplayUnitForChannel(item);
        else if (mPlaylist != null)
            displayUnit = getDisplayUnitForPlaylist(item);

        return displayUnit;
    }

    private DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel) {
        HashMap<String, Object> dataDict = new HashMap<>();
        // Channel resources carry the identifier as a string "id"; search results carry it as
        // "id"."channelId", read when the string lookup gives null.
        String identifier = BKHashMap.getStringForKey(channel, "id");

        if (identifier == null) {
            HashMap<String, Object> idDict = BKHashMap.getDictionaryForKey(channel, "id");
            identifier = BKHashMap.getStringForKey(idDict, "channelId");
        }

        // Units are cached by identifier. A cached unit is returned as is, so later data for the
        // same channel does not rebuild it.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("template", "channel");
            dataDict.put("channel", identifier);

            HashMap<String, Object> snippet = BKHashMap.getDictionaryForKey(channel, "snippet");
            if (snippet != null) {
                String title = BKHashMap.getStringForKey(snippet, "title");
                String description = BKHashMap.getStringForKey(snippet, "description");
                String publishedAt = BKHashMap.getStringForKey(snippet, "publishedAt");

                // Title and description are quote-escaped by getStringByEscapingCharacters;
                // publishedAt is stored unchanged.
                dataDict.put("title", getStringByEscapingCharacters(title));
                dataDict.put("description", getStringByEscapingCharacters(description));
                dataDict.put("published-at", publishedAt);

                HashMap<String, Object> thumbnails = BKHashMap.getDictionaryForKey(snippet, "thumbnails");
                if (thumbnails != null)
                    dataDict.putAll(getDataDictForThumbnails(thumbnails));
            }

            HashMap<String, Object> contentDetails = BKHashMap.getDictionaryForKey(channel, "contentDetails");
            if (contentDetails != null) {
                // Related playlists become "playlist.<name>" keys through getDataDictForPlaylists.
                HashMap<String, Object> relatedPlaylist = BKHashMap.getDictionaryForKey(contentDetails, "relatedPlaylists");
                if (relatedPlaylist != null)
                    dataDict.putAll(getDataDictForPlaylists(relatedPlaylist));
            }

            HashMap<String, Object> brandingSettings = BKHashMap.getDictionaryForKey(channel, "brandingSettings");
            if (brandingSettings != null) {
                HashMap<String, Object> image = BKHashMap.getDictionaryForKey(brandingSettings, "image");
                if (image != null)
                    dataDict.putAll(getDataDictForBanners(image));
            }
            
            displayUnit = new DisplayUnit(identifier, "showcase", "youtube", dataDict);
            // Cached so that later pages, searches and the header reuse this unit for the same
            // identifier.
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    private DisplayUnit getDisplayUnitForPlaylist(HashMap<String, Object> playlist) {
        HashMap<String, Object> dataDict = new HashMap<>();
        String identifier = BKHashMap.getStringForKey(playlist, "id");

        if (identifier == null) {
            HashMap<String, Object> idDict = BKHashMap.getDictionaryForKey(playlist, "id");
            // For search results the playlist identifier is read from "id"."playlistId".
            identifier = BKHashMap.getStringForKey(idDict, "playlistId");
        }

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("template", "playlist");
            dataDict.put("playlist", identifier);

            HashMap<String, Object> snippet = BKHashMap.getDictionaryForKey(playlist, "snippet");
            if (snippet != null) {
                String title = BKHashMap.getStringForKey(snippet, "title");
                String description = BKHashMap.getStringForKey(snippet, "description");
                String channelTitle = BKHashMap.getStringForKey(snippet, "channelTitle");
                String publishedAt = BKHashMap.getStringForKey(snippet, "publishedAt");

                dataDict.put("title", getStringByEscapingCharacters(title));
                dataDict.put("description", getStringByEscapingCharacters(description));
                // Titles from the snippet are escaped; the channel identifier is stored as given.
                dataDict.put("channel.title", getStringByEscapingCharacters(channelTitle));
                dataDict.put("channel", BKHashMap.getStringForKey(snippet, "channelId"));
                dataDict.put("published-at", publishedAt);

                HashMap<String, Object> thumbnails = BKHashMap.getDictionaryForKey(snippet, "thumbnails");
                if (thumbnails != null)
                    dataDict.putAll(getDataDictForThumbnails(thumbnails));
            }

            HashMap<String, Object> contentDetails = BKHashMap.getDictionaryForKey(playlist, "contentDetails");
            if (contentDetails != null) {
                // The count is stored as an integer string. Example: a Number 12 becomes "12"; a
                // fractional value would be cut by intValue().
                Number itemCount = BKHashMap.getNumberForKey(contentDetails, "itemCount");
                if (itemCount != null)
                    dataDict.put("item-count", String.valueOf(itemCount.intValue()));
            }

            HashMap<String, Object> status = BKHashMap.getDictionaryForKey(playlist, "status");
            // Stores snippet-independent privacy status when a "status" dictionary is present.
            if (status != null)
                dataDict.put("status", BKHashMap.getStringForKey(status, "privacyStatus"));

            displayUnit = new DisplayUnit(identifier, "showcase", "youtube", dataDict);
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    private DisplayUnit getDisplayUnitForVideo(HashMap<String, Object> video) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String identifier = BKHashMap.getStringForKey(video, "id");

        if (identifier == null) {
            HashMap<String, Object> idDict = BKHashMap.getDictionaryForKey(video, "id");
            // For search results the video identifier is read from "id"."videoId".
            identifier = BKHashMap.getStringForKey(idDict, "videoId");
        }

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("template", "video");
            // Stored under "video-id" as well as "id", so the video template can read it by that
            // key.
            dataDict.put("video-id", identifier);

            HashMap<String, Object> snippet = BKHashMap.getDictionaryForKey(video, "snippet");
            if (snippet != null) {
                String title = BKHashMap.getStringForKey(snippet, "title");
                String description = BKHashMap.getStringForKey(snippet, "description");
                String channelTitle = BKHashMap.getStringForKey(snippet, "channelTitle");
                String publishedAt = BKHashMap.getStringForKey(snippet, "publishedAt");

                dataDict.put("title", getStringByEscapingCharacters(title));
                dataDict.put("description", getStringByEscapingCharacters(description));
                dataDict.put("channel.title", getStringByEscapingCharacters(channelTitle));
                dataDict.put("channel", BKHashMap.getStringForKey(snippet, "channelId"));
                dataDict.put("published-at", publishedAt);

                HashMap<String, Object> thumbnails = BKHashMap.getDictionaryForKey(snippet, "thumbnails");
                if (thumbnails != null)
                    dataDict.putAll(getDataDictForThumbnails(thumbnails));
            }

            HashMap<String, Object> contentDetails = BKHashMap.getDictionaryForKey(video, "contentDetails");
            if (contentDetails != null) {
                // The duration string is turned into milliseconds by getTimeFromDuration and
                // formatted by getStringFromTime.
                long time = getTimeFromDuration(BKHashMap.getStringForKey(contentDetails, "duration"));
                dataDict.put("duration", getStringFromTime(time));
                dataDict.put("dimension", BKHashMap.getStringForKey(contentDetails, "dimension"));
                dataDict.put("definition", BKHashMap.getStringForKey(contentDetails, "definition"));
            }

            HashMap<String, Object> statistics = BKHashMap.getDictionaryForKey(video, "statistics");
            if (statistics != null) {
                // Each count is copied only when present and stays a string, so missing statistics
                // leave their keys out of dataDict.
                if (BKHashMap.getStringForKey(statistics, "viewCount") != null)
                    dataDict.put("view-count", BKHashMap.getStringForKey(statistics, "viewCount"));
                if (BKHashMap.getStringForKey(statistics, "likeCount") != null)
                    dataDict.put("like-count", BKHashMap.getStringForKey(statistics, "likeCount"));
                if (BKHashMap.getStringForKey(statistics, "dislikeCount") != null)
                    dataDict.put("dislike-count", BKHashMap.getStringForKey(statistics, "dislikeCount"));
                if (BKHashMap.getStringForKey(statistics, "favoriteCount") != null)
                    dataDict.put("favorite-count", BKHashMap.getStringForKey(statistics, "favoriteCount"));
            }

            displayUnit = new DisplayUnit(identifier, "showcase", "youtube", dataDict);
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    /**
     * Copies the URL of each of the four thumbnail sizes that are present into "thumbnail.<size>"
     * keys. Example: only "default" and "high" present gives "thumbnail.default" and
     * "thumbnail.high" and no other keys.
     */
    private HashMap<String, Object> getDataDictForThumbnails(HashMap<String, Object> thumbnails) {
        HashMap<String, Object> dataDict = new HashMap<>();

        if (BKHashMap.getDictionaryForKey(thumbnails, "default") != null) {
            Uri url = BKHashMap.getURLForKey(BKHashMap.getDictionaryForKey(thumbnails, "default"), "url");
            if (url != null)
                dataDict.put("thumbnail.default", url.toString());
        }

        if (BKHashMap.getDictionaryForKey(thumbnails, "medium") != null) {
            Uri url = BKHashMap.getURLForKey(BKHashMap.getDictionaryForKey(thumbnails, "medium"), "url");
            if (url != null)
                dataDict.put("thumbnail.medium", url.toString());
        }

        if (BKHashMap.getDictionaryForKey(thumbnails, "high") != null) {
            Uri url = BKHashMap.getURLForKey(BKHashMap.getDictionaryForKey(thumbnails, "high"), "url");
            if (url != null)
                dataDict.put("thumbnail.high", url.toString());
        }

        if (BKHashMap.getDictionaryForKey(thumbnails, "standard") != null) {
            Uri url = BKHashMap.getURLForKey(BKHashMap.getDictionaryForKey(thumbnails, "standard"), "url");
            if (url != null)
                dataDict.put("thumbnail.standard", url.toString());
        }

        return dataDict;
    }

    /**
     * Maps the two banner URLs in the branding image dictionary to "banner.image" and
     * "banner.mobile", skipping any that are missing.
     */
    private HashMap<String, Object> getDataDictForBanners(HashMap<String, Object> image) {
        HashMap<String, Object> dataDict = new HashMap<>();

        Uri imageUrl = BKHashMap.getURLForKey(image, "bannerImageUrl");
        if (imageUrl != null)
            dataDict.put("banner.image", imageUrl.toString());

        Uri mobileUrl = BKHashMap.getURLForKey(image, "bannerMobileImageUrl");
        if (mobileUrl != null)
            dataDict.put("banner.mobile", mobileUrl.toString());

        return dataDict;
    }

    /**
     * Prefixes each related-playlist name with "playlist." and keeps its identifier. Example:
     * {"uploads": id} becomes {"playlist.uploads": id}.
     */
    private HashMap<String, Object> getDataDictForPlaylists(HashMap<String, Object> playlists) {
        HashMap<String, Object> dataDict = new HashMap<>();

        for (String key : playlists.keySet()) {
            String propKey = String.format("playlist.%s", key);
            String playlistId = BKHashMap.getStringForKey(playlists, key);
            dataDict.put(propKey, playlistId);
        }

        return dataDict;
    }

    /**
     * Returns the same list when there is no comparator, otherwise the result of
     * BKArrayList.getSortedArray. Callers reassign their variable to whatever comes back.
     */
    private ArrayList<Object> getSortedItems(ArrayList<Object> items) {
        ArrayList<Object> sortedItems = items;
        Comparator<Object> comparator = getComparatorForSortRule(getSortRule());
        if (comparator != null)
            sortedItems = BKArrayList.getSortedArray(items, comparator);
        return sortedItems;
    }

    /**
     * Only the RANDOM sort order gets a comparator. Every other order returns null, which leaves
     * the page in store order.
     */
    private Comparator<Object> getComparatorForSortRule(final CatalogSortRule sortRule) {
        Comparator<Object> comparator = null;

        if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            comparator = StoreCatalog.getRandomComparator();
        }

        return comparator;
    }

    /**
     * Maps the sort rule's key to the store's order name; "video-count" becomes "videoCount" and
     * "view-count" becomes "viewCount". A null or unlisted key gives null.
     */
    private String getOrderForSortRule(CatalogSortRule sortRule) {
        String order = null;
        String key = (sortRule.sortKey != null) ? sortRule.sortKey : "";

        if (key.equals("date")) {
            order = "date";
        } else if (key.equals("rating")) {
            order = "rating";
        } else if (key.equals("relevance")) {
            order = "relevance";
        } else if (key.equals("video-count")) {
            order = "videoCount";
        } else if (key.equals("view-count")) {
            order = "viewCount";
        }

        return order;
    }

    /**
     * Puts a backslash before every double and single quote. Example: It's "ok" becomes It\'s
     * \"ok\".
     */
    private String getStringByEscapingCharacters(String string) {
        String escape = string.replace("\"", "\\\"");
        escape = escape.replace("'", "\\'");
        return escape;
    }

    // Converts an ISO 8601 duration such as "PT1H2M3S" into milliseconds
    private long getTimeFromDuration(String duration) {
        long time = 0;
        // Groups 2, 4 and 6 capture the hour, minute and second digits, and an absent part gives
        // null. Example: "PT4M13S" gives minutes 4 and seconds 13, so 240000 + 13000 = 253000;
        // "PT1H2M3S" gives 3600000 + 120000 + 3000 = 3723000.
        String pattern = "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?";
        String hour = BKString.searchStringWithPattern(duration, pattern, 2);
        String minute = BKString.searchStringWithPattern(duration, pattern, 4);
        String second = BKString.searchStringWithPattern(duration, pattern, 6);

        if (hour != null)
            time += BKString.getIntegerValue(hour) * 60 * 60 * 1000;

        if (minute != null)
            time += BKString.getIntegerValue(minute) * 60 * 1000;

        if (second != null)
            time += BKString.getIntegerValue(second) * 1000;

        return time;
    }

}
