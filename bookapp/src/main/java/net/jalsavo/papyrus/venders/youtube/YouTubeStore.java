/*
 * Keeps one shared YouTube store per identifier, each with its own cache directory, settings and
 * agent, and tracks paging cursors for YouTube queries and searches. Callers get a store from
 * getMainStoreForIdentifier, which adds a reference, and hand it back through releaseMainStore.
 * When didRelease runs, the store returns its settings and leaves the static map. Each query or
 * search method builds a text key from its arguments and clears that key's cursor when
 * range.location is 0. It then either answers null through a delayed block when the key holds
 * "__NOMORE__", or passes the stored token to the agent. The agent reports back through the
 * Delegate callbacks, which store the next token or "__NOMORE__" under a key rebuilt in the same
 * form, so a request method and its callback must build keys identically.
 */
package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;

/**
 * Each instance is both the public query API and the Delegate of its own YouTubeAgent, so requests
 * go out through mAgent and results come back to the callbacks below on this same object.
 */
public class YouTubeStore extends BKSingleInstance implements YouTubeAgent.Delegate {
	// Main Store Methods
	private static HashMap<String, YouTubeStore> sMainStores = null;
	/**
	 * Returns the store for identifier, building it on first use, and adds one reference on every
	 * call, so each call must be balanced by releaseMainStore. Example: two calls with "kids"
	 * return the same object holding two references.
	 */
	public static YouTubeStore getMainStoreForIdentifier(String identifier)
	{	
		if (sMainStores == null) {
			sMainStores = new HashMap<String, YouTubeStore>();
		}

		// Null maps to "__MAIN__", so getMainStore and getMainStoreForIdentifier(null) share one
		// store.
		String storeKey = (identifier != null ? identifier : "__MAIN__");
				
		YouTubeStore mainStore = sMainStores.get(storeKey);
		if (mainStore == null) {
			String rootPath = BaseKit.getPathForCacheDirectory();
			// A null identifier gives <cache>/YouTube; a non-null one replaces that with a
			// directory named after it directly under the cache root, e.g. "kids" gives
			// <cache>/kids.
			String basePath = BKString.getStringByAppendingPathComponent(rootPath, "YouTube");
			if (identifier != null) {
				basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier);
			}
			mainStore = new YouTubeStore(basePath, identifier);
			
			sMainStores.put(storeKey, mainStore);
		}
		
		// Taken for new and cached stores alike, so the caller that creates a store also owns a
		// reference.
		mainStore.lockRef();
		
		return mainStore;
	}
	
	public static YouTubeStore getMainStore()
	{
		return YouTubeStore.getMainStoreForIdentifier(null);
	}
	
	/**
	 * Drops one reference taken by getMainStoreForIdentifier; removal from sMainStores happens in
	 * didRelease, not here.
	 */
	public static void releaseMainStore(YouTubeStore mainStore)
	{
		mainStore.unlockRef();
	}
	
	
	// Public Property Variables
	protected AppSettings mAppSettings;
	
	
	// Private Property Variables
	private String mBasePath;
	/**
	 * Kept so didRelease can rebuild the same map key the store was registered under.
	 */
	private String mIdentifier;

	/**
	 * Handed to the agent by getSessionForYouTubeAgent; loadSession sets it to null.
	 */
	private YouTubeSession mSession;
	
	/**
	 * Built per store with this store as its delegate, so its results land in the callbacks below.
	 */
	protected YouTubeAgent mAgent;

	/**
	 * Maps a request key such as "q:c(a,b)" or "s:v:cats" to the agent's next page token, or to
	 * "__NOMORE__" once that request has no more pages. The request methods read it and the
	 * callbacks write it.
	 */
	protected HashMap<String, String> mPagingTokens;

	
	// Constructor
	public YouTubeStore(String basePath, String identifier)
	{
		mBasePath = basePath;
		mIdentifier = identifier;

		//
		// 기본 디렉토리를 생성한다.
		//
		if (BKFileManager.directoryExistsAtPath(basePath) == false) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}
		
		//
		// 기본 변수를 초기화 한다.
		//
		mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);

		//
		// Agent.
		//
		mAgent = new YouTubeAgent();
		// From here on the agent reports each result and failure to this store through the
		// Delegate methods below.
		mAgent.setDelegate(this);
		
		// Created before loadSession and before any query method can read it.
		mPagingTokens = new HashMap<String, String>();
		
		//
		// 세션을 불러온다.
		//
		loadSession();
	}
	
	
	// Public Methods
	public void queryChannelsForIdentifiers(ArrayList<String> identifiers, Range range, final RunBlock handler)
	{
		// The identifiers are joined with commas, so ["a","b"] gives "q:c(a,b)". The key depends
		// on list order, so ["b","a"] keeps a separate cursor.
		final String tokenKey = String.format("q:c(%s)", StringUtils.joinValues(identifiers, ","));
		
		// Location 0 means start from the first page, so any stored token or "__NOMORE__" marker
		// is dropped. Any other location only means continue, and its value is not used. Example:
		// location 0 after an earlier end sends the request again with a null token.
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		// Null when no cursor is stored yet, and the agent gets that null as a first-page request.
		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			// At the end of the list the handler gets null. The call is deferred through
			// BaseKit.performBlockAfterDelay with a delay of 10 rather than made directly, and no
			// request is sent.
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {
			// range.length, narrowed to int, becomes the page size. The next token is stored later
			// by youtubeAgentDidReceiveChannelsForIdentifiers.
			mAgent.queryChannelsForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
		}
	}
	
	public void queryChannelsForCategory(String category, Range range, final RunBlock handler)
	{
		// This uses its own "q:g(%s)" form, so a category and a username with equal text keep
		// separate cursors.
		final String tokenKey = String.format("q:g(%s)", category);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			// Paired with youtubeAgentDidReceiveChannelsForCategory, which writes the next token
			// under the same "q:g(...)" key.
			mAgent.queryChannelsForCategory(category, (int)range.length, pagingToken, handler);
		}
	}

	public void queryChannelsForUsername(String username, Range range, final RunBlock handler)
	{
		final String tokenKey = String.format("q:c(%s)", username);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {
			// Results come back in youtubeAgentDidReceiveChannelsForUsername, which marks the end
			// as soon as the agent returns no token.
			mAgent.queryChannelsForUsername(username, (int)range.length, pagingToken, handler);
		}
	}

	public void queryPlaylistsForIdentifiers(ArrayList<String> identifiers, Range range, final RunBlock handler)
	{
		// Playlist lookups by id use the "q:p(...)" prefix, e.g. ["p1","p2"] gives "q:p(p1,p2)".
		final String tokenKey = String.format("q:p(%s)", StringUtils.joinValues(identifiers, ","));
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			// Answered in youtubeAgentDidReceivePlaylistsForIdentifiers, which applies the count
			// rule to decide whether the list has ended.
			mAgent.queryPlaylistsForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
		}
	}

	public void queryPlaylistsForChannel(String channel, Range range, final RunBlock handler)
	{
		// The channel text goes inside the parentheses, e.g. channel "UC1" gives "q:p(UC1)".
		final String tokenKey = String.format("q:p(%s)", channel);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			// The next token arrives in youtubeAgentDidReceivePlaylistsForChannel under this same
			// key.
			mAgent.queryPlaylistsForChannel(channel, (int)range.length, pagingToken, handler);
		}
	}

	public void queryPlaylistItemsForIdentifiers(ArrayList<String> identifiers, Range range, final RunBlock handler)
	{
		// Playlist items use the "q:i(...)" prefix, e.g. ["i1","i2"] gives "q:i(i1,i2)".
		final String tokenKey = String.format("q:i(%s)", StringUtils.joinValues(identifiers, ","));
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			mAgent.queryPlaylistItemsForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
		}
	}

	public void queryPlaylistItemsForPlaylist(String playlist, Range range, final RunBlock handler)
	{
		// The playlist id goes inside the parentheses, e.g. "PL9" gives "q:i(PL9)".
		final String tokenKey = String.format("q:i(%s)", playlist);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			mAgent.queryPlaylistItemsForPlaylist(playlist, (int)range.length, pagingToken, handler);
		}
	}

	public void queryVideosForIdentifiers(ArrayList<String> identifiers, Range range, final RunBlock handler)
	{
		// Videos use the "q:v(...)" prefix, e.g. ["v1","v2","v3"] gives "q:v(v1,v2,v3)".
		final String tokenKey = String.format("q:v(%s)", StringUtils.joinValues(identifiers, ","));
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			mAgent.queryVideosForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
		}
	}

	public void searchResourcesByKeyword(String keyword, String order, Range range, final RunBlock handler)
	{
		// Only the keyword forms the key, e.g. "cats" gives "s:r:cats". The order argument is left
		// out, so a nonzero location after changing order keeps the cursor from the earlier order.
		// Pass location 0 to start over.
		final String tokenKey = String.format("s:r:%s", keyword);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			// order is still passed to the agent for each page, even though it is not part of the
			// key.
			mAgent.searchResourcesByKeyword(keyword, order, (int)range.length, pagingToken, handler);
		}
	}

	public void searchChannelsByKeyword(String keyword, String order, Range range, final RunBlock handler)
	{
		// Channel searches use "s:c:", so "cats" here gives "s:c:cats", apart from resource,
		// playlist and video searches for the same word.
		final String tokenKey = String.format("s:c:%s", keyword);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			mAgent.searchChannelsByKeyword(keyword, order, (int)range.length, pagingToken, handler);
		}
	}

	public void searchPlaylistsByKeyword(String keyword, String order, Range range, final RunBlock handler)
	{
		// Playlist searches use "s:p:", e.g. "cats" gives "s:p:cats".
		final String tokenKey = String.format("s:p:%s", keyword);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			mAgent.searchPlaylistsByKeyword(keyword, order, (int)range.length, pagingToken, handler);
		}
	}

	public void searchVideosByKeyword(String keyword, String order, Range range, final RunBlock handler)
	{
		// Video searches use "s:v:", e.g. "cats" gives "s:v:cats".
		final String tokenKey = String.format("s:v:%s", keyword);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			mAgent.searchVideosByKeyword(keyword, order, (int)range.length, pagingToken, handler);
		}
	}

	public void searchResourcesForChannelByKeyword(String channel, String keyword, String order, Range range, final RunBlock handler)
	{
		// The channel goes in parentheses before the keyword: channel "UC1" with "cats" gives
		// "s:r(UC1):cats", apart from the channel-less "s:r:cats".
		final String tokenKey = String.format("s:r(%s):%s", channel, keyword);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			mAgent.searchResourcesForChannelByKeyword(channel, keyword, order, (int)range.length, pagingToken, handler);
		}
	}

	public void searchPlaylistsForChannelByKeyword(String channel, String keyword, String order, Range range, final RunBlock handler)
	{
		// Same form as the resource search with the "s:p" prefix, e.g. "s:p(UC1):cats".
		final String tokenKey = String.format("s:p(%s):%s", channel, keyword);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			mAgent.searchPlaylistsForChannelByKeyword(channel, keyword, order, (int)range.length, pagingToken, handler);
		}
	}

	public void searchVideosForChannelByKeyword(String channel, String keyword, String order, Range range, final RunBlock handler)
	{
		// Same form with the "s:v" prefix, e.g. "s:v(UC1):cats".
		final String tokenKey = String.format("s:v(%s):%s", channel, keyword);
		
		if (range.location == 0 && mPagingTokens.containsKey(tokenKey)) {
			mPagingTokens.remove(tokenKey);
		}

		String pagingToken = BKHashMap.getStringForKey(mPagingTokens, tokenKey);
		if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
			BaseKit.performBlockAfterDelay(10, new Runnable() { @Override public void run() {
				handler.run(null);
			}});
		} else {			
			mAgent.searchVideosForChannelByKeyword(channel, keyword, order, (int)range.length, pagingToken, handler);
		}
	}


	// Private Methods
	private void loadSession()
	{
		// Reads the dictionary stored at getPathForSession for this store's directory.
		HashMap<String, Object> sessionDict = BKHashMap.getDictionaryWithContentsOfFile(getPathForSession());
		
		mSession = null;
		
		if (sessionDict.isEmpty() == false) {
			
		}
	}
	
	/**
	 * Writes to session.xml only when a session exists; with mSession null, no file is written.
	 */
	private void saveSession()
	{
		HashMap<String, Object> sessionDict = new HashMap<String, Object>();
		
		if (mSession != null) {
			BKHashMap.writeDictionaryToFile(sessionDict, getPathForSession());
		}
	}
	
	private void discardSession()
	{
		// Deletes session.xml from this store's base directory.
		BKFileManager.removeItemAtPath(getPathForSession());
	}
	
	private String getPathForSession()
	{
		// Each store has its own session file because mBasePath differs per identifier, e.g.
		// <cache>/YouTube/session.xml for the main store.
		return BKString.getStringByAppendingPathComponent(mBasePath, "session.xml");
	}
	
	
	/**
	 * Rebuilds the key from the identifiers passed back, so it matches the key the request read
	 * only when the list holds the same values in the same order.
	 */
	@Override
	public void youtubeAgentDidReceiveChannelsForIdentifiers(
			YouTubeAgent youtubeAgent, ArrayList<Object> channels, ArrayList<String> identifiers, String pagingToken) {
		
		String tokenKey = String.format("q:c(%s)", StringUtils.joinValues(identifiers, ","));
		// With no next token, the end is inferred only when fewer channels came back than
		// identifiers were asked for. For example, 5 identifiers and 3 channels store
		// "__NOMORE__". 5 identifiers and 5 channels store nothing and drop the previous cursor
		// from the map.
		if (pagingToken == null) {
			if (channels.size() < identifiers.size()) {
				pagingToken = "__NOMORE__";
			} else {
				mPagingTokens.remove(tokenKey);
			}
		}
		
		// Reached with either the agent's token or "__NOMORE__"; after the cursor is removed
		// above, pagingToken stays null and the put is skipped.
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}
	}


	/**
	 * Failures leave mPagingTokens as it was, so a later call with a nonzero location sends the
	 * same token again.
	 */
	@Override
	public void youtubeAgentDidFailToReceiveChannelsForIdentifiers(
			YouTubeAgent youtubeAgent, ArrayList<String> identifiers, int error) {

	}

	
	/**
	 * For one category, a missing next token is always taken as the last page. It is stored as
	 * "__NOMORE__", so the next call with a nonzero location answers null without a request.
	 */
	@Override
	public void youtubeAgentDidReceiveChannelsForCategory(
			YouTubeAgent youtubeAgent, ArrayList<Object> channels, String category, String pagingToken) {
		
		String tokenKey = String.format("q:g(%s)", category);
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}
	}


	@Override
	public void youtubeAgentDidFailToReceiveChannelsForCategory(
			YouTubeAgent youtubeAgent, String category, int error) {

	}


	/**
	 * Writes under "q:c(username)", and a null token becomes "__NOMORE__" whatever the channel
	 * count.
	 */
	@Override
	public void youtubeAgentDidReceiveChannelsForUsername(
			YouTubeAgent youtubeAgent, ArrayList<Object> channels, String username, String pagingToken) {

		String tokenKey = String.format("q:c(%s)", username);
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}
	}


	@Override
	public void youtubeAgentDidFailToReceiveChannelsForUsername(
			YouTubeAgent youtubeAgent, String username, int error) {

	}


	@Override
	public void youtubeAgentDidReceivePlaylistsForIdentifiers(
			YouTubeAgent youtubeAgent, ArrayList<Object> playlists, ArrayList<String> identifiers, String pagingToken) {
		
		// Must match the "q:p(...)" key built in queryPlaylistsForIdentifiers, including the comma
		// join.
		String tokenKey = String.format("q:p(%s)", StringUtils.joinValues(identifiers, ","));		
		if (pagingToken == null) {
			// This follows the same count rule as channels. Fewer playlists than requested
			// identifiers marks the end; otherwise a null token drops the previous cursor.
			if (playlists.size() < identifiers.size()) {
				pagingToken = "__NOMORE__";
			} else {
				mPagingTokens.remove(tokenKey);
			}
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}
	}


	/**
	 * Leaves the stored cursor untouched, as every failure callback here does.
	 */
	@Override
	public void youtubeAgentDidFailToReceivePlaylistsForIdentifiers(
			YouTubeAgent youtubeAgent, ArrayList<String> identifiers, int error) {

	}


	/**
	 * A null token ends the channel's playlist list at once, with no count check as the id lists
	 * have.
	 */
	@Override
	public void youtubeAgentDidReceivePlaylistsForChannel(
			YouTubeAgent youtubeAgent, ArrayList<Object> playlists, String channel, String pagingToken) {
		
		String tokenKey = String.format("q:p(%s)", channel);		
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {			
			mPagingTokens.put(tokenKey, pagingToken);
		}
	}


	@Override
	public void youtubeAgentDidFailToReceivePlaylistsForChannel(
			YouTubeAgent youtubeAgent, String channel, int error) {
		
	}


	/**
	 * Worked example: 4 item ids, 4 items back and no token removes the cursor, so the next call
	 * with a nonzero location starts again from the first page.
	 */
	@Override
	public void youtubeAgentDidReceivePlaylistItemsForIdentifiers(
			YouTubeAgent youtubeAgent, ArrayList<Object> playlistItems, ArrayList<String> identifiers, String pagingToken) {
		
		String tokenKey = String.format("q:i(%s)", StringUtils.joinValues(identifiers, ","));		
		if (pagingToken == null) {
			if (playlistItems.size() < identifiers.size()) {
				pagingToken = "__NOMORE__";
			} else {
				mPagingTokens.remove(tokenKey);
			}
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}
	}


	@Override
	public void youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(
			YouTubeAgent youtubeAgent, ArrayList<String> identifiers, int error) {

	}


	/**
	 * A null token marks "q:i(playlist)" as finished; a later call needs location 0 to fetch
	 * again.
	 */
	@Override
	public void youtubeAgentDidReceivePlaylistItemsForPlaylist(
			YouTubeAgent youtubeAgent, ArrayList<Object> playlistItems, String playlist, String pagingToken) {
		
		String tokenKey = String.format("q:i(%s)", playlist);		
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {			
			mPagingTokens.put(tokenKey, pagingToken);
		}
	}


	@Override
	public void youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(
			YouTubeAgent youtubeAgent, String playlist, int error) {
		
	}


	/**
	 * Example: 3 video ids and 2 videos with no token store "__NOMORE__"; 3 and 3 remove the key
	 * instead.
	 */
	@Override
	public void youtubeAgentDidReceiveVideosForIdentifiers(
			YouTubeAgent youtubeAgent, ArrayList<Object> videos, ArrayList<String> identifiers, String pagingToken) {
		
		String tokenKey = String.format("q:v(%s)", StringUtils.joinValues(identifiers, ","));		
		if (pagingToken == null) {
			if (videos.size() < identifiers.size()) {
				pagingToken = "__NOMORE__";
			} else {
				mPagingTokens.remove(tokenKey);
			}
		}
		
		if (pagingToken != null) {			
			mPagingTokens.put(tokenKey, pagingToken);
		}
	}


	@Override
	public void youtubeAgentDidFailToReceiveVideosForIdentifiers(
			YouTubeAgent youtubeAgent, ArrayList<String> identifiers, int error) {
		
	}


	/**
	 * For keyword searches, a missing token ends that keyword's search whatever the result count.
	 */
	@Override
	public void youtubeAgentDidSearchResourcesByKeyword(
			YouTubeAgent youtubeAgent, ArrayList<Object> resources, String keyword, String order, String pagingToken) {
		
		String tokenKey = String.format("s:r:%s", keyword);
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}		
	}


	@Override
	public void youtubeAgentDidFailToSearchResourcesByKeyword(
			YouTubeAgent youtubeAgent, String keyword, String order, int error) {
		
	}


	/**
	 * Writes under "s:c:keyword", the key searchChannelsByKeyword reads.
	 */
	@Override
	public void youtubeAgentDidSearchChannelsByKeyword(
			YouTubeAgent youtubeAgent, ArrayList<Object> channels, String keyword, String order, String pagingToken) {
		
		String tokenKey = String.format("s:c:%s", keyword);
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}		
	}


	@Override
	public void youtubeAgentDidFailToSearchChannelsByKeyword(
			YouTubeAgent youtubeAgent, String keyword, String order, int error) {

	}


	/**
	 * Writes under "s:p:keyword", the key searchPlaylistsByKeyword reads.
	 */
	@Override
	public void youtubeAgentDidSearchPlaylistsByKeyword(
			YouTubeAgent youtubeAgent, ArrayList<Object> playlists, String keyword, String order, String pagingToken) {
		
		String tokenKey = String.format("s:p:%s", keyword);
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}		
	}


	@Override
	public void youtubeAgentDidFailToSearchPlaylistsByKeyword(
			YouTubeAgent youtubeAgent, String keyword, String order, int error) {

	}


	/**
	 * Writes under "s:v:keyword", the key searchVideosByKeyword reads.
	 */
	@Override
	public void youtubeAgentDidSearchVideosByKeyword(
			YouTubeAgent youtubeAgent, ArrayList<Object> videos, String keyword, String order, String pagingToken) {
		
		String tokenKey = String.format("s:v:%s", keyword);
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}		
	}


	@Override
	public void youtubeAgentDidFailToSearchVideosByKeyword(
			YouTubeAgent youtubeAgent, String keyword, String order, int error) {

	}


	/**
	 * Writes under "s:r(channel):keyword", matching searchResourcesForChannelByKeyword.
	 */
	@Override
	public void youtubeAgentDidSearchResourcesForChannelByKeyword(YouTubeAgent youtubeAgent, 
			ArrayList<Object> resources, String channel, String keyword, String order, String pagingToken) {
		
		String tokenKey = String.format("s:r(%s):%s", channel, keyword);
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}		
	}


	@Override
	public void youtubeAgentDidFailToSearchResourcesForChannelByKeyword(
			YouTubeAgent youtubeAgent, String channel, String keyword, String order, int error) {

	}


	/**
	 * Writes under "s:p(channel):keyword", matching searchPlaylistsForChannelByKeyword.
	 */
	@Override
	public void youtubeAgentDidSearchPlaylistsForChannelByKeyword(YouTubeAgent youtubeAgent, 
			ArrayList<Object> playlists, String channel, String keyword, String order, String pagingToken) {
		
		String tokenKey = String.format("s:p(%s):%s", channel, keyword);
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}		
	}


	@Override
	public void youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(
			YouTubeAgent youtubeAgent, String channel, String keyword, String order, int error) {

	}


	/**
	 * Writes under "s:v(channel):keyword", matching searchVideosForChannelByKeyword.
	 */
	@Override
	public void youtubeAgentDidSearchVideosForChannelByKeyword(YouTubeAgent youtubeAgent, 
			ArrayList<Object> videos, String channel, String keyword, String order, String pagingToken) {
	
		String tokenKey = String.format("s:v(%s):%s", channel, keyword);
		if (pagingToken == null) {
			pagingToken = "__NOMORE__";
		}
		
		if (pagingToken != null) {
			mPagingTokens.put(tokenKey, pagingToken);
		}		
	}


	@Override
	public void youtubeAgentDidFailToSearchVideosForChannelByKeyword(
			YouTubeAgent youtubeAgent, String channel, String keyword, String order, int error) {

	}


	/**
	 * Gives the agent this store's session field, which loadSession resets to null.
	 */
	@Override
	public YouTubeSession getSessionForYouTubeAgent(YouTubeAgent youtubeAgent)
	{
		return mSession;
	}

	/**
	 * Gives the agent the settings taken for this store's identifier in the constructor.
	 */
	@Override
	public AppSettings getSettingsForYouTubeAgent(YouTubeAgent youTubeAgent)
	{
		return mAppSettings;
	}
	
	
	// Event Handlers
	@Override
	public void didRelease()
	{
		// Runs the base class's release first, then returns the settings reference taken in the
		// constructor.
		super.didRelease();
		
		AppSettings.releaseMainSettings(mAppSettings);
		
		// Removes this store under the key it was created with, so the next
		// getMainStoreForIdentifier builds a fresh store with an empty mPagingTokens.
		synchronized (sMainStores) {
			String storeKey = (mIdentifier != null ? mIdentifier : "__MAIN__");
			sMainStores.remove(storeKey);
		}
	}
}
