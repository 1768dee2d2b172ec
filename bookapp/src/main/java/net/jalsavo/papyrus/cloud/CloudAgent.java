/*
 * Runs the app's cloud calls and turns their responses into delegate callbacks. Each public method
 * builds one typed request and passes it to sendRequest, which queues an operation. That operation
 * maps a new URLConnection to the request in mRequests, starts it, and blocks its worker thread in
 * the request's own run loop. The connection callbacks then look the request up in that shared
 * map. They collect the body in memory or write it to a temp file, and post the result to the main
 * thread through didFinishToRequest, didFailToRequestWithError or the download handlers. A remote
 * file transfer hands its request from the connection to a URLStream, and every path that ends a
 * request removes its map entry and stops its run loop so the queue thread is freed.
 */
package net.jalsavo.papyrus.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSectionMark;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.FileHandle;
import net.jalsavo.papyrus.basekit.HttpStream;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.basekit.URLStream;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.store.PurchaseInfo;

/**
 * Sends cloud requests and reports their results to a delegate. Each public call builds one
 * CloudRequest, attaches the settings, the app ID and usually the session, and runs it on a worker
 * thread.
 */
public class CloudAgent
	implements URLConnection.Delegate, URLStream.Delegate
{
	/**
	 * Every callback is posted to the main thread. Each operation has a success callback and a
	 * failure callback that carries a status code.
	 */
	public interface Delegate
	{
		/**
		 * Called on the caller's thread, through getSession, each time a request that carries a
		 * session is built; register, login and password reset never call it. Whatever it returns,
		 * null included, is attached to the request unchanged.
		 */
		CloudSession getSessionForCloudAgent(CloudAgent cloudAgent);
		/**
		 * Called through getSettings on the caller's thread for every request as it is built. The
		 * returned settings go onto the request as they are.
		 */
		AppSettings getSettingsForCloudAgent(CloudAgent cloudAgent);
		
		/**
		 * The channel and credentials reported here are the ones the caller sent, read back from
		 * the request, not values taken from the server's response.
		 */
		void cloudAgentDidRegisterViaChannel(CloudAgent cloudAgent, String channel, HashMap<String, Object> credentials);
		void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent cloudAgent, String channel, int statusCode);
		
		/**
		 * The session handed over is built in didFinishToRequest from the login response: user ID,
		 * session key, expiry, activation, statuses, channel data and any linked channel IDs.
		 */
		void cloudAgentDidLoginViaChannel(CloudAgent cloudAgent, String channel, CloudSession session);
		void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent cloudAgent, String channel, int statusCode);
		
		/**
		 * Like registration, verification reports back the channel and credentials that were sent
		 * rather than data from the response.
		 */
		void cloudAgentDidVerifyUserForChannel(CloudAgent cloudAgent, String channel, HashMap<String, Object> credentials);
		void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent cloudAgent, String channel, int statusCode);
		
		void cloudAgentDidRequestToActivate(CloudAgent cloudAgent);
		void cloudAgentDidFailToRequestToActivateWithError(CloudAgent cloudAgent, int statusCode);
		
		void cloudAgentDidResetPasswordForEmail(CloudAgent cloudAgent, String email);
		void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent cloudAgent, String email, int statusCode);
		
		/**
		 * Each device comes from one entry of the response's "devices" array, in array order, with
		 * login and sync dates falling back to the epoch when absent.
		 */
		void cloudAgentDidInquireDeviceList(CloudAgent cloudAgent, ArrayList<CloudDevice> deviceList);
		void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent cloudAgent, int statusCode);
		
		void cloudAgentDidRegisterDevice(CloudAgent cloudAgent, CloudDevice device);
		void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent cloudAgent, CloudDevice device, int statusCode);
		
		void cloudAgentDidUnregisterDevice(CloudAgent cloudAgent, CloudDevice device);
		void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent cloudAgent, CloudDevice device, int statusCode);
		
		/**
		 * The status argument is the same value as device.getStatus(), read from the response's
		 * "status" field.
		 */
		void cloudAgentDidInquireDevice(CloudAgent cloudAgent, CloudDevice device, String status);
		void cloudAgentDidFailToInquireDeviceWithError(CloudAgent cloudAgent, CloudDevice device, int statusCode);
		
		void cloudAgentDidRepairDevice(CloudAgent cloudAgent);
		void cloudAgentDidFailToRepairDeviceWithError(CloudAgent cloudAgent, int statusCode);
		
		/**
		 * Reported for a successful app list request, with the strings of the response's data
		 * array in their original order.
		 */
		void cloudAgentDidInquireAppList(CloudAgent cloudAgent, ArrayList<String> appList);
		void cloudAgentDidFailToInquireAppListWithError(CloudAgent cloudAgent, int statusCode);
		
		void cloudAgentDidInquireAppList(CloudAgent cloudAgent, ArrayList<String> appList, String filter);
		void cloudAgentDidFailToInquireAppListWithError(CloudAgent cloudAgent, String filter, int statusCode);
		
		/**
		 * Used when the item list request had no filter; version is the response's
		 * "item_list_version" narrowed to an int.
		 */
		void cloudAgentDidInquireItemList(CloudAgent cloudAgent, ArrayList<CloudItem> itemList, int version);
		void cloudAgentDidFailToInquireItemListWithError(CloudAgent cloudAgent, int statusCode);
		
		/**
		 * Used instead of the versioned form when the request carried a filter; the filter given
		 * back is the one the request was built with.
		 */
		void cloudAgentDidInquireItemList(CloudAgent cloudAgent, ArrayList<CloudItem> itemList, String filter);
		void cloudAgentDidFailToInquireItemListWithError(CloudAgent cloudAgent, String filter, int statusCode);
		
		/**
		 * errors is never null and is empty when the response has no "errors" map; purchaseList is
		 * the same map the caller passed in.
		 */
		void cloudAgentDidRegisterPurchaseList(CloudAgent cloudAgent, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors);
		void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent cloudAgent, HashMap<String, PurchaseInfo> purchaseList, int statusCode);
		
		/**
		 * productIdentifier comes from the response's "product_id", while item is the one the
		 * caller asked about. The purchase info is tagged with "cloud" as its source.
		 */
		void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent cloudAgent, PurchaseInfo purchaseInfo, String productIdentifier, CloudItem item);
		void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent cloudAgent, CloudItem item, int statusCode);
		
		void cloudAgentDidInquireUserInfo(CloudAgent cloudAgent, UserInfo userInfo);
		void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent cloudAgent, int statusCode);
		
		void cloudAgentDidSaveUserInfo(CloudAgent cloudAgent, UserInfo userInfo);
		void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent cloudAgent, UserInfo userInfo, int statusCode);
		
		/**
		 * Called only after a download has been moved onto its final path and decoded there.
		 */
		void cloudAgentDidInquireProfileImage(CloudAgent cloudAgent, Bitmap profileImage);
		void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent cloudAgent, int statusCode);
		
		void cloudAgentDidSaveProfileImage(CloudAgent cloudAgent, Bitmap profileImage);
		void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent cloudAgent, Bitmap profileImage, int statusCode);
		
		/**
		 * userData is the response's "data" dictionary; identifier is the one the request was made
		 * with.
		 */
		void cloudAgentDidInquireUserDataForIdentifier(CloudAgent cloudAgent, HashMap<String, Object> userData, String identifier);
		void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent cloudAgent, String identifier, int statusCode);
		
		void cloudAgentDidSaveUserDataForIdentifier(CloudAgent cloudAgent, HashMap<String, Object> userData, String identifier);
		void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent cloudAgent, HashMap<String, Object> userData, String identifier, int statusCode);
		
		/**
		 * location and volume are 0 when the response lacks them; readingDate is the response's
		 * "updated_at".
		 */
		void cloudAgentDidInquireRecentLocationForItem(CloudAgent cloudAgent, long location, long volume, Date readingDate, CloudItem item, String episode);
		void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent cloudAgent, CloudItem item, String episode, int statusCode);
		
		/**
		 * location and volume are the values the caller saved, kept on the request; only
		 * readingDate comes from the save response.
		 */
		void cloudAgentDidSaveRecentLocationForItem(CloudAgent cloudAgent, long location, long volume, Date readingDate, CloudItem item, String episode);
		void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent cloudAgent, CloudItem item, String episode, int statusCode);
		
		/**
		 * The review is a new object whose text is the response's "review" string, or "" when that
		 * key is absent.
		 */
		void cloudAgentDidInquireReviewForItem(CloudAgent cloudAgent, PapyrusReview review, CloudItem item);
		void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent cloudAgent, CloudItem item, int statusCode);
		
		void cloudAgentDidSaveReviewForItem(CloudAgent cloudAgent, PapyrusReview review, CloudItem item);
		void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent cloudAgent, CloudItem item, int statusCode);
		
		/**
		 * Marks arrive in the order of the response's "marks" array, each tagged with "cloud" as
		 * its source; version is the response's "mark_list_version".
		 */
		void cloudAgentDidInquireMarksForItem(CloudAgent cloudAgent, ArrayList<PapyrusMark> marks, CloudItem item, int version);
		void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent cloudAgent, CloudItem item, int statusCode);
		
		/**
		 * marks is the caller's own list, whose entries are retagged with "cloud" before this
		 * call.
		 */
		void cloudAgentDidSaveMarksForItem(CloudAgent cloudAgent, ArrayList<PapyrusMark> marks, CloudItem item, int version);
		void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent cloudAgent, CloudItem item, int statusCode);
		
		/**
		 * steps is keyed by step identifier; version is the response's "step_list_version".
		 */
		void cloudAgentDidInquireReadingStepsForItem(CloudAgent cloudAgent, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version);
		void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent cloudAgent, CloudItem item, int statusCode);
		
		/**
		 * steps is the caller's map as passed in; only version comes from the save response.
		 */
		void cloudAgentDidSaveReadingStepsForItem(CloudAgent cloudAgent, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version);
		void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent cloudAgent, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int statusCode);
		
		void cloudAgentDidSendInquiry(CloudAgent cloudAgent, UserInquiry inquiry);
		void cloudAgentDidFailToSendInquiryWithError(CloudAgent cloudAgent, UserInquiry inquiry, int statusCode);
		
		void cloudAgentDidRecordActionForItem(CloudAgent cloudAgent, String action, CloudItem item);
		void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent cloudAgent, String action, CloudItem item, int statusCode);
	}
	
	/**
	 * Sent as the app ID on every request this agent builds.
	 */
	private String mIdentifier;
	/**
	 * Read when a request is built and again inside each main-thread report. A delegate replaced
	 * while a request is in flight therefore receives that request's result. While it is null, no
	 * callbacks are made and the session and settings fall back to their defaults.
	 */
	private Delegate mDelegate;
	
	/**
	 * Maps each live transport to its request. A key is either a URLConnection or a URLStream.
	 * Every access is synchronized on the map itself, because callbacks arrive on worker threads
	 * while cancels come from the caller's thread.
	 */
	protected HashMap<Object, CloudRequest> mRequests;
	/**
	 * Runs one operation per request, and each operation keeps its thread until that request's run
	 * loop is stopped.
	 */
	protected OperationQueue mOperationQueue;
	
	/**
	 * identifier becomes the app ID of every request. The map and queue are created here once and
	 * are shared by all of this agent's requests.
	 */
	public CloudAgent(String identifier)
	{
		mIdentifier = identifier;
		mRequests = new HashMap<Object, CloudRequest>();
		
		mOperationQueue = new OperationQueue();
		// At most four requests are in flight at once, because each one holds a queue thread until
		// its run loop is stopped. Further requests wait in the queue.
		mOperationQueue.setMaxConcurrentOperationCount(4);
	}
	
	public String getIdentifier()
	{
		return mIdentifier;
	}
	
	public void setDelegate(Delegate delegate)
	{
		mDelegate = delegate;
	}
	
	public Delegate getDelegate()
	{
		return mDelegate;
	}
	
	/**
	 * Register, login and password reset go out without a session. The other calls attach the
	 * delegate's current session.
	 */
	public void registerViaChannel(String channel, HashMap<String, Object> credentials)
	{
		// Register is built without a session. Only the settings and the app ID are attached to
		// the channel credentials.
		CloudRegisterRequest registerRequest = new CloudRegisterRequest(channel, credentials);
		registerRequest.setSettings(getSettings());
		registerRequest.setAppID(mIdentifier);
		sendRequest(registerRequest);
	}
	
	/**
	 * Login also carries no session. Its success callback is where a new session is assembled from
	 * the response.
	 */
	public void loginViaChannel(String channel, HashMap<String, Object> credentials)
	{
		CloudLoginRequest loginRequest = new CloudLoginRequest(channel, credentials);
		loginRequest.setSettings(getSettings());
		loginRequest.setAppID(mIdentifier);
		sendRequest(loginRequest);
	}
	
	/**
	 * Unlike register and login, verification attaches the current session along with the channel
	 * credentials.
	 */
	public void verifyUserForChannel(String channel, HashMap<String, Object> credentials)
	{
		CloudVerifyRequest cloudVerifyRequest = new CloudVerifyRequest(channel, credentials);
		cloudVerifyRequest.setSession(getSession());
		cloudVerifyRequest.setSettings(getSettings());
		cloudVerifyRequest.setAppID(mIdentifier);
		sendRequest(cloudVerifyRequest);
	}
	
	/**
	 * Activation carries the session but no other input. Both its callbacks carry nothing beyond
	 * the agent and, on failure, the status.
	 */
	public void requestToActivate()
	{
		CloudActivateRequest cloudActivateRequest = new CloudActivateRequest();
		cloudActivateRequest.setSession(getSession());
		cloudActivateRequest.setSettings(getSettings());
		cloudActivateRequest.setAppID(mIdentifier);
		sendRequest(cloudActivateRequest);
	}
		
	/**
	 * Password reset carries only the email, with no session attached; the email comes back in
	 * both callbacks.
	 */
	public void resetPasswordForEmail(String email)
	{
		CloudPasswordResetRequest passwordResetRequest = new CloudPasswordResetRequest(email);
		passwordResetRequest.setSettings(getSettings());
		passwordResetRequest.setAppID(mIdentifier);
		sendRequest(passwordResetRequest);
	}
	
	/**
	 * version is handed to the request unchanged; the response is turned into CloudDevice objects
	 * in didFinishToRequest.
	 */
	public void inquireDeviceListWithVersion(int version)
	{
		CloudDeviceListRequest deviceListRequest = new CloudDeviceListRequest(version);
		deviceListRequest.setSession(getSession());
		deviceListRequest.setSettings(getSettings());
		deviceListRequest.setAppID(mIdentifier);
		sendRequest(deviceListRequest);
	}
	
	/**
	 * The device is kept on the request and returned as the same object in both the success and
	 * failure callbacks.
	 */
	public void registerDevice(CloudDevice device)
	{
		CloudDeviceRegisterRequest deviceRegisterRequest = new CloudDeviceRegisterRequest(device);
		deviceRegisterRequest.setSession(getSession());
		deviceRegisterRequest.setSettings(getSettings());
		deviceRegisterRequest.setAppID(mIdentifier);
		sendRequest(deviceRegisterRequest);
	}
	
	public void unregisterDevice(CloudDevice device)
	{
		CloudDeviceUnregisterRequest deviceUnregisterRequest = new CloudDeviceUnregisterRequest(device);
		deviceUnregisterRequest.setSession(getSession());
		deviceUnregisterRequest.setSettings(getSettings());
		deviceUnregisterRequest.setAppID(mIdentifier);
		sendRequest(deviceUnregisterRequest);
	}
	
	/**
	 * On success the reported device is a new object parsed from the response, not the one passed
	 * in; a failure reports the passed device.
	 */
	public void inquireDevice(CloudDevice device)
	{
		CloudDeviceInquireRequest deviceInquireRequest = new CloudDeviceInquireRequest(device);
		deviceInquireRequest.setSession(getSession());
		deviceInquireRequest.setSettings(getSettings());
		deviceInquireRequest.setAppID(mIdentifier);
		sendRequest(deviceInquireRequest);
	}
	
	/**
	 * The old identifier is given to the request; success and failure are reported without any
	 * device object.
	 */
	public void repairDeviceWithOldIdentifier(String oldIdentifier)
	{
		CloudDeviceRepairRequest deviceRepairRequest = new CloudDeviceRepairRequest(oldIdentifier);
		deviceRepairRequest.setSession(getSession());
		deviceRepairRequest.setSettings(getSettings());
		deviceRepairRequest.setAppID(mIdentifier);
		sendRequest(deviceRepairRequest);
	}
	
	/**
	 * The purchase map is kept on the request and handed back unchanged in both the success and
	 * failure callbacks.
	 */
	public void registerPurchaseList(HashMap<String, PurchaseInfo> purchaseList)
	{
		CloudPurchaseListRegisterRequest purchaseListRegisterRequest = new CloudPurchaseListRegisterRequest(purchaseList);
		purchaseListRegisterRequest.setSession(getSession());
		purchaseListRegisterRequest.setSettings(getSettings());
		purchaseListRegisterRequest.setAppID(mIdentifier);
		sendRequest(purchaseListRegisterRequest);
	}
	
	/**
	 * The item is kept on the request and returned with the purchase info on success or with the
	 * status on failure.
	 */
	public void inquirePurchaseInfoForItem(CloudItem item)
	{
		CloudPurchaseRequest purchaseRequest = new CloudPurchaseRequest(item);
		purchaseRequest.setSession(getSession());
		purchaseRequest.setSettings(getSettings());
		purchaseRequest.setAppID(mIdentifier);
		sendRequest(purchaseRequest);
	}
	
	/**
	 * Built without a filter, so success goes to the unfiltered app list callback.
	 */
	public void inquireAppList()
	{
		CloudAppListRequest appListRequest = new CloudAppListRequest();
		appListRequest.setSession(getSession());
		appListRequest.setSettings(getSettings());
		appListRequest.setAppID(mIdentifier);
		sendRequest(appListRequest);
	}
	
	/**
	 * version and needsToRefresh go to the request; with no filter set, success is reported with
	 * the response's list version.
	 */
	public void inquireItemListWithVersion(int version, boolean needsToRefresh)
	{
		CloudItemListRequest itemListRequest = new CloudItemListRequest(version, needsToRefresh);
		itemListRequest.setSession(getSession());
		itemListRequest.setSettings(getSettings());
		itemListRequest.setAppID(mIdentifier);
		sendRequest(itemListRequest);
	}
	
	/**
	 * This constructor sets a filter. A non-null filter makes both the success and failure reports
	 * use the filter forms of the item list callbacks.
	 */
	public void inquireItemListWithFilter(String filter)
	{
		CloudItemListRequest itemListRequest = new CloudItemListRequest(filter);
		itemListRequest.setSession(getSession());
		itemListRequest.setSettings(getSettings());
		itemListRequest.setAppID(mIdentifier);
		sendRequest(itemListRequest);
	}
	
	/**
	 * episode travels with the request and is reported back on success and failure alike.
	 */
	public void inquireRecentLocationForItem(CloudItem item, String episode)
	{
		CloudLocationRequest locationRequest = new CloudLocationRequest(item, episode);
		locationRequest.setSession(getSession());
		locationRequest.setSettings(getSettings());
		locationRequest.setAppID(mIdentifier);
		sendRequest(locationRequest);
	}
	
	/**
	 * location and volume are kept on the request. They come back in the success callback exactly
	 * as saved, together with the server's update date.
	 */
	public void saveRecentLocationForItem(long location, long volume, CloudItem item, String episode)
	{
		CloudLocationRegisterRequest locationRegisterRequest = new CloudLocationRegisterRequest(item, episode, location, volume);
		locationRegisterRequest.setSession(getSession());
		locationRegisterRequest.setSettings(getSettings());
		locationRegisterRequest.setAppID(mIdentifier);
		sendRequest(locationRegisterRequest);
	}
	
	public void inquireReviewForItem(CloudItem item)
	{
		CloudReviewRequest reviewRequest = new CloudReviewRequest(item);
		reviewRequest.setSession(getSession());
		reviewRequest.setSettings(getSettings());
		reviewRequest.setAppID(mIdentifier);
		sendRequest(reviewRequest);
	}
	
	/**
	 * The review object itself is kept on the request. On success that same object is handed back,
	 * so the caller sees any change made to it.
	 */
	public void saveReviewForItem(PapyrusReview review, CloudItem item)
	{
		CloudReviewRegisterRequest reviewRegisterRequest = new CloudReviewRegisterRequest(item, review);
		reviewRegisterRequest.setSession(getSession());
		reviewRegisterRequest.setSettings(getSettings());
		reviewRegisterRequest.setAppID(mIdentifier);
		sendRequest(reviewRegisterRequest);
	}
	
	/**
	 * since is passed to the request as is; the version from the response comes back in the
	 * success callback.
	 */
	public void inquireMarksForItem(CloudItem item, int since)
	{
		CloudMarkListRequest markListRequest = new CloudMarkListRequest(item, since);
		markListRequest.setSession(getSession());
		markListRequest.setSettings(getSettings());
		markListRequest.setAppID(mIdentifier);
		sendRequest(markListRequest);
	}
	
	/**
	 * On failure only the item is reported back, not the marks that were being saved.
	 */
	public void saveMarksForItem(ArrayList<PapyrusMark> marks, CloudItem item, int since)
	{
		CloudMarkListRegisterRequest markListRegisterRequest = new CloudMarkListRegisterRequest(item, marks, since);
		markListRegisterRequest.setSession(getSession());
		markListRegisterRequest.setSettings(getSettings());
		markListRegisterRequest.setAppID(mIdentifier);
		sendRequest(markListRegisterRequest);
	}
	
	public void inquireReadingStepsForItem(CloudItem item, int since)
	{
		CloudStepListRequest stepListRequest = new CloudStepListRequest(item, since);
		stepListRequest.setSession(getSession());
		stepListRequest.setSettings(getSettings());
		stepListRequest.setAppID(mIdentifier);
		sendRequest(stepListRequest);
	}
	
	/**
	 * On failure the steps map is reported back along with the item, unlike the marks save, whose
	 * failure reports only the item.
	 */
	public void saveReadingStepsForItem(HashMap<String, PapyrusReadingStep> steps, CloudItem item, int since)
	{
		CloudStepListRegisterRequest stepListRegisterRequest = new CloudStepListRegisterRequest(item, steps, since);
		stepListRegisterRequest.setSession(getSession());
		stepListRegisterRequest.setSettings(getSettings());
		stepListRegisterRequest.setAppID(mIdentifier);
		sendRequest(stepListRegisterRequest);
	}
	
	/**
	 * The request takes the item first and the action second, the reverse of this method's
	 * parameters; both come back in either callback.
	 */
	public void recordActionForItem(String action, CloudItem item)
	{
		CloudActionRecordRequest actionRecordRequest = new CloudActionRecordRequest(item, action);
		actionRecordRequest.setSession(getSession());
		actionRecordRequest.setSettings(getSettings());
		actionRecordRequest.setAppID(mIdentifier);
		sendRequest(actionRecordRequest);
	}
	
	public void inquireUserInfo()
	{
		CloudUserInfoRequest userInfoRequest = new CloudUserInfoRequest();
		userInfoRequest.setSession(getSession());
		userInfoRequest.setSettings(getSettings());
		userInfoRequest.setAppID(mIdentifier);
		sendRequest(userInfoRequest);
	}
	
	public void saveUserInfo(UserInfo userInfo)
	{
		CloudUserInfoRegisterRequest userInfoRegisterRequest = new CloudUserInfoRegisterRequest(userInfo);
		userInfoRegisterRequest.setSession(getSession());
		userInfoRegisterRequest.setSettings(getSettings());
		userInfoRegisterRequest.setAppID(mIdentifier);
		sendRequest(userInfoRegisterRequest);
	}
	
	public void inquireProfileImage()
	{
		// This is the only request here that downloads into a file. It gets a final path, a temp
		// path and an open handle on the temp file before it is sent.
		CloudProfileImageRequest profileImageRequest = new CloudProfileImageRequest();
		
		// The temp file persists across calls at a fixed cache path. It is created only when
		// absent, after its parent directory is created with any missing intermediates.
		String cachesDirPath = BaseKit.getPathForCacheDirectory();
		// With a cache directory of /c, cachePath is "/c/profile.jpg" and tempPath is
		// "/c/profile.jpg.tmp".
		String cachePath = String.format("%s/%s", cachesDirPath, "profile.jpg");
		String tempPath = cachePath + ".tmp";
		
		if (! BKFileManager.fileExistsAtPath(tempPath)) {
			String directoryPath = BKString.getStringByDeletingLastPathComponent(tempPath);
			BKFileManager.createDirectoryAtPath(directoryPath, true);
			BKFileManager.createFileAtPath(tempPath, null);
		}
		
		// The final path is written only when a download completes, by moving the temp file onto
		// it.
		profileImageRequest.setPath(cachePath);
		profileImageRequest.setTempPath(tempPath);
		profileImageRequest.setFileStream(FileHandle.getFileHandleForUpdatingAtPath(tempPath));
		// An existing temp file's size becomes the received size, so the new download counts on
		// from those bytes.
		profileImageRequest.setReceivedSize(BKFileManager.getFileSizeAtPath(tempPath));
		profileImageRequest.setSession(getSession());
		profileImageRequest.setSettings(getSettings());
		profileImageRequest.setAppID(mIdentifier);
		sendRequest(profileImageRequest);
	}
	
	/**
	 * The bitmap is held on the request and handed back in both the success and failure callbacks.
	 */
	public void saveProfileImage(Bitmap profileImage)
	{
		CloudProfileImageRegisterRequest profileImageRegisterRequest = new CloudProfileImageRegisterRequest(profileImage);
		profileImageRegisterRequest.setSession(getSession());
		profileImageRegisterRequest.setSettings(getSettings());
		profileImageRegisterRequest.setAppID(mIdentifier);
		sendRequest(profileImageRegisterRequest);
	}
	
	/**
	 * identifier travels with the request and comes back in both callbacks.
	 */
	public void inquireUserDataForIdentifier(String identifier)
	{
		CloudUserDataRequest userDataRequest = new CloudUserDataRequest(identifier);
		userDataRequest.setSession(getSession());
		userDataRequest.setSettings(getSettings());
		userDataRequest.setAppID(mIdentifier);
		sendRequest(userDataRequest);
	}
	
	/**
	 * The request takes the identifier first and the data second, the reverse of this method's
	 * parameters.
	 */
	public void saveUserDataForIdentifier(HashMap<String, Object> userData, String identifier)
	{
		CloudUserDataRegisterRequest userDataRegisterRequest = new CloudUserDataRegisterRequest(identifier, userData);
		userDataRegisterRequest.setSession(getSession());
		userDataRegisterRequest.setSettings(getSettings());
		userDataRegisterRequest.setAppID(mIdentifier);
		sendRequest(userDataRegisterRequest);
	}
	
	public void sendInquiry(UserInquiry inquiry)
	{
		CloudInquiryRegisterRequest inquiryRegisterRequest = new CloudInquiryRegisterRequest(inquiry);
		inquiryRegisterRequest.setSession(getSession());
		inquiryRegisterRequest.setSettings(getSettings());
		inquiryRegisterRequest.setAppID(mIdentifier);
		sendRequest(inquiryRegisterRequest);
	}
	
	public void cancelRequestsForItem(CloudItem item)
	{
		// Cancelling reports nothing to the delegate. The key set is copied first because entries
		// are removed while iterating over it.
		synchronized (mRequests) {
			for (Object entity : BKArrayList.getArrayWithCollection(mRequests.keySet())) {
				CloudRequest request = mRequests.get(entity);
				if (request.isRelatedToItem(item)) {
					// Taken off the request's run loop before it is cancelled. The loop is then
					// stopped so the worker thread returns.
					if (entity instanceof URLConnection) {
						URLConnection connection = (URLConnection)entity;
						connection.unscheduleFromRunLoop(request.getRunLoop());
						connection.cancel();
					}
					
					if (entity instanceof URLStream) {
						URLStream stream = (URLStream)entity;
						stream.removeFromRunLoop(request.getRunLoop());
						stream.close();
					}
					
					// With the entry gone, any callback still delivered for this transport looks
					// up null and reports nothing.
					mRequests.remove(entity);
					stopRunLoopForRequest(request);
				}
			}
		}
	}
	
	public void cancelAllRequests()
	{
		// Stops every transport and run loop first, then empties the map in one step. No delegate
		// callbacks are made.
		synchronized (mRequests) {
			for (Object entity : BKArrayList.getArrayWithCollection(mRequests.keySet())) {
				CloudRequest request = mRequests.get(entity);
				if (entity instanceof URLConnection) {
					URLConnection connection = (URLConnection)entity;
					connection.unscheduleFromRunLoop(request.getRunLoop());
					connection.cancel();
				}
				
				if (entity instanceof URLStream) {
					URLStream stream = (URLStream)entity;
					stream.removeFromRunLoop(request.getRunLoop());
					stream.close();
				}
				
				// File requests also have their temp-file handle closed. An exception from close
				// is ignored, so the loop goes on to the remaining requests.
				if (request instanceof CloudFileRequest) {
					try {
						((CloudFileRequest)request).getFileStream().close();
					} catch (Exception e) {
					}
				}
				
				stopRunLoopForRequest(request);
			}
			
			mRequests.clear();
		}
	}
	
	private void sendRequest(CloudRequest request)
	{
		// Each request runs as one queue operation whose thread owns its own run loop.
		// RunLoop.run() blocks that thread until stopRunLoopForRequest stops the loop, so every
		// finish, failure and cancel path must stop it, or the queue slot stays taken.
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				// The connection is created inside the operation, on the worker thread whose run
				// loop it is about to be scheduled on.
				URLConnection connection = new URLConnection(request.getUrlRequest(), CloudAgent.this, false);
				// The run loop is kept on the request because the cancel, stream and completion
				// paths unschedule from it and stop it, some of them from other threads.
				request.setRunLoop(RunLoop.getCurrentRunLoop());
				
				// The connection is mapped to its request before start(), so the first delegate
				// callback can already look the request up.
				setRequestForConnection(request, connection);
				
				// The check and the start are held under the map lock, and both cancel methods
				// take the same lock. A cancel therefore happens either wholly before this block
				// or after the connection is scheduled and started.
				synchronized (mRequests) {
					// A request cancelled since it was mapped is not started; its loop was already
					// stopped, so run() below returns at once.
					if (getRequestForConnection(connection) != null) {
						connection.scheduleInRunLoop(request.getRunLoop());
						connection.start();
					}
				}
				
				// Blocks until stopRunLoopForRequest is called for this request; connection and
				// stream events scheduled on this loop are handled during this call.
				RunLoop.run();
			}
		};
		
		// When four operations are already running, this one waits in the queue. Its request is
		// not yet in mRequests then, so neither cancel method can see it, and it still starts
		// later.
		mOperationQueue.addOperation(operation);
	}
	
	/**
	 * Stopping the loop lets RunLoop.run() return in the operation started by sendRequest, which
	 * ends that operation and frees its thread.
	 */
	private void stopRunLoopForRequest(CloudRequest request)
	{
		// Callers reach a request only through mRequests, and a request is mapped only after
		// setRunLoop, so the loop is set whenever this runs.
		request.getRunLoop().stop();
	}
	
	private CloudSession getSession()
	{
		// Without a delegate, requests go out with no session.
		return (mDelegate != null)? mDelegate.getSessionForCloudAgent(this) : null;
	}
	
	private AppSettings getSettings()
	{
		// Without a delegate, the main settings are used instead.
		return (mDelegate != null)? mDelegate.getSettingsForCloudAgent(this) : AppSettings.getMainSettings();
	}
	
	/**
	 * The key is the connection object itself. It is registered on the worker thread just before
	 * the connection starts.
	 */
	private void setRequestForConnection(CloudRequest request, URLConnection connection)
	{
		synchronized (mRequests) {
			mRequests.put(connection, request);
		}
	}
	
	/**
	 * After removal, later callbacks for this connection look up null and take no action.
	 */
	private void removeRequestForConnection(URLConnection connection)
	{
		synchronized (mRequests) {
			mRequests.remove(connection);
		}
	}
	
	private CloudRequest getRequestForConnection(URLConnection connection)
	{
		synchronized (mRequests) {
			return mRequests.get(connection);
		}
	}
	
	/**
	 * Linear scan that compares requests by identity. Returns null when the request has no
	 * connection in the map.
	 */
	private URLConnection getConnectionForRequest(CloudRequest request)
	{
		synchronized (mRequests) {
			URLConnection targetConnection = null;
			
			for (Object entity : mRequests.keySet()) {
				if (! (entity instanceof URLConnection)) continue;
				URLConnection connection = (URLConnection)entity;
				if (mRequests.get(connection) == request) {
					targetConnection = connection;
					break;
				}
			}
			
			return targetConnection;
		}
	}
	
	/**
	 * Used only for the remote-transfer handover in connectionDidFinishLoading.
	 */
	private void setRequestForStream(CloudRequest request, URLStream stream)
	{
		synchronized (mRequests) {
			mRequests.put(stream, request);
		}
	}
	
	private void removeRequestForStream(URLStream stream)
	{
		synchronized (mRequests) {
			mRequests.remove(stream);
		}
	}
	
	private CloudRequest getRequestForStream(URLStream stream)
	{
		synchronized (mRequests) {
			return mRequests.get(stream);
		}
	}

	/**
	 * Linear scan that compares requests by identity. Returns null when the request has no stream
	 * in the map.
	 */
	private URLStream getStreamForRequest(CloudRequest request)
	{
		synchronized (mRequests) {
			URLStream targetStream = null;
			
			for (Object entity : mRequests.keySet()) {
				if (! (entity instanceof URLStream)) continue;
				URLStream stream = (URLStream)entity;
				if (mRequests.get(stream) == request) {
					targetStream = stream;
					break;
				}
			}
			
			return targetStream;
		}
	}
	
	private URLStream getFtpStreamToDownloadFileWithURL(Uri fileURL, long fileOffset)
	{
		return null;
	}
	
	private URLStream getHttpStreamToDownloadFileWithURL(Uri fileURL, long fileOffset)
	{
		return null;
	}
	
	/**
	 * Runs on the main thread. It dispatches on the request type to the matching success callback.
	 * A type with no branch reports nothing, and no callback is made when there is no delegate.
	 */
	private void didFinishToRequest(CloudRequest request)
	{
		// The branches are tested in order and the first matching type wins. A request type that
		// extends another listed type must therefore sit above its parent's branch.
		if (request instanceof CloudRegisterRequest) {
			CloudRegisterRequest registerRequest = (CloudRegisterRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidRegisterViaChannel(this, registerRequest.getChannel(), registerRequest.getCredentials());
			}
		}
		
		else if (request instanceof CloudLoginRequest) {
			CloudLoginRequest loginRequest = (CloudLoginRequest)request;
			
			String channel = loginRequest.getChannel();
			String userID = BKHashMap.getStringForKey(loginRequest.getDataDict(), "user_id");
			String sessionKey = BKHashMap.getStringForKey(loginRequest.getDataDict(), "session_key");
			
			// The session starts from the request's channel plus the response's "user_id" and
			// "session_key"; the setters that follow fill in the other fields.
			CloudSession session = new CloudSession(channel, userID, sessionKey);
			session.setName(BKHashMap.getStringForKey(loginRequest.getDataDict(), "name"));
			session.setEmail(BKHashMap.getStringForKey(loginRequest.getDataDict(), "email"));
			// Expiry is read as a date with no default, unlike the device dates further down,
			// which fall back to the epoch.
			session.setExpiredDate(BKHashMap.getDateForKey(loginRequest.getDataDict(), "session_expired"));
			session.setActivated(BKHashMap.getBoolForKey(loginRequest.getDataDict(), "activated"));
			session.setDeviceStatus(BKHashMap.getStringForKey(loginRequest.getDataDict(), "device_status"));
			session.setEmailStatus(BKHashMap.getStringForKey(loginRequest.getDataDict(), "email_status"));
			session.setExternalID(BKHashMap.getStringForKey(loginRequest.getDataDict(), "external_id"));
			session.setChannelData(BKHashMap.getDictionaryForKey(loginRequest.getDataDict(), "channel_data"));
			
			// Turns the "linked" entries into a map from channel to user ID. A repeated channel
			// keeps its last entry. Linked IDs stay unset when "linked" is absent.
			ArrayList<HashMap<String, Object>> linked = BKHashMap.getArrayForKey(loginRequest.getDataDict(), "linked");
			if (linked != null) {
				HashMap<String, Object> linkedIDs = new HashMap<String, Object>();
				for (HashMap<String, Object> linkedDict : linked) {
					String linkedChannel = BKHashMap.getStringForKey(linkedDict, "channel");
					String linkedUserID = BKHashMap.getStringForKey(linkedDict, "user_id");
					linkedIDs.put(linkedChannel, linkedUserID);
				}
				
				session.setLinkedIDs(linkedIDs);
			}
			
			if (mDelegate != null) {
				// The channel reported is the request's own, the same value the session was built
				// with.
				mDelegate.cloudAgentDidLoginViaChannel(this, loginRequest.getChannel(), session);
			}
		}
		
		else if (request instanceof CloudVerifyRequest) {
			CloudVerifyRequest verifyRequest = (CloudVerifyRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidVerifyUserForChannel(this, verifyRequest.getChannel(), verifyRequest.getCredentials());
			}
		}
		
		else if (request instanceof CloudActivateRequest) {
			if (mDelegate != null) {
				mDelegate.cloudAgentDidRequestToActivate(this);
			}
		}
		
		else if (request instanceof CloudPasswordResetRequest) {
			CloudPasswordResetRequest passwordResetRequest = (CloudPasswordResetRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidResetPasswordForEmail(this, passwordResetRequest.getEmail());
			}
		}
		
		else if (request instanceof CloudDeviceListRequest) {
			CloudDeviceListRequest deviceListRequest = (CloudDeviceListRequest)request;
			ArrayList<CloudDevice> deviceList = new ArrayList<CloudDevice>();
			
			for (Object value : BKHashMap.getSafeArrayForKey(deviceListRequest.getDataDict(), "devices")) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> deviceDict = (HashMap<String, Object>)value;
				
				String identifier = BKHashMap.getStringForKey(deviceDict, "device_id");
				CloudDevice device = new CloudDevice(identifier);
				
				device.setName(BKHashMap.getStringForKey(deviceDict, "device_name"));
				device.setType(BKHashMap.getStringForKey(deviceDict, "device_type"));
				device.setStatus(BKHashMap.getStringForKey(deviceDict, "status"));
				device.setOSVersion(BKHashMap.getStringForKey(deviceDict, "os_version"));
				// Missing dates fall back to the epoch (new Date(0)) rather than null.
				device.setLastLoginDate(BKHashMap.getDateForKey(deviceDict, "login_at", new Date(0)));
				device.setLastSyncDate(BKHashMap.getDateForKey(deviceDict, "updated_at", new Date(0)));
				
				// Devices keep the order of the response's "devices" array.
				deviceList.add(device);
			}
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireDeviceList(this, deviceList);
			}
		}
		
		else if (request instanceof CloudDeviceRegisterRequest) {
			CloudDeviceRegisterRequest deviceRegisterRequest = (CloudDeviceRegisterRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidRegisterDevice(this, deviceRegisterRequest.getDevice());
			}
		}
		
		else if (request instanceof CloudDeviceUnregisterRequest) {
			CloudDeviceUnregisterRequest deviceUnregisterRequest = (CloudDeviceUnregisterRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidUnregisterDevice(this, deviceUnregisterRequest.getDevice());
			}
		}
		
		else if (request instanceof CloudDeviceInquireRequest) {
			CloudDeviceInquireRequest deviceInquireRequest = (CloudDeviceInquireRequest)request;
			
			// A single device is parsed from the top level of the response, using the same keys as
			// one entry of the device list.
			String identifier = BKHashMap.getStringForKey(deviceInquireRequest.getDataDict(), "device_id");
			CloudDevice device = new CloudDevice(identifier);
			
			device.setName(BKHashMap.getStringForKey(deviceInquireRequest.getDataDict(), "device_name"));
			device.setType(BKHashMap.getStringForKey(deviceInquireRequest.getDataDict(), "device_type"));
			device.setStatus(BKHashMap.getStringForKey(deviceInquireRequest.getDataDict(), "status"));
			device.setOSVersion(BKHashMap.getStringForKey(deviceInquireRequest.getDataDict(), "os_version"));
			// Missing dates fall back to the epoch, as in the device list.
			device.setLastLoginDate(BKHashMap.getDateForKey(deviceInquireRequest.getDataDict(), "login_at", new Date(0)));
			device.setLastSyncDate(BKHashMap.getDateForKey(deviceInquireRequest.getDataDict(), "updated_at", new Date(0)));
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireDevice(this, device, device.getStatus());
			}
		}
		
		else if (request instanceof CloudDeviceRepairRequest) {
			if (mDelegate != null) {
				mDelegate.cloudAgentDidRepairDevice(this);
			}
		}
		
		else if (request instanceof CloudAppListRequest) {
			CloudAppListRequest appListRequest = (CloudAppListRequest)request;
			
			// The list is presized to the data array's size, and each element is cast to String as
			// it is copied.
			ArrayList<String> appList = new ArrayList<String>(appListRequest.getDataArray().size());
			for (Object value : BKArrayList.safeArray(appListRequest.getDataArray())) {
				String app = (String)value;
				appList.add(app);
			}
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireAppList(this, appList);
			}
		}
		
		else if (request instanceof CloudItemListRequest) {
			CloudItemListRequest itemListRequest = (CloudItemListRequest)request;
			
			ArrayList<HashMap<String, Object>> itemsData = BKHashMap.getSafeArrayForKey(itemListRequest.getDataDict(), "items");
			Number version = BKHashMap.getNumberForKey(itemListRequest.getDataDict(), "item_list_version");
			
			ArrayList<CloudItem> itemList = new ArrayList<CloudItem>(itemsData.size());
			for (HashMap<String, Object> dict : itemsData) {
				// Each item gets only its ID, title, product ID and expiry date; other keys in the
				// entry are not read.
				String identifier = BKHashMap.getStringForKey(dict, "item_id");
				CloudItem item = new CloudItem(identifier);
				item.setTitle(BKHashMap.getStringForKey(dict, "title"));
				item.setProduct(BKHashMap.getStringForKey(dict, "product_id"));
				item.setExpiredDate(BKHashMap.getDateForKey(dict, "expired_at"));
				itemList.add(item);
			}
			
			// A null filter means a full list reported with its version. A filtered request
			// reports its filter instead of a version.
			if (itemListRequest.getFilter() == null) {
				if (mDelegate != null) {
					mDelegate.cloudAgentDidInquireItemList(this, itemList, version.intValue());
				}
			} else {
				if (mDelegate != null) {
					mDelegate.cloudAgentDidInquireItemList(this, itemList, itemListRequest.getFilter());
				}
			}
		}
		
		else if (request instanceof CloudPurchaseListRegisterRequest) {
			CloudPurchaseListRegisterRequest purchaseListRegisterRequest = (CloudPurchaseListRegisterRequest)request;
			
			// "errors" maps an identifier to a numeric code. When it is absent, the delegate gets
			// an empty map, never null.
			HashMap<String, Object> errorList = BKHashMap.getDictionaryForKey(purchaseListRegisterRequest.getDataDict(), "errors");
			HashMap<String, Integer> errors = new HashMap<String, Integer>();
			if (errorList != null) {
				for (String identifier : errorList.keySet()) {
					// Each error value is read as a number and narrowed to int, so an entry of 3.0
					// is reported as 3.
					errors.put(identifier, BKHashMap.getNumberForKey(errorList, identifier).intValue());
				}
			}
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidRegisterPurchaseList(this, purchaseListRegisterRequest.getPurchaseList(), errors);
			}
		}
		
		else if (request instanceof CloudPurchaseRequest) {
			CloudPurchaseRequest purchaseRequest = (CloudPurchaseRequest)request;
			String productIdentifier = BKHashMap.getStringForKey(purchaseRequest.getDataDict(), "product_id");
			
			// Receipt, type, store and both dates come from the nested "purchase_info" dictionary,
			// while the product ID is read from the top level.
			HashMap<String, Object> purchaseDict = BKHashMap.getDictionaryForKey(purchaseRequest.getDataDict(), "purchase_info");
			String receipt = BKHashMap.getStringForKey(purchaseDict, "receipt");
			String type = BKHashMap.getStringForKey(purchaseDict, "type");
			String store = BKHashMap.getStringForKey(purchaseDict, "store");
			
			// Purchase info built here is tagged with "cloud" as its source.
			PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, "cloud");
			purchaseInfo.setPurchaseDate(BKHashMap.getDateForKey(purchaseDict, "created_at"));
			purchaseInfo.setExpiredDate(BKHashMap.getDateForKey(purchaseDict, "expired_at"));
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquirePurchaseInfoForItem(this, purchaseInfo, productIdentifier, purchaseRequest.getItem());
			}
		}
		
		else if (request instanceof CloudLocationRequest) {
			CloudLocationRequest locationRequest = (CloudLocationRequest)request;
			
			// Location and volume default to 0 when absent.
			Number location = BKHashMap.getNumberForKey(locationRequest.getDataDict(), "location", 0);
			Number volume = BKHashMap.getNumberForKey(locationRequest.getDataDict(), "volume", 0);
			Date readingDate = BKHashMap.getDateForKey(locationRequest.getDataDict(), "updated_at");
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireRecentLocationForItem(this, location.longValue(), volume.longValue(), readingDate, locationRequest.getItem(), locationRequest.getEpisode());
			}
		}
		
		else if (request instanceof CloudReviewRequest) {
			CloudReviewRequest reviewRequest = (CloudReviewRequest)request;
			
			// A new review is built from the response, unlike the save branch below, which returns
			// the caller's own review object.
			PapyrusReview review = new PapyrusReview();
			review.setText(BKHashMap.getStringForKey(reviewRequest.getDataDict(), "review", ""));
			review.setSource("cloud");
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireReviewForItem(this, review, reviewRequest.getItem());
			}
		}
		
		else if (request instanceof CloudReviewRegisterRequest) {
			CloudReviewRegisterRequest reviewRegisterRequest = (CloudReviewRegisterRequest)request;
			// The caller's review object is tagged "cloud" in place, and that same object goes
			// back to the delegate.
			reviewRegisterRequest.getReview().setSource("cloud");
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidSaveReviewForItem(this, reviewRegisterRequest.getReview(), reviewRegisterRequest.getItem());
			}
		}
		
		else if (request instanceof CloudLocationRegisterRequest) {
			CloudLocationRegisterRequest locationRegisterRequest = (CloudLocationRegisterRequest)request;
			
			// Only the date is taken from the save response; location and volume are the values
			// kept on the request.
			Date readingDate = BKHashMap.getDateForKey(locationRegisterRequest.getDataDict(), "updated_at");
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidSaveRecentLocationForItem(this, locationRegisterRequest.getLocation(), locationRegisterRequest.getVolume(), readingDate, locationRegisterRequest.getItem(), locationRegisterRequest.getEpisode());
			}
		}
		
		else if (request instanceof CloudMarkListRequest) {
			CloudMarkListRequest markListRequest = (CloudMarkListRequest)request;
			// The version is read before the marks are parsed and is reported with them.
			Number version = BKHashMap.getNumberForKey(markListRequest.getDataDict(), "mark_list_version");
			
			ArrayList<PapyrusMark> markList = new ArrayList<PapyrusMark>();
			
			for (Object value : BKHashMap.getSafeArrayForKey(markListRequest.getDataDict(), "marks")) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> markDict = (HashMap<String, Object>)value;
				
				// The "type" string picks the mark subclass. The checks below fill the fields of
				// whichever subtypes the mark belongs to.
				PapyrusMark mark = PapyrusBook.createMarkForType(BKHashMap.getStringForKey(markDict, "type"));
				
				// Missing numbers default to 0, a missing marked time to now, and a missing
				// preview to "".
				mark.setLocation(BKHashMap.getNumberForKey(markDict, "location", 0).longValue());
				mark.setLength(BKHashMap.getNumberForKey(markDict, "length", 0).longValue());
				mark.setVolume(BKHashMap.getNumberForKey(markDict, "volume", 0).longValue());
				mark.setMarkedTime(BKHashMap.getDateForKey(markDict, "marked_time", new Date()));
				mark.setPreviewText(BKHashMap.getStringForKey(markDict, "preview_text", ""));
				// Every parsed mark is tagged "cloud", whatever its type.
				mark.setSource("cloud");
				
				// Color and note are read only when the mark is both a reading mark and a
				// highlight.
				if (mark instanceof PapyrusReadingMark && (mark instanceof PapyrusHighlight)) {
					PapyrusHighlight highlight = (PapyrusHighlight)mark;
					highlight.setColorIndex(BKHashMap.getNumberForKey(markDict, "color", 0).intValue());
					highlight.setNoteText(BKHashMap.getStringForKey(markDict, "note_text"));
				}
				
				// Input-mark fields are read for every input mark. The object and group checks
				// inside apply only to marks that are also input marks.
				if (mark instanceof PapyrusInputMark) {
					PapyrusInputMark inputMark = (PapyrusInputMark)mark;
					inputMark.setStatesDict(BKHashMap.getDictionaryForKey(markDict, "states_dict"));
					inputMark.setQuestion(BKHashMap.getStringForKey(markDict, "question"));
					inputMark.setRightAnswer(BKHashMap.getBoolForKey(markDict, "right_answer"));
					
					if (mark instanceof PapyrusObjectMark) {
						PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;
						objectMark.setIdentifier(BKHashMap.getStringForKey(markDict, "id"));
					}
					
					if (mark instanceof PapyrusGroupMark) {
						PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;
						groupMark.setGroup(BKHashMap.getStringForKey(markDict, "group"));
					}
				}
				
				// The section check stands apart from the input-mark block, so a section mark gets
				// its "id" whether or not it is also an input mark.
				if (mark instanceof PapyrusSectionMark) {
					PapyrusSectionMark sectionMark = (PapyrusSectionMark)mark;
					sectionMark.setIdentifier(BKHashMap.getStringForKey(markDict, "id"));
				}
				
				markList.add(mark);
			}
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireMarksForItem(this, markList, markListRequest.getItem(), version.intValue());
			}
		}
		
		else if (request instanceof CloudMarkListRegisterRequest) {
			CloudMarkListRegisterRequest markListRegisterRequest = (CloudMarkListRegisterRequest)request;
			Number version = BKHashMap.getNumberForKey(markListRegisterRequest.getDataDict(), "mark_list_version");
			
			// The caller's marks are retagged "cloud" in place, and the same list goes back to the
			// delegate.
			for (PapyrusMark mark : markListRegisterRequest.getMarks()) {
				mark.setSource("cloud");
			}
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidSaveMarksForItem(this, markListRegisterRequest.getMarks(), markListRegisterRequest.getItem(), version.intValue());
			}
		}
		
		else if (request instanceof CloudStepListRequest) {
			CloudStepListRequest stepListRequest = (CloudStepListRequest)request;
			Number version = BKHashMap.getNumberForKey(stepListRequest.getDataDict(), "step_list_version");
			
			HashMap<String, PapyrusReadingStep> stepData = new HashMap<String, PapyrusReadingStep>();
			
			for (Object value : BKHashMap.getSafeArrayForKey(stepListRequest.getDataDict(), "steps")) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> stepDict = (HashMap<String, Object>)value;
				
				String identifier = BKHashMap.getStringForKey(stepDict, "identifier");
				// A step's location, length and position default to 0 when the entry lacks them.
				PapyrusReadingStep step = new PapyrusReadingStep(identifier);
				step.setLocation(BKHashMap.getNumberForKey(stepDict, "location", 0).longValue());
				step.setLength(BKHashMap.getNumberForKey(stepDict, "length", 0).longValue());
				step.setPosition(BKHashMap.getNumberForKey(stepDict, "position", 0).longValue());
				// Steps are keyed by identifier, so a repeated identifier keeps the last step.
				stepData.put(identifier, step);
			}
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireReadingStepsForItem(this, stepData, stepListRequest.getItem(), version.intValue());
			}
		}
		
		else if (request instanceof CloudStepListRegisterRequest) {
			CloudStepListRegisterRequest stepListRegisterRequest = (CloudStepListRegisterRequest)request;
			// The saved steps are reported from the request; only the version is taken from the
			// response.
			Number version = BKHashMap.getNumberForKey(stepListRegisterRequest.getDataDict(), "step_list_version");
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidSaveReadingStepsForItem(this, stepListRegisterRequest.getSteps(), stepListRegisterRequest.getItem(), version.intValue());
			}
		}
		
		else if (request instanceof CloudActionRecordRequest) {
			CloudActionRecordRequest actionRecordRequest = (CloudActionRecordRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidRecordActionForItem(this, actionRecordRequest.getAction(), actionRecordRequest.getItem());
			}
		}
		
		else if (request instanceof CloudUserInfoRequest) {
			CloudUserInfoRequest userInfoRequest = (CloudUserInfoRequest)request;
			
			// Only name and email are read into the new UserInfo.
			UserInfo userInfo = new UserInfo();
			userInfo.setName(BKHashMap.getStringForKey(userInfoRequest.getDataDict(), "name"));
			userInfo.setEmail(BKHashMap.getStringForKey(userInfoRequest.getDataDict(), "email"));
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireUserInfo(this, userInfo);
			}
		}
		
		else if (request instanceof CloudUserInfoRegisterRequest) {
			CloudUserInfoRegisterRequest userInfoRegisterRequest = (CloudUserInfoRegisterRequest)request;
			
			if (mDelegate != null) {
				// The caller's UserInfo object is returned as it was sent.
				mDelegate.cloudAgentDidSaveUserInfo(this, userInfoRegisterRequest.getUserInfo());
			}
		}
		
		else if (request instanceof CloudProfileImageRegisterRequest) {
			// The profile image download has no branch in this method. As a file request, its
			// success is reported from didFinishDownloadForRequest instead.
			CloudProfileImageRegisterRequest profileImageRegisterRequest = (CloudProfileImageRegisterRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidSaveProfileImage(this, profileImageRegisterRequest.getProfileImage());
			}
		}
		
		else if (request instanceof CloudUserDataRequest) {
			CloudUserDataRequest userDataRequest = (CloudUserDataRequest)request;
			HashMap<String, Object> userData = BKHashMap.getDictionaryForKey(userDataRequest.getDataDict(), "data");
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireUserDataForIdentifier(this, userData, userDataRequest.getIdentifier());
			}
		}
		
		else if (request instanceof CloudUserDataRegisterRequest) {
			CloudUserDataRegisterRequest userDataRegisterRequest = (CloudUserDataRegisterRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidSaveUserDataForIdentifier(this, userDataRegisterRequest.getUserData(), userDataRegisterRequest.getIdentifier());
			}
		}
		
		else if (request instanceof CloudInquiryRegisterRequest) {
			CloudInquiryRegisterRequest inquiryRegisterRequest = (CloudInquiryRegisterRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidSendInquiry(this, inquiryRegisterRequest.getInquiry());
			}
		}
	}
	
	/**
	 * Failure counterpart of didFinishToRequest, also run on the main thread. statusCode is the
	 * HTTP status, 501 for a body that could not be parsed, or -1001 for a failed file transfer.
	 */
	private void didFailToRequestWithError(CloudRequest request, int statusCode)
	{
		// Each branch passes back the inputs kept on the request, such as the channel, item or
		// payload, alongside the status code.
		if (request instanceof CloudRegisterRequest) {
			CloudRegisterRequest registerRequest = (CloudRegisterRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToRegisterViaChannelWithError(this, registerRequest.getChannel(), statusCode);
			}
		}
		
		else if (request instanceof CloudReviewRequest) {
			CloudReviewRequest reviewRequest = (CloudReviewRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireReviewForItemWithError(this, reviewRequest.getItem(), statusCode);
			}
		}
		
		else if (request instanceof CloudReviewRegisterRequest) {
			CloudReviewRegisterRequest reviewRegisterRequest = (CloudReviewRegisterRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToSaveReviewForItemWithError(this, reviewRegisterRequest.getItem(), statusCode);
			}
		}
		
		else if (request instanceof CloudLoginRequest) {
			CloudLoginRequest loginRequest = (CloudLoginRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToLoginViaChannelWithError(this, loginRequest.getChannel(), statusCode);
			}
		}
		
		else if (request instanceof CloudVerifyRequest) {
			CloudVerifyRequest verifyRequest = (CloudVerifyRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToVerifyUserForChannelWithError(this, verifyRequest.getChannel(), statusCode);
			}
		}
		
		else if (request instanceof CloudActivateRequest) {
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToRequestToActivateWithError(this, statusCode);
			}
		}
		
		else if (request instanceof CloudPasswordResetRequest) {
			CloudPasswordResetRequest passwordResetRequest = (CloudPasswordResetRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToResetPasswordForEmailWithError(this, passwordResetRequest.getEmail(), statusCode);
			}
		}
		
		else if (request instanceof CloudDeviceListRequest) {
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireDeviceListWithError(this, statusCode);
			}
		}
		
		else if (request instanceof CloudDeviceRegisterRequest) {
			CloudDeviceRegisterRequest deviceRegisterRequest = (CloudDeviceRegisterRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToRegisterDeviceWithError(this, deviceRegisterRequest.getDevice(), statusCode);
			}
		}
		
		else if (request instanceof CloudDeviceUnregisterRequest) {
			CloudDeviceUnregisterRequest deviceUnregisterRequest = (CloudDeviceUnregisterRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToUnregisterDeviceWithError(this, deviceUnregisterRequest.getDevice(), statusCode);
			}
		}
		
		else if (request instanceof CloudDeviceInquireRequest) {
			CloudDeviceInquireRequest deviceInquireRequest = (CloudDeviceInquireRequest)request;
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireDeviceWithError(this, deviceInquireRequest.getDevice(), statusCode);
			}
		}
		
		else if (request instanceof CloudDeviceRepairRequest) {
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToRepairDeviceWithError(this, statusCode);
			}
		}
		
		else if (request instanceof CloudAppListRequest) {
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireAppListWithError(this, statusCode);
			}
		}
		
		else if (request instanceof CloudItemListRequest) {
			CloudItemListRequest itemListRequest = (CloudItemListRequest)request;
			
			// The filter picks the callback form exactly as on success, so a filtered request
			// never reports through the unfiltered failure.
			if (itemListRequest.getFilter() == null) {
				if (mDelegate != null) {
					mDelegate.cloudAgentDidFailToInquireItemListWithError(this, statusCode);
				}
			} else {
				if (mDelegate != null) {
					mDelegate.cloudAgentDidFailToInquireItemListWithError(this, itemListRequest.getFilter(), statusCode);
				}
			}
		}
		
		else if (request instanceof CloudPurchaseListRegisterRequest) {
			CloudPurchaseListRegisterRequest purchaseListRegisterRequest = (CloudPurchaseListRegisterRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToRegisterPurchaseListWithError(this, purchaseListRegisterRequest.getPurchaseList(), statusCode);
			}
		}
		
		else if (request instanceof CloudPurchaseRequest) {
			CloudPurchaseRequest purchaseRequest = (CloudPurchaseRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquirePurchaseInfoForItemWithError(this, purchaseRequest.getItem(), statusCode);
			}
		}
		
		else if (request instanceof CloudLocationRequest) {
			CloudLocationRequest locationRequest = (CloudLocationRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireRecentLocationForItemWithError(this, locationRequest.getItem(), locationRequest.getEpisode(), statusCode);
			}
		}
		
		else if (request instanceof CloudLocationRegisterRequest) {
			CloudLocationRegisterRequest locationRegisterRequest = (CloudLocationRegisterRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToSaveRecentLocationForItemWithError(this, locationRegisterRequest.getItem(), locationRegisterRequest.getEpisode(), statusCode);
			}
		}
		
		else if (request instanceof CloudMarkListRequest) {
			CloudMarkListRequest markListRequest = (CloudMarkListRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireMarksForItemWithError(this, markListRequest.getItem(), statusCode);
			}
		}
		
		else if (request instanceof CloudMarkListRegisterRequest) {
			CloudMarkListRegisterRequest markListRegisterRequest = (CloudMarkListRegisterRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToSaveMarksForItemWithError(this, markListRegisterRequest.getItem(), statusCode);
			}
		}
		
		else if (request instanceof CloudStepListRequest) {
			CloudStepListRequest stepListRequest = (CloudStepListRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireReadingStepsForItemWithError(this, stepListRequest.getItem(), statusCode);
			}
		}
		
		else if (request instanceof CloudStepListRegisterRequest) {
			CloudStepListRegisterRequest stepListRegisterRequest = (CloudStepListRegisterRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToSaveReadingStepsForItemWithError(this, stepListRegisterRequest.getSteps(), stepListRegisterRequest.getItem(), statusCode);
			}
		}
		
		else if (request instanceof CloudActionRecordRequest) {
			CloudActionRecordRequest actionRecordRequest = (CloudActionRecordRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToRecordActionForItemWithError(this, actionRecordRequest.getAction(), actionRecordRequest.getItem(), statusCode);
			}
		}
		
		else if (request instanceof CloudUserInfoRequest) {
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireUserInfoWithError(this, statusCode);
			}
		}
		
		else if (request instanceof CloudUserInfoRegisterRequest) {
			CloudUserInfoRegisterRequest userInfoRegisterRequest = (CloudUserInfoRegisterRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToSaveUserInfoWithError(this, userInfoRegisterRequest.getUserInfo(), statusCode);
			}
		}
		
		else if (request instanceof CloudProfileImageRequest) {
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireProfileImageWithError(this, statusCode);
			}
		}
		
		else if (request instanceof CloudProfileImageRegisterRequest) {
			CloudProfileImageRegisterRequest profileImageRegisterRequest = (CloudProfileImageRegisterRequest)request;

			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToSaveProfileImageWithError(this, profileImageRegisterRequest.getProfileImage(), statusCode);
			}
		}
		
		else if (request instanceof CloudUserDataRequest) {
			CloudUserDataRequest userDataRequest = (CloudUserDataRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireUserDataForIdentifierWithError(this, userDataRequest.getIdentifier(), statusCode);
			}
		}
		
		else if (request instanceof CloudUserDataRegisterRequest) {
			CloudUserDataRegisterRequest userDataRegisterRequest = (CloudUserDataRegisterRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToSaveUserDataForIdentifierWithError(this, userDataRegisterRequest.getUserData(), userDataRegisterRequest.getIdentifier(), statusCode);
			}
		}
		
		else if (request instanceof CloudInquiryRegisterRequest) {
			CloudInquiryRegisterRequest inquiryRegisterRequest = (CloudInquiryRegisterRequest)request;
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToSendInquiryWithError(this, inquiryRegisterRequest.getInquiry(), statusCode);
			}
		}
	}
	
	/**
	 * Empty. It is posted to the main thread when a local download gets its response and when a
	 * remote stream first becomes readable.
	 */
	private void willStartDownloadForRequest(CloudFileRequest request)
	{
	}
	
	/**
	 * Empty. It is posted to the main thread after each chunk is written to the temp file, from
	 * both the connection and stream paths.
	 */
	private void didReceiveDataForRequest(CloudFileRequest request)
	{
	}
	
	/**
	 * Runs on the main thread once the temp file has been moved onto the final path.
	 */
	private void didFinishDownloadForRequest(CloudFileRequest request)
	{
		if (request instanceof CloudProfileImageRequest) {
			CloudProfileImageRequest profileRequest = (CloudProfileImageRequest)request;
			// The options ask for 32-bit ARGB pixels. The file is read from the final path, where
			// the temp file has just been moved, not from the temp path.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// decodeFile returns null when the file is missing or is not an image, so the delegate
			// can be handed null.
			Bitmap profileImage = BitmapFactory.decodeFile(profileRequest.getPath(), options);
			
			if (mDelegate != null) {
				mDelegate.cloudAgentDidInquireProfileImage(this, profileImage);
			}
		}
	}
	
	/**
	 * Reports a failed stream download. Only profile image requests are reported.
	 */
	private void didFailToDownloadForRequestWithError(CloudFileRequest request, int statusCode)
	{
		// Stream failures arrive here, while failures of the first connection go through
		// didFailToRequestWithError; both end in the same profile image failure callback.
		if (request instanceof CloudProfileImageRequest) {
			if (mDelegate != null) {
				mDelegate.cloudAgentDidFailToInquireProfileImageWithError(this, statusCode);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	@Override
	public void connectionDidReceiveResponse(URLConnection connection, URLResponse response)
	{
		// Null when the connection was cancelled before this callback ran.
		final CloudRequest request = getRequestForConnection(connection);
		final int statusCode = response.getStatusCode();

		// Logging runs only in debuggable builds and prints the status and the request's URL path.
		if (BaseKit.isDebuggable()) {
			Log.d("CloudAgent", String.format("statusCode: %d", statusCode));
			Log.d("CloudAgent", String.format("pathForURL: %s", (request != null)? request.getPathForURL() : null));
		}

		// Any status but 200 counts as failure, including other 2xx codes. A null request means
		// the connection was already cancelled and removed, so nothing is reported.
		if (statusCode != 200) {
			if (request != null) {
				// A file request's temp-file handle is closed before the failure is reported; any
				// exception from close is swallowed.
				if (request instanceof CloudFileRequest) {
					try {
						((CloudFileRequest)request).getFileStream().close();
					} catch (Exception e) {
					}
				}
				
				// The delegate is told on the main thread. Map removal and the run-loop stop
				// happen at once on this worker thread, without waiting for that.
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didFailToRequestWithError(request, statusCode);
					}
				});
				
				// After this removal, any later callback for the connection finds no request and
				// does nothing.
				removeRequestForConnection(connection);
				stopRunLoopForRequest(request);	
			}
		}
		
		else if (request instanceof CloudFileRequest) {
			final CloudFileRequest fileRequest = (CloudFileRequest)request;
			HashMap<String, String> headers = response.getAllHeaderFields();
			// The transfer type is stored on the request before isRemoteTransfer is asked below.
			fileRequest.setTransferType(headers.get("Content-Transfer-Type"));
			
			// In a remote transfer the response body is a URL to fetch, not the file itself. The
			// size therefore comes from Remote-Content-Length and not from Content-Length.
			if (fileRequest.isRemoteTransfer()) {
				// For a remote transfer, willStartDownloadForRequest is not posted here but when
				// the remote stream first becomes readable.
				String contentLength = headers.get("Remote-Content-Length");
				fileRequest.setFileSize(BKString.getLongValue(contentLength));
			} else {
				String contentLength = headers.get("Content-Length");
				// The body holds only the bytes after those already in the temp file, so the total
				// adds the two. With 40000 bytes received and a Content-Length of 60000, the file
				// size is 100000.
				fileRequest.setFileSize(fileRequest.getReceivedSize() + BKString.getLongValue(contentLength));
				
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						willStartDownloadForRequest(fileRequest);
					}
				});
			}
			
			String contentDisposition = headers.get("Content-Disposition");
			if (contentDisposition != null) {
				// Group 1 takes everything after "filename=", including any quotes, so
				// "attachment; filename=a.pdf" gives "a.pdf". The filename is left unchanged when
				// the header or the match is absent.
				String filename = BKString.searchStringWithPattern(contentDisposition, "attachment;[ \\t]*filename=(.+)", 1);
				if (filename != null) {
					fileRequest.setFilename(filename);
				}
			}
		}
	}
	
	@Override
	public void connectionDidReceiveData(URLConnection connection, byte[] data, int length)
	{
		// Null for a cancelled connection, in which case the data is dropped.
		final CloudRequest request = getRequestForConnection(connection);
		
		// Requests that are neither file nor data requests ignore the body.
		if (request instanceof CloudFileRequest) {
			final CloudFileRequest fileRequest = (CloudFileRequest)request;
			
			if (fileRequest.isRemoteTransfer()) {
				// The body bytes are collected one at a time and turned into the URL string when
				// loading finishes.
				ArrayList<Byte> remoteURL = fileRequest.getRemoteURL();
				// Only the first length bytes of data are copied, because the array can be longer
				// than this chunk.
				for (int i = 0; i < length; i++) {
					remoteURL.add(data[i]);
				}
			} else {
				// A failed write ends the transfer as a failed request. The received size advances
				// only after a successful write, so it counts the bytes actually in the file.
				try {
					fileRequest.getFileStream().write(data, 0, length);
					fileRequest.setReceivedSize(fileRequest.getReceivedSize() + length);
				} catch (Exception e) {
					// The connection is unscheduled and cancelled first so no further data
					// arrives. The ordinary failure handler then closes the file, reports
					// BaseKit.NetworkError, removes the mapping and stops the loop.
					connection.unscheduleFromRunLoop(fileRequest.getRunLoop());
					connection.cancel();
					connectionDidFailWithError(connection, BaseKit.NetworkError);
					return;
				}
				
				// A progress hook is posted after every successful write.
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didReceiveDataForRequest(fileRequest);
					}
				});
			}
		}
		
		else if (request instanceof CloudDataRequest) {
			CloudDataRequest dataRequest = (CloudDataRequest)request;
			// Empty chunks are not appended.
			if (length > 0) {
				// appendData takes the length because data can hold more bytes than this chunk.
				dataRequest.appendData(data, length);
			}
		}
	}
	
	@Override
	public void connectionDidFinishLoading(URLConnection connection)
	{
		// A cancelled connection has no request left, and then none of the branches below run.
		final CloudRequest request = getRequestForConnection(connection);
		
		if (request instanceof CloudFileRequest) {
			final CloudFileRequest fileRequest = (CloudFileRequest)request;
			
			if (fileRequest.isRemoteTransfer()) {
				// The collected bytes become the URL string, which is parsed into a Uri whose
				// scheme picks the transport.
				String remoteURL = BKString.getStringWithByteArray(fileRequest.getRemoteURL());
				Uri requestURL = URLUtils.getURLWithString(remoteURL);
				URLStream remoteStream = null;
				
				if (requestURL.getScheme().equals("http") || requestURL.getScheme().equals("https")) {
					// The byte count already held in the temp file is passed as the offset to
					// continue from.
					remoteStream = getHttpStreamToDownloadFileWithURL(requestURL, fileRequest.getReceivedSize());
				} else
				
				if (requestURL.getScheme().equals("ftp")) {
					remoteStream = getFtpStreamToDownloadFileWithURL(requestURL, fileRequest.getReceivedSize());
				}
				
				// With the agent as the stream's delegate, stream events come back through
				// streamDidRequestToHandleEvent on this same worker thread.
				remoteStream.setDelegate(this);
				// Scheduled on the request's own run loop, the one still blocking this worker
				// thread.
				remoteStream.scheduleInRunLoop(fileRequest.getRunLoop());
				remoteStream.open();
				
				// The request moves from the connection key to the stream key. Adding the stream
				// first keeps the request in the map the whole time. The run loop is not stopped
				// here, so the stream's events keep arriving on this worker thread.
				setRequestForStream(fileRequest, remoteStream);
				removeRequestForConnection(connection);
			} else {
				// Closing the file and moving the temp file onto the final path may fail without
				// notice. Completion is reported either way, and the image is then decoded from
				// whatever sits at the final path.
				try {
					fileRequest.getFileStream().close();
					BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
				} catch (Exception e) {
				}
				
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didFinishDownloadForRequest(fileRequest);
					}
				});
				
				// The mapping is removed and the loop stopped right after the completion report is
				// posted; the report itself runs later on the main thread.
				removeRequestForConnection(connection);
				stopRunLoopForRequest(fileRequest);
			}
		}
		
		else if (request instanceof CloudDataRequest) {
			final CloudDataRequest dataRequest = (CloudDataRequest)request;
			
			// A body that buildData cannot parse is reported as a failure with status 501.
			if (! dataRequest.buildData()) {
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didFailToRequestWithError(dataRequest, 501);
					}
				});
				
				removeRequestForConnection(connection);
				stopRunLoopForRequest(dataRequest);
			} else {
				// buildData succeeded, so the parsed body is ready for didFinishToRequest to read
				// through getDataDict or getDataArray.
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didFinishToRequest(dataRequest);
					}
				});
				
				removeRequestForConnection(connection);
				stopRunLoopForRequest(dataRequest);
			}
		}
		
		else if (request != null) {
			// Requests that are neither file nor data requests finish without reading a body.
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					didFinishToRequest(request);
				}
			});
			
			removeRequestForConnection(connection);
			stopRunLoopForRequest(request);
		}
	}
	
	@Override
	public void connectionDidFailWithError(URLConnection connection, final int statusCode)
	{
		// A cancelled connection finds no request, and then neither branch below runs.
		final CloudRequest request = getRequestForConnection(connection);
		
		// File requests always report -1001, whatever code the connection gave. Other requests
		// pass the code through unchanged.
		if (request instanceof CloudFileRequest) {
			final CloudFileRequest fileRequest = (CloudFileRequest)request;
			try {
				// The temp file is closed but not deleted. Its size therefore becomes the received
				// size the next time inquireProfileImage builds a request.
				fileRequest.getFileStream().close();
			} catch (Exception e) {
			}
			
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					didFailToRequestWithError(fileRequest, BaseKit.NetworkError);
				}
			});
			
			removeRequestForConnection(connection);
			stopRunLoopForRequest(fileRequest);
		}
		
		else if (request != null) {
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					didFailToRequestWithError(request, statusCode);
				}
			});

			removeRequestForConnection(connection);
			stopRunLoopForRequest(request);
		}
	}
	
	@Override
	public void streamDidRequestToHandleEvent(URLStream stream, URLStream.Event eventCode)
	{
		// Only file requests are ever mapped to streams, so the cast holds for every stream this
		// class opens. remoteStream is the stream this request is mapped to, which is the stream
		// handed in here.
		final CloudFileRequest fileRequest = (CloudFileRequest)getRequestForStream(stream);
		URLStream remoteStream = getStreamForRequest(fileRequest);
		
		if (eventCode == URLStream.Event.HasBytesAvailable) {
			// Runs once per request, on the first readable event. When an HTTP Content-Length is
			// sent, it replaces the size taken earlier from Remote-Content-Length.
			if (! fileRequest.isDownloadStarted()) {
				if (stream instanceof HttpStream) {
					String contentLength = ((HttpStream)stream).getHeaderField("Content-Length");
					if (contentLength != null) {
						// The file size is set to this header value alone, without adding the
						// bytes already received, unlike the Content-Length handling in
						// connectionDidReceiveResponse.
						fileRequest.setFileSize(Integer.parseInt(contentLength));
					}
				}
				
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						willStartDownloadForRequest(fileRequest);
					}
				});
				
				// The flag is set after the start hook is posted, and only on this worker thread,
				// so later readable events skip this block.
				fileRequest.setDownloadStarted(true);
			}
			
			// Reads at most 32 KB (32768 bytes) per event. A read of 0 changes nothing and waits
			// for the next event.
			byte[] buffer = new byte[32 * 1024];
			// readData fills at most buffer.length bytes and returns the count read, which the
			// branches below treat as positive, zero or negative.
			int bytesRead = stream.readData(buffer, buffer.length);
			
			// A negative read ends the transfer as a failed download.
			if (bytesRead < 0) {
				// A negative read is wound down in the same steps as an ErrorOccurred event: the
				// stream is removed and closed, the file is closed, the failure is posted, the
				// mapping is removed and the loop is stopped.
				remoteStream.removeFromRunLoop(fileRequest.getRunLoop());
				remoteStream.close();
				
				try {
					fileRequest.getFileStream().close();
				} catch (Exception e) {
				}

				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didFailToDownloadForRequestWithError(fileRequest, BaseKit.NetworkError);
					}
				});
				
				removeRequestForStream(remoteStream);
				stopRunLoopForRequest(fileRequest);
			}
			
			else if (bytesRead > 0) {
				try {
					// With 40000 bytes already received and a 32768-byte read, the received size
					// becomes 72768.
					fileRequest.getFileStream().write(buffer, 0, bytesRead);
					fileRequest.setReceivedSize(fileRequest.getReceivedSize() + bytesRead);
				} catch (Exception e) {
					// A failed write ends the transfer like a stream error.
					streamDidRequestToHandleEvent(stream, URLStream.Event.ErrorOccurred);
					return;
				}
				
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didReceiveDataForRequest(fileRequest);
					}
				});
			}
		}
		
		else if (eventCode == URLStream.Event.ErrorOccurred) {
			// A stream error ends the transfer as a failed download with -1001.
			remoteStream.removeFromRunLoop(fileRequest.getRunLoop());
			remoteStream.close();
			
			try {
				fileRequest.getFileStream().close();
			} catch (Exception e) {
			}
			
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					didFailToDownloadForRequestWithError(fileRequest, BaseKit.NetworkError);
				}
			});
			
			// Removing the stream key leaves the request with no entry in mRequests, since its
			// connection key was removed at the handover.
			removeRequestForStream(remoteStream);
			stopRunLoopForRequest(fileRequest);
		}
		
		else if (eventCode == URLStream.Event.EndEncountered) {
			// The end of the stream completes the download the same way a local transfer does:
			// close the file, move the temp file onto the final path, report on the main thread,
			// then stop the run loop.
			remoteStream.removeFromRunLoop(fileRequest.getRunLoop());
			remoteStream.close();	
			
			try {
				fileRequest.getFileStream().close();
				BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
			} catch (Exception e) {
			}
			
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					didFinishDownloadForRequest(fileRequest);
				}
			});
			
			removeRequestForStream(remoteStream);
			stopRunLoopForRequest(fileRequest);
		}
	}
}
