/*
 * Fetches channel, playlist, playlist-item and video listings and runs keyword searches,
 * optionally narrowed to one channel, and reports the results through a delegate and a per-call
 * handler. Each public query builds a typed request, fills in paging token, limit, session and
 * settings, and hands it to sendRequest. sendRequest queues an operation that opens a
 * URLConnection on the worker thread's run loop, records the connection-to-request pair in
 * mRequests and blocks in that run loop. The connection callbacks look the request up, collect its
 * bytes, and on a terminal event post didFinishToRequest or didFailToRequestWithError to the main
 * thread, drop the pair and stop the run loop. Those two methods choose the delegate callback from
 * the request's class and from which of its fields are non-null.
 */
package net.jalsavo.papyrus.venders.youtube;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;

/**
 * The agent is the URLConnection delegate for every connection it opens, so all four connection
 * callbacks below may arrive for several requests at once, each on its own worker thread.
 */
public class YouTubeAgent implements URLConnection.Delegate {

    /**
     * May be null: then getSession yields null, getSettings falls back to the main settings, and
     * result and failure notices reach only the request handlers (on success) or nobody (on
     * failure).
     */
    private Delegate mDelegate;
    /**
     * Keys are URLConnection objects and values the request each one serves; an entry lives from
     * the moment the operation starts its connection until the first terminal callback removes it.
     * Every read and write is done inside synchronized(mRequests) because worker threads touch it
     * concurrently.
     */
    protected HashMap<Object,YouTubeRequest> mRequests;
    protected OperationQueue mOperationQueue;

    public YouTubeAgent() {
        mRequests = new HashMap<Object, YouTubeRequest>();
        mOperationQueue = new OperationQueue();
        // Each operation stays inside RunLoop.run until its request ends, so this cap of four also
        // bounds how many requests are in flight; later calls wait in the queue.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    public void setDelegate(Delegate delegate) { mDelegate = delegate; }
    public Delegate getDelegate() { return mDelegate; }

    /**
     * The identifier list goes into the constructor, which is what later steers didFinishToRequest
     * and didFailToRequestWithError into the identifiers branch; the handler is run with the
     * response's "items" list on success only.
     */
    public void queryChannelsForIdentifiers(ArrayList<String> channelIdentifiers,
            int limit, String pagingToken, RunBlock handler) {

        ChannelsListRequest request = new ChannelsListRequest(channelIdentifiers, handler);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        // Session and settings are read from the delegate now, at call time, not when the queued
        // operation actually runs.
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryChannelsForCategory(String category, int limit, String pagingToken, RunBlock handler) {

        // Passing null identifiers lets the category branch be chosen on completion; if category
        // is also null and no username is set, completion neither notifies the delegate nor runs
        // the handler.
        ChannelsListRequest request = new ChannelsListRequest(null, handler);
        request.setCategory(category);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryChannelsForUsername(String username, int limit, String pagingToken, RunBlock handler) {

        // Only the username is set, so completion lands in the username branch, which is checked
        // after identifiers and category.
        ChannelsListRequest request = new ChannelsListRequest(null, handler);
        request.setUsername(username);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryPlaylistsForIdentifiers(ArrayList<String> playlistIdentifiers,
            int limit, String pagingToken, RunBlock handler) {

        // Identifiers given here take priority over any channel when the result is dispatched.
        PlaylistsListRequest request = new PlaylistsListRequest(playlistIdentifiers, handler);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryPlaylistsForChannel(String channel, int limit, String pagingToken, RunBlock handler) {

        // With null identifiers the channel field selects the for-channel callbacks; a null
        // channel here means the result is dropped silently.
        PlaylistsListRequest request = new PlaylistsListRequest(null, handler);
        request.setChannel(channel);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryPlaylistItemsForIdentifiers(ArrayList<String> playlistItemIdentifiers,
            int limit, String pagingToken, RunBlock handler) {

        // Same shape as the playlist lookup: a non-null identifier list wins over a playlist value
        // during dispatch.
        PlaylistItemsListRequest request = new PlaylistItemsListRequest(playlistItemIdentifiers, handler);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryPlaylistItemsForPlaylist(String playlist, int limit, String pagingToken, RunBlock handler) {

        // The playlist field is what routes the result to the for-playlist callbacks once the
        // identifier list is null.
        PlaylistItemsListRequest request = new PlaylistItemsListRequest(null, handler);
        request.setPlaylist(playlist);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryVideosForIdentifiers(ArrayList<String> videoIdentifiers,
            int limit, String pagingToken, RunBlock handler) {

        // Video lookups have one dispatch path, so the identifier list is passed back to the
        // delegate as given, whatever its value.
        VideosListRequest request = new VideosListRequest(videoIdentifiers, handler);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void searchResourcesByKeyword(String keyword, String order,
            int limit, String pagingToken, RunBlock handler) {

        // No channel is set, so both completion and failure take the keyword-only callbacks for
        // resource searches.
        ResourcesSearchRequest request = new ResourcesSearchRequest(keyword, order, handler);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void searchChannelsByKeyword(String keyword, String order,
            int limit, String pagingToken, RunBlock handler) {

        // Channel searches have a single callback pair; there is no channel-narrowed variant to
        // select.
        ChannelsSearchRequest request = new ChannelsSearchRequest(keyword, order, handler);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void searchPlaylistsByKeyword(String keyword, String order,
            int limit, String pagingToken, RunBlock handler) {

        // Without a channel the playlist search reports through the keyword-only callbacks.
        PlaylistsSearchRequest request = new PlaylistsSearchRequest(keyword, order, handler);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void searchVideosByKeyword(String keyword, String order,
            int limit, String pagingToken, RunBlock handler) {

        // Without a channel the video search reports through the keyword-only callbacks.
        VideosSearchRequest request = new VideosSearchRequest(keyword, order, handler);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void searchResourcesForChannelByKeyword(String channel, String keyword,
            String order, int limit, String pagingToken, RunBlock handler) {

        ResourcesSearchRequest request = new ResourcesSearchRequest(keyword, order, handler);
        // Setting a channel is the only thing that separates this from searchResourcesByKeyword: a
        // non-null channel makes dispatch pick the for-channel callbacks.
        request.setChannel(channel);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void searchPlaylistsForChannelByKeyword(String channel, String keyword,
            String order, int limit, String pagingToken, RunBlock handler) {

        PlaylistsSearchRequest request = new PlaylistsSearchRequest(keyword, order, handler);
        // The non-null channel selects youtubeAgentDidSearchPlaylistsForChannelByKeyword on
        // success and its failure twin on error.
        request.setChannel(channel);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void searchVideosForChannelByKeyword(String channel, String keyword,
            String order, int limit, String pagingToken, RunBlock handler) {

        VideosSearchRequest request = new VideosSearchRequest(keyword, order, handler);
        // The non-null channel selects the for-channel video callbacks during dispatch.
        request.setChannel(channel);
        request.setPagingToken(pagingToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    ///
    //  internal methods
    ///

    @SuppressWarnings("unchecked")
    private URLConnection getConnectionForRequest(YouTubeRequest request) {

        // Reverse lookup from request to connection by a linear scan of mRequests; it returns null
        // when the request has no entry, for example after a terminal callback removed it.
        URLConnection connection = null;

        synchronized (mRequests) {

            Set set = mRequests.keySet();

            for (Object item : set) {

                // Keys are typed Object, so anything that is not a URLConnection is skipped before
                // the cast.
                if (!(item instanceof URLConnection)) {
                    continue;
                }

                connection = (URLConnection) item;
                YouTubeRequest tmp = mRequests.get(connection);

                // Matching is by identity, not equals, so only the exact request object registered
                // for a connection is found.
                if (tmp == request) {
                    break;
                }

                // Resetting here matters: if the scan ends on a non-matching key, the loop exits
                // with connection null rather than returning the last connection examined.
                connection = null;
            }
        }
        return connection;
    }

    @SuppressWarnings("unchecked")
    private void sendRequest(final YouTubeRequest request) {

        // The body runs on a queue worker thread, not on the caller's thread.
        Runnable operation = new Runnable() {

            @Override
            public void run() {

                URLConnection connection = new URLConnection(request.getUrlRequest(), YouTubeAgent.this, false);
                // The pair must be stored before start, because every connection callback finds
                // its request through mRequests; a callback that arrived first would see null and
                // the request would be dropped.
                setRequestForConnection(request, connection);
                // The worker's run loop is saved on the request so a later callback can stop
                // exactly this loop through stopRunLoopForRequest.
                request.setRunLoop(RunLoop.getCurrentRunLoop());

                // The connection is tied to this worker's run loop, so its callbacks are delivered
                // while RunLoop.run below is spinning on this thread.
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                // runs run-loop until run-loop is stopped
                RunLoop.run();
            }
        };
        // Queued operations start according to the queue's concurrency limit set in the
        // constructor.
        mOperationQueue.addOperation(operation);
    }

    private void stopRunLoopForRequest(YouTubeRequest request) {
        // Ends the RunLoop.run call that the request's operation is blocked in, which lets that
        // operation finish and frees its slot; it relies on sendRequest having stored the run loop
        // before the connection started.
        request.getRunLoop().stop();
    }

    private YouTubeSession getSession() {
        // With no delegate the request carries a null session.
        return (mDelegate != null) ? mDelegate.getSessionForYouTubeAgent(this) : null;
    }

    private AppSettings getSettings() {
        // Unlike the session, settings never come from an absent delegate: they fall back to
        // AppSettings.getMainSettings().
        return(mDelegate != null) ?
                mDelegate.getSettingsForYouTubeAgent(this) :  AppSettings.getMainSettings();
    }

    private void setRequestForConnection(YouTubeRequest request, URLConnection connection) {

        synchronized (mRequests) {
            // Called from the worker thread that owns the connection; a connection used as a key
            // again would replace its older request.
            mRequests.put(connection, request);
        }
    }

    private void removeRequestForConnection(URLConnection connection) {

        synchronized (mRequests) {
            // Once removed, later callbacks for this connection see a null request and do nothing,
            // which keeps a request from being reported twice.
            mRequests.remove(connection);
        }
    }

    private YouTubeRequest getRequestForConnection(URLConnection connection) {

        YouTubeRequest request;

        synchronized (mRequests) {
            // Returns null for a connection that was never registered or has already been removed;
            // every caller checks for that, directly or through instanceof.
            request = mRequests.get(connection);
        }
        return request;
    }

    @SuppressWarnings("unchecked")
    private void didFinishToRequest(YouTubeRequest request) {

        if (request instanceof ChannelsListRequest) {

            ChannelsListRequest tmp = (ChannelsListRequest)request;
            // getDataDict is read here on the main thread after the worker has finished building
            // it in connectionDidFinishLoading, since the post happens only after buildData
            // succeeds.
            ArrayList<Object> channels = BKHashMap.getArrayForKey(tmp.getDataDict(), "items");
            final String pagingToken = tmp.getNextPagingToken();

            // Priority is identifiers, then category, then username; a request with all three null
            // reaches no branch, so neither the delegate nor the handler hears of the result.
            if (tmp.getIdentifiers() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceiveChannelsForIdentifiers(this,
                            channels, tmp.getIdentifiers(), pagingToken);
                }
                // The handler runs whether or not a delegate exists, and only after the delegate
                // callback has returned.
                tmp.getHandler().run(channels);

            } else if (tmp.getCategory() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceiveChannelsForCategory(this,
                            channels, tmp.getCategory(), pagingToken);
                }
                tmp.getHandler().run(channels);

            } else if (tmp.getUsername() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceiveChannelsForUsername(this,
                            channels, tmp.getUsername(), pagingToken);
                }
                tmp.getHandler().run(channels);
            }

        } else if (request instanceof PlaylistsListRequest) {

            PlaylistsListRequest tmp = (PlaylistsListRequest)request;
            ArrayList<Object> playlists = BKHashMap.getArrayForKey(tmp.getDataDict(), "items");
            final String pagingToken = tmp.getNextPagingToken();

            // Identifiers win over channel; with both null nothing is reported.
            if (tmp.getIdentifiers() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceivePlaylistsForIdentifiers(this,
                            playlists, tmp.getIdentifiers(), pagingToken);
                }
                tmp.getHandler().run(playlists);

            } else if (tmp.getChannel() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceivePlaylistsForChannel(this,
                            playlists, tmp.getChannel(), pagingToken);
                }
                tmp.getHandler().run(playlists);
            }

        } else if (request instanceof PlaylistItemsListRequest) {

            PlaylistItemsListRequest tmp = (PlaylistItemsListRequest)request;
            ArrayList<Object> playlistItems = BKHashMap.getArrayForKey(tmp.getDataDict(), "items");
            final String pagingToken = tmp.getNextPagingToken();

            // Identifiers win over playlist; with both null nothing is reported.
            if (tmp.getIdentifiers() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceivePlaylistItemsForIdentifiers(this,
                            playlistItems, tmp.getIdentifiers(), pagingToken);
                }
                tmp.getHandler().run(playlistItems);

            } else if (tmp.getPlaylist() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceivePlaylistItemsForPlaylist(this,
                            playlistItems, tmp.getPlaylist(), pagingToken);
                }
                tmp.getHandler().run(playlistItems);
            }

        } else if (request instanceof VideosListRequest) {

            VideosListRequest tmp = (VideosListRequest)request;
            ArrayList<Object> videos = BKHashMap.getArrayForKey(tmp.getDataDict(), "items");
            final String pagingToken = tmp.getNextPagingToken();

            // Video lookups always report through one callback and always run the handler, with no
            // field check.
            if (mDelegate != null) {
                mDelegate.youtubeAgentDidReceiveVideosForIdentifiers(this,
                        videos, tmp.getIdentifiers(), pagingToken);
            }
            tmp.getHandler().run(videos);

        } else if (request instanceof ResourcesSearchRequest) {

            ResourcesSearchRequest tmp = (ResourcesSearchRequest)request;
            ArrayList<Object> resources = BKHashMap.getArrayForKey(tmp.getDataDict(), "items");
            final String pagingToken = tmp.getNextPagingToken();

            // A non-null channel marks a channel-narrowed search; otherwise the keyword-only
            // callback is used, so every resources search reports exactly once.
            if (tmp.getChannel() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchResourcesForChannelByKeyword(this,
                            resources, tmp.getChannel(), tmp.getKeyword(), tmp.getOrder(), pagingToken);
                }
                tmp.getHandler().run(resources);

            } else {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchResourcesByKeyword(this,
                            resources, tmp.getKeyword(), tmp.getOrder(), pagingToken);
                }
                tmp.getHandler().run(resources);
            }

        } else if (request instanceof ChannelsSearchRequest) {

            ChannelsSearchRequest tmp = (ChannelsSearchRequest)request;
            ArrayList<Object> channels = BKHashMap.getArrayForKey(tmp.getDataDict(), "items");
            final String pagingToken = tmp.getNextPagingToken();

            // Channel searches always take this single path.
            if (mDelegate != null) {
                mDelegate.youtubeAgentDidSearchChannelsByKeyword(this,
                        channels, tmp.getKeyword(), tmp.getOrder(), pagingToken);
            }
            tmp.getHandler().run(channels);

        } else if (request instanceof PlaylistsSearchRequest) {

            PlaylistsSearchRequest tmp = (PlaylistsSearchRequest)request;
            ArrayList<Object> playlists = BKHashMap.getArrayForKey(tmp.getDataDict(), "items");
            final String pagingToken = tmp.getNextPagingToken();

            // Same channel test as for resources: narrowed search if a channel is set,
            // keyword-only otherwise.
            if (tmp.getChannel() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchPlaylistsForChannelByKeyword(this, playlists,
                            tmp.getChannel(), tmp.getKeyword(), tmp.getOrder(), pagingToken);
                }
                tmp.getHandler().run(playlists);

            } else {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchPlaylistsByKeyword(this,
                            playlists, tmp.getKeyword(), tmp.getOrder(), pagingToken);
                }
                tmp.getHandler().run(playlists);
            }

        } else if (request instanceof VideosSearchRequest) {

            VideosSearchRequest tmp = (VideosSearchRequest)request;
            ArrayList<Object> videos = BKHashMap.getArrayForKey(tmp.getDataDict(), "items");
            final String pagingToken = tmp.getNextPagingToken();

            // Same channel test again, for videos.
            if (tmp.getChannel() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchVideosForChannelByKeyword(this,
                            videos, tmp.getChannel(), tmp.getKeyword(), tmp.getOrder(), pagingToken);
                }
                tmp.getHandler().run(videos);

            } else {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchVideosByKeyword(this,
                            videos, tmp.getKeyword(), tmp.getOrder(), pagingToken);
                }
                tmp.getHandler().run(videos);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void didFailToRequestWithError(YouTubeRequest request, int errorCode) {

        if (request instanceof ChannelsListRequest) {

            ChannelsListRequest tmp = (ChannelsListRequest)request;

            // Same priority as on success: identifiers, then category, then username, and nothing
            // is sent when all three are null.
            if (tmp.getIdentifiers() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForIdentifiers(this,
                            tmp.getIdentifiers(), errorCode);
                }

            } else if (tmp.getCategory() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForCategory(this,
                            tmp.getCategory(), errorCode);
                }

            } else if (tmp.getUsername() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForUsername(this,
                            tmp.getUsername(), errorCode);
                }
            }

        } else if (request instanceof PlaylistsListRequest) {

            PlaylistsListRequest tmp = (PlaylistsListRequest)request;

            // Identifiers before channel, as on success.
            if (tmp.getIdentifiers() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceivePlaylistsForIdentifiers(this,
                            tmp.getIdentifiers(), errorCode);
                }

            } else if (tmp.getChannel() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceivePlaylistsForChannel(this,
                            tmp.getChannel(), errorCode);
                }
            }

        } else if (request instanceof PlaylistItemsListRequest) {

            PlaylistItemsListRequest tmp = (PlaylistItemsListRequest)request;

            // Identifiers before playlist, as on success.
            if (tmp.getIdentifiers() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(this,
                            tmp.getIdentifiers(), errorCode);
                }

            } else if (tmp.getPlaylist() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(this,
                            tmp.getPlaylist(), errorCode);
                }
            }

        } else if (request instanceof VideosListRequest) {

            VideosListRequest tmp = (VideosListRequest)request;

            // Video failures have one path and pass the identifier list back as given.
            if (mDelegate != null) {
                mDelegate.youtubeAgentDidFailToReceiveVideosForIdentifiers(this,
                        tmp.getIdentifiers(), errorCode);
            }

        } else if (request instanceof ResourcesSearchRequest) {

            ResourcesSearchRequest tmp = (ResourcesSearchRequest)request;

            // Channel set means the narrowed-search failure callback; otherwise the keyword-only
            // one.
            if (tmp.getChannel() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchResourcesForChannelByKeyword(this,
                            tmp.getChannel(), tmp.getKeyword(), tmp.getOrder(), errorCode);
                }

            } else {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchResourcesByKeyword(this,
                            tmp.getKeyword(), tmp.getOrder(), errorCode);
                }
            }

        } else if (request instanceof ChannelsSearchRequest) {

            ChannelsSearchRequest tmp = (ChannelsSearchRequest)request;

            // Channel-search failures have a single callback.
            if (mDelegate != null) {
                mDelegate.youtubeAgentDidFailToSearchChannelsByKeyword(this,
                        tmp.getKeyword(), tmp.getOrder(), errorCode);
            }

        } else if (request instanceof PlaylistsSearchRequest) {

            PlaylistsSearchRequest tmp = (PlaylistsSearchRequest)request;

            // Same channel test as on success.
            if (tmp.getChannel() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(this,
                            tmp.getChannel(), tmp.getKeyword(), tmp.getOrder(), errorCode);
                }

            } else {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchPlaylistsByKeyword(this,
                            tmp.getKeyword(), tmp.getOrder(), errorCode);
                }
            }

        } else if (request instanceof VideosSearchRequest) {

            VideosSearchRequest tmp = (VideosSearchRequest)request;

            // Same channel test as on success.
            if (tmp.getChannel() != null) {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchVideosForChannelByKeyword(this,
                            tmp.getChannel(), tmp.getKeyword(), tmp.getOrder(), errorCode);
                }

            } else {

                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchVideosByKeyword(this,
                            tmp.getKeyword(), tmp.getOrder(), errorCode);
                }
            }
        }
    }

    ///
    //  interface: Delegate
    ///

    public interface Delegate {

        /**
         * Asked once per query, at call time, for the session placed on the request.
         */
        YouTubeSession getSessionForYouTubeAgent(YouTubeAgent youtubeAgent);
        /**
         * Asked once per query for the settings placed on the request; only used while a delegate
         * is set.
         */
        AppSettings getSettingsForYouTubeAgent(YouTubeAgent youtubeAgent);

        /**
         * Success callbacks receive the response's "items" list, the inputs the request was built
         * with, and the next paging token read from the response, which can be passed back into
         * the same query method to get the next page.
         */
        void youtubeAgentDidReceiveChannelsForIdentifiers(YouTubeAgent youtubeAgent,
                  ArrayList<Object> channels, ArrayList<String> channelIdentifiers, String pagingToken);

        void youtubeAgentDidReceiveChannelsForCategory(YouTubeAgent youtubeAgent,
                  ArrayList<Object> categories, String category, String pagingToken);

        void youtubeAgentDidReceiveChannelsForUsername(YouTubeAgent youtubeAgent,
                ArrayList<Object> categories, String username, String pagingToken);

        void youtubeAgentDidReceivePlaylistsForIdentifiers(YouTubeAgent youtubeAgent,
                   ArrayList<Object> playlists, ArrayList<String> playlistIdentifiers, String pagingToken);

        void youtubeAgentDidReceivePlaylistsForChannel(YouTubeAgent youtubeAgent,
                   ArrayList<Object> playlists, String channel, String pagingToken);

        void youtubeAgentDidReceivePlaylistItemsForIdentifiers(YouTubeAgent youtubeAgent,
                   ArrayList<Object> playlistItems, ArrayList<String> playlistItemIdentifiers, String pagingToken);

        void youtubeAgentDidReceivePlaylistItemsForPlaylist(YouTubeAgent youtubeAgent,
                   ArrayList<Object> playlistItems, String playlist, String pagingToken);

        void youtubeAgentDidReceiveVideosForIdentifiers(YouTubeAgent youtubeAgent,
                    ArrayList<Object> videos, ArrayList<String> videoIdentifiers, String pagingToken);

        void youtubeAgentDidSearchResourcesByKeyword(YouTubeAgent youtubeAgent,
                    ArrayList<Object> resources, String keyword, String order, String pagingToken);

        void youtubeAgentDidSearchChannelsByKeyword(YouTubeAgent youtubeAgent,
                 ArrayList<Object> channels, String keyword, String order, String pagingToken);

        void youtubeAgentDidSearchPlaylistsByKeyword(YouTubeAgent youtubeAgent,
                   ArrayList<Object> playlists, String keyword, String order, String pagingToken);

        void youtubeAgentDidSearchVideosByKeyword(YouTubeAgent youtubeAgent,
                    ArrayList<Object> videos, String keyword, String order, String pagingToken);

        void youtubeAgentDidSearchResourcesForChannelByKeyword(YouTubeAgent youtubeAgent,
                     ArrayList<Object> resources, String channel, String keyword, String order, String pagingToken);

        void youtubeAgentDidSearchPlaylistsForChannelByKeyword(YouTubeAgent youtubeAgent,
                     ArrayList<Object> playlists, String channel, String keyword, String order, String pagingToken);

        void youtubeAgentDidSearchVideosForChannelByKeyword(YouTubeAgent youtubeAgent,
                    ArrayList<Object> videos, String channel, String keyword, String order, String pagingToken);

        /**
         * Failure callbacks receive the same inputs as their success twin plus the error code;
         * there is no paging token because nothing was parsed.
         */
        void youtubeAgentDidFailToReceiveChannelsForIdentifiers(YouTubeAgent youtubeAgent,
                    ArrayList<String> channelIdentifiers, int errorCode);

        void youtubeAgentDidFailToReceiveChannelsForCategory(YouTubeAgent youtubeAgent,
                  String category, int errorCode);

        void youtubeAgentDidFailToReceiveChannelsForUsername(YouTubeAgent youtubeAgent,
                String username, int errorCode);

        void youtubeAgentDidFailToReceivePlaylistsForIdentifiers(YouTubeAgent youtubeAgent,
                  ArrayList<String> playlistIdentifiers, int errorCode);

        void youtubeAgentDidFailToReceivePlaylistsForChannel(YouTubeAgent youtubeAgent,
                  String channel, int errorCode);

        void youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(YouTubeAgent youtubeAgent,
                  ArrayList<String> playlistItemIdentifiers, int errorCode);

        void youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(YouTubeAgent youtubeAgent,
                  String playlist, int errorCode);

        void youtubeAgentDidFailToReceiveVideosForIdentifiers(YouTubeAgent youtubeAgent,
                  ArrayList<String> videoIdentifiers, int errorCode);

        void youtubeAgentDidFailToSearchResourcesByKeyword(YouTubeAgent youtubeAgent,
                  String keyword, String order, int errorCode);

        void youtubeAgentDidFailToSearchChannelsByKeyword(YouTubeAgent youtubeAgent,
                  String keyword, String order, int errorCode);

        void youtubeAgentDidFailToSearchPlaylistsByKeyword(YouTubeAgent youtubeAgent,
                  String keyword, String order, int errorCode);

        void youtubeAgentDidFailToSearchVideosByKeyword(YouTubeAgent youtubeAgent,
                  String keyword, String order, int errorCode);

        void youtubeAgentDidFailToSearchResourcesForChannelByKeyword(YouTubeAgent youtubeAgent,
                  String channel, String keyword, String order, int errorCode);

        void youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(YouTubeAgent youtubeAgent,
                  String channel, String keyword, String order, int errorCode);

        void youtubeAgentDidFailToSearchVideosForChannelByKeyword(YouTubeAgent youtubeAgent,
                  String channel, String keyword, String order, int errorCode);
    }

    ///
    //  interface: URLConnection.Delegate
    ///

    @SuppressWarnings("unchecked")
    @Override
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {

        // Runs on the request's worker thread; it returns null if the connection is no longer
        // registered.
        final YouTubeRequest request = getRequestForConnection(connection);
        final int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("YouTubeAgent", String.format("statusCode: %d", statusCode));
            Log.d("YouTubeAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Any status other than 200 ends the request as a failure, and the status itself becomes
        // the error code: a 404 reply, for example, reaches the delegate as errorCode 404. A 200
        // does nothing here and lets the data callbacks continue.
        if ((statusCode != 200) && (request != null)) {

            // notify didFail-caller
            BaseKit.performBlockOnMainThread(new Runnable() {

                @Override
                public void run() {
                    didFailToRequestWithError(request, statusCode);
                }
            });

            // Removing the pair before the loop stops means any data or finish callback that still
            // arrives for this connection finds null and is ignored, so the request is not also
            // reported as finished.
            removeRequestForConnection(connection);

            // stop run-loop for current request
            stopRunLoopForRequest(request);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void connectionDidReceiveData(URLConnection connection, final byte[] data, int size) {

        // Null after a failed response or a finished load, in which case the instanceof test below
        // is false and the chunk is dropped.
        YouTubeRequest request = getRequestForConnection(connection);

        if (request instanceof YouTubeDataRequest) {

            final YouTubeDataRequest tmp = (YouTubeDataRequest)request;
            // Empty chunks are skipped; bytes accumulate in arrival order on the request until
            // buildData runs.
            if (size > 0) tmp.appendData(data, size);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void connectionDidFinishLoading(URLConnection connection) {

        // A null request means the pair was already removed by a non-200 response, so nothing is
        // reported a second time.
        final YouTubeRequest request = getRequestForConnection(connection);

        if (request instanceof YouTubeDataRequest) {

            final YouTubeDataRequest tmp = (YouTubeDataRequest)request;

            // A body that buildData rejects is reported as a failure with code 501, not as a
            // success with an empty list.
            if (!tmp.buildData()) {

                // notify didFailToRequest-caller
                BaseKit.performBlockOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        didFailToRequestWithError(tmp, 501);
                    }
                });

                // The posted runnable holds the request itself, so removing the map entry here
                // does not affect the main-thread notification.
                removeRequestForConnection(connection);

                // stop run-loop for current request
                stopRunLoopForRequest(tmp);

            } else {

                // notify didFinishToRequest-caller
                BaseKit.performBlockOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        didFinishToRequest(tmp);
                    }
                });

                // The pair is removed and the loop stopped right after posting, so the worker is
                // released while the main thread dispatches the result.
                removeRequestForConnection(connection);

                // stop run-loop for current request
                stopRunLoopForRequest(tmp);
            }

        } else if (request != null) {

            // notify didFinishToRequest-caller
            BaseKit.performBlockOnMainThread(new Runnable() {

                @Override
                public void run() {
                    didFinishToRequest(request);
                }
            });

            removeRequestForConnection(connection);

            // stop run-loop for current request
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFailWithError(URLConnection connection, int errorCode) {

        // A null request means the connection was already finished or failed, so a late error is
        // ignored.
        final YouTubeRequest request = getRequestForConnection(connection);

        if (request != null) {

            // notify didFailToRequestWithError-caller
            BaseKit.performBlockOnMainThread(new Runnable() {

                @Override
                public void run() {
                    // Transport failures carry BaseKit.NetworkError instead of an HTTP status, so
                    // delegates can tell the two apart by the code.
                    didFailToRequestWithError(request, BaseKit.NetworkError);
                }
            });

            // Same clean-up order as the other terminal paths: post the notice, drop the pair,
            // then release the worker by stopping its run loop.
            removeRequestForConnection(connection);

            // stop run-loop for current request
            stopRunLoopForRequest(request);
        }
    }
}
