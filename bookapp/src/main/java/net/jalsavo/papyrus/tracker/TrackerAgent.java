/*
 * Sends tracker requests to a server from a background operation queue and reports their outcome
 * to a delegate on the main thread. Each public call builds a request, fills in session, settings
 * and app ID taken from the delegate, and queues a runnable that opens a URLConnection, records it
 * in mRequests keyed by that connection, and blocks the worker thread in its run loop. The
 * URLConnection.Delegate callbacks look the request up by connection, post success or failure to
 * the main thread, then drop the mapping and stop the run loop, which lets the worker runnable
 * return.
 */
package net.jalsavo.papyrus.tracker;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.cloud.CloudSession;

public class TrackerAgent implements URLConnection.Delegate {

	public interface Delegate {
		CloudSession getSessionForTrackerAgent(TrackerAgent trackerAgent);
		AppSettings getSettingsForTrackerAgent(TrackerAgent trackerAgent);
		void trackerAgentDidSaveTrackList(TrackerAgent trackerAgent, ArrayList<TrackRecord> tracks);
		void trackerAgentDidFailToSaveTrackListWithError(TrackerAgent trackerAgent, ArrayList<TrackRecord> tracks, int errorCode);
		void trackerAgentDidReceiveUserStats(TrackerAgent trackerAgent, HashMap<String, Object> dataDict, String period);
		void trackerAgentDidFailToReceiveUserStatsForPeriod(TrackerAgent trackerAgent, String period, int errorCode);
	}

	/**
	 * Maps each live URLConnection to the request it carries. It is written from worker threads
	 * and read in callbacks, so every access goes through synchronized(mRequests).
	 */
	protected HashMap<Object,TrackerRequest> mRequests = new HashMap<>();
	protected OperationQueue mOperationQueue = new OperationQueue();
	private String mIdentifier;
	private Delegate mDelegate;

	public String getIdentifier() {
		return mIdentifier;
	}
	
	public TrackerAgent(String identifier) {
		// At most four requests run at once, and each holds a queue thread for its whole life
		// because that thread sits inside RunLoop.run() until a callback stops it.
		mOperationQueue.setMaxConcurrentOperationCount(4);
		mIdentifier = identifier;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public Delegate getDelegate() {
		return mDelegate;
	}

	/**
	 * Session and settings are read from the delegate now, so changing the delegate later does not
	 * affect requests already queued. The outcome arrives through trackerAgentDidSaveTrackList or
	 * trackerAgentDidFailToSaveTrackListWithError.
	 */
	public void saveTrackList(final ArrayList<TrackRecord> tracks) {
		TrackListRegisterRequest request = new TrackListRegisterRequest(tracks);
		request.setSession(getSession());
		request.setSettings(getSettings());
		request.setAppID(getIdentifier());
		sendRequest(request);
	}

	/**
	 * On success the handler runs on the main thread with the parsed dictionary, after the
	 * delegate is told. On failure only the delegate is told; the handler is not called.
	 */
	public void queryUserStatsForPeriod(String period, Range range, RunBlock handler) {
		UserStatsListRequest request = new UserStatsListRequest(period, range, handler);
		request.setSession(getSession());
		request.setSettings(getSettings());
		request.setAppID(getIdentifier());
		sendRequest(request);
	}

	private void sendRequest(final TrackerRequest request) {
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				// Request Start!
				URLConnection connection = new URLConnection(request.getUrlRequest(), TrackerAgent.this, false);
				// The mapping has to exist before start(), otherwise the callbacks could not find
				// the request for this connection.
				setRequestForConnection(request, connection);

				// Set RunLoop for Response
				request.setRunLoop(RunLoop.getCurrentRunLoop());
				// Scheduling before start() ties the connection's callbacks to this worker's run
				// loop, and the request keeps that loop so whichever callback ends the request can
				// stop it.
				connection.scheduleInRunLoop(request.getRunLoop());
				connection.start();

				// Run RunLoop
				RunLoop.run();
			}
		};
		mOperationQueue.addOperation(operation);
	}

	/**
	 * Stopping the loop makes RunLoop.run() return in the queued runnable, which ends that
	 * operation and frees a queue slot.
	 */
	private void stopRunLoopForRequest(TrackerRequest request) {
		RunLoop runLoop = request.getRunLoop();
		runLoop.stop();
	}

	private CloudSession getSession() {
		if ( mDelegate != null ) {
			return mDelegate.getSessionForTrackerAgent(this);
		}
		return null;
	}

	/**
	 * Falls back to the app's main settings both when no delegate is set and when the delegate
	 * returns null.
	 */
	private AppSettings getSettings() {
		if ( mDelegate != null ) {
			AppSettings settings = mDelegate.getSettingsForTrackerAgent(this);
			if ( settings != null ) {
				return settings;
			}
		}
		return AppSettings.getMainSettings();
	}

	private void setRequestForConnection(final TrackerRequest request, final URLConnection connection) {
		synchronized(mRequests) {
			mRequests.put(connection, request);
		}
	}
	
	private void removeRequestForConnection(final URLConnection connection) {
		synchronized(mRequests) {
			mRequests.remove(connection);
		}
	}
	
	private TrackerRequest getRequestForConnection(final URLConnection connection) {
		synchronized(mRequests) {
			return mRequests.get(connection);
		}
	}
	
	/**
	 * Scans the map and compares requests by identity, returning null when the request is not
	 * currently mapped.
	 */
	private URLConnection getConnectionForRequest(final TrackerRequest request) {
		synchronized(mRequests) {
			for ( Object key : mRequests.keySet() ) {
	            if (key instanceof URLConnection) {
	                URLConnection aConnection= (URLConnection)key;
	                TrackerRequest aRequest = mRequests.get(aConnection);
	                if ( aRequest == request ) {
	                    return aConnection;
	                }
				}
	        }
			return null;
		}
	}

	/**
	 * Runs on the main thread and dispatches on the request's subclass. If the stats response
	 * parsed as a JSON array rather than an object, getDataDict() gives null here.
	 */
	private void didFinishToRequest(final TrackerRequest request) {
		if (request instanceof TrackListRegisterRequest) {
			TrackListRegisterRequest registerRequest = (TrackListRegisterRequest)request;
			if (mDelegate!=null) {
				mDelegate.trackerAgentDidSaveTrackList(this, registerRequest.getTracks());
			}
		} else if (request instanceof UserStatsListRequest) {
			UserStatsListRequest statsRequest = (UserStatsListRequest)request;
			if (mDelegate!=null) {
				mDelegate.trackerAgentDidReceiveUserStats(this, statsRequest.getDataDict(), statsRequest.getPeriod());
			}
			RunBlock handler = statsRequest.getHandler();
			handler.run(statsRequest.getDataDict());
		}
	}
	
	/**
	 * For a stats request only the delegate learns of the failure; the request's handler is not
	 * run.
	 */
	private void didFailToRequestWithError(final TrackerRequest request, int errorCode) {
		if (request instanceof TrackListRegisterRequest) {
			TrackListRegisterRequest registerRequest = (TrackListRegisterRequest)request;
			if (mDelegate!=null) {
				mDelegate.trackerAgentDidFailToSaveTrackListWithError(this, registerRequest.getTracks(), errorCode);
			}

		} else if (request instanceof UserStatsListRequest) {
			UserStatsListRequest statsRequest = (UserStatsListRequest)request;
			if (mDelegate!=null) {
				mDelegate.trackerAgentDidFailToReceiveUserStatsForPeriod(this, statsRequest.getPeriod(), errorCode);
			}
		}
	}
	
	/// URLConnection.Delegate
	
	@Override
	public void connectionDidReceiveResponse(final URLConnection connection, final URLResponse response) {
		// The request can be null when the connection's mapping was already removed.
		final TrackerRequest request = getRequestForConnection(connection);
		final int statusCode = response.getStatusCode();
		if (BaseKit.isDebuggable()) {
			Log.d("TrackerAgent", String.format("statusCode: %d", statusCode));
			String pathForURL = request.getPathForURL();
			Log.d("TrackerAgent", String.format("pathForURL: %s", pathForURL));
		}
		// Any status other than 200 counts as failure, so a 201 or 204 fails too, and the HTTP
		// status itself becomes the error code. Because the mapping is removed here, later data
		// and finish callbacks for this connection find no request and do nothing.
		if (statusCode!=HttpURLConnection.HTTP_OK && request!=null) {
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					didFailToRequestWithError(request, statusCode);
				}
			});
			// Cleanup happens right away on the worker thread, while the delegate notification is
			// only posted to the main thread.
			removeRequestForConnection(connection);
			stopRunLoopForRequest(request);
		}
	}

	@Override
	public void connectionDidReceiveData(
			final URLConnection connection, final byte[] data, final int bytesRead) {
		final TrackerRequest request = getRequestForConnection(connection);
		// Only data requests buffer the body; for other requests the bytes are dropped. A null
		// request fails the instanceof test.
		if (request instanceof TrackerDataRequest) {
			TrackerDataRequest dataRequest = (TrackerDataRequest)request;
			if ( bytesRead > 0 ) {
		        dataRequest.appendData(data, bytesRead);
			}
		}
	}

	@Override
	public void connectionDidFinishLoading(URLConnection connection) {
		final TrackerRequest request = getRequestForConnection(connection);
		if (request instanceof TrackerDataRequest) {
			final TrackerDataRequest dataRequest = (TrackerDataRequest)request;
			// Parses the whole buffered body at once; anything that is not a JSON object or array
			// is reported as error 501.
			boolean success = dataRequest.buildData();
			if ( !success ) {
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didFailToRequestWithError(dataRequest, 501);
					}
				});
				removeRequestForConnection(connection);
				stopRunLoopForRequest(dataRequest);
			} else {
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						didFinishToRequest(dataRequest);
					}
				});
				removeRequestForConnection(connection);
				stopRunLoopForRequest(dataRequest);
			}
		} else if (request != null) {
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
	public void connectionDidFailWithError(URLConnection connection, int errorCode) {
		// The connection's own errorCode is not passed on; BaseKit.NetworkError is reported
		// instead.
		final TrackerRequest request = getRequestForConnection(connection);
		if ( request != null ) {
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					didFailToRequestWithError(request, BaseKit.NetworkError);
				}
			});
			removeRequestForConnection(connection);
			stopRunLoopForRequest(request);
		}
	}

}
