/*
 * Sends reading progress, highlights, search keywords and mission keywords to the Alpaco server.
 * Each save method builds a request, stamps it with the session the delegate supplies and queues
 * it on an operation queue. Each operation opens a URLConnection on its worker thread's run loop
 * and then blocks in RunLoop.run(). The connection callbacks look up the request through the
 * connection-to-request map and post the result hooks to the main thread. They then drop the map
 * entry and stop that run loop, which lets the operation finish.
 */
package net.jalsavo.papyrus.venders.alpaco;

import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.mybooks.MyBooksItem;

public class AlpacoAgent implements URLConnection.Delegate {
    private Delegate mDelegate;
    /**
     * Keyed by URLConnection and guarded by its own monitor, because queue threads and connection
     * callbacks both touch it.
     */
    protected HashMap<Object, AlpacoRequest> mRequests;
    protected OperationQueue mOperationQueue;

    public AlpacoAgent() {
        mRequests = new HashMap<Object, AlpacoRequest>();
        mOperationQueue = new OperationQueue();
        // At most four uploads run at once; further operations wait in the queue.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void saveReadingProgressForItem(MyBooksItem item, long duration) {
        // Progress above 1 is clamped, so 1.2 becomes 1.0, while 0.5 stays 0.5.
        float progress = Math.min(item.getProgressForReadingSteps(), 1.0f);
        // Anything above 0.95 counts as finished. 0.96 is sent as Jindo 100.0, while exactly 0.95
        // is sent as 95.0.
        if (progress > 0.95f) {
            progress = 1.0f;
        }

        AlpacoReadingProgressRequest request = new AlpacoReadingProgressRequest(progress, duration);
        // getSession returns null without a delegate, and setSession reads the session's fields,
        // so a delegate must be set before any save call.
        request.setSession(getSession());
        sendRequest(request);
    }

    public void saveHighlight(PapyrusHighlight highlight) {
        AlpacoHighlightRequest request = new AlpacoHighlightRequest(highlight);
        request.setSession(getSession());
        sendRequest(request);
    }

    public void saveSearchKeyword(String keyword) {
        AlpacoSearchKeywordRequest request = new AlpacoSearchKeywordRequest(keyword);
        request.setSession(getSession());
        sendRequest(request);
    }

    public void saveMissionKeyword(String keyword,boolean isSuccess) {
        AlpacoMissionKeywordRequest request = new AlpacoMissionKeywordRequest(keyword, isSuccess);
        request.setSession(getSession());
        sendRequest(request);
    }

    private void sendRequest(final AlpacoRequest request) {
        Runnable operation = new Runnable() {

            @Override
            public void run() {
                URLConnection connection = new URLConnection(request.getUrlRequest(), AlpacoAgent.this, false);
                // The map entry must exist before start() so that the first callback can find its
                // request.
                setRequestForConnection(request, connection);

                // Keeps this worker thread's run loop on the request, so a callback can later stop
                // exactly this loop.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                // Blocks this queue thread until a callback stops the loop after a finish, a
                // failure or a non-200 response. Until then the operation holds one of the four
                // queue slots.
                RunLoop.run();
            }

        };

        mOperationQueue.addOperation(operation);
    }

    private void stopRunLoopForRequest(AlpacoRequest request) {
        request.getRunLoop().stop();
    }

    private AlpacoSession getSession() {
        // Null when no delegate is set.
        return mDelegate != null ? mDelegate.getSessionForAlpacoAgent(this) : null;
    }

    private void setRequestForConnection(AlpacoRequest request, URLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private void removeRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    private AlpacoRequest getRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * Reverse lookup by a linear scan that compares requests by identity. Returns null when the
     * request has no mapped connection.
     */
    private URLConnection getConnectionForRequest(AlpacoRequest request) {
        synchronized (mRequests) {
            for (Object key: mRequests.keySet()) {
                if (!(key instanceof URLConnection))
                    continue;

                URLConnection connection = (URLConnection) key;
                if (mRequests.get(connection) == request)
                    return connection;
            }
        }

        return null;
    }

    private void didFinishToRequest(AlpacoRequest request) {

    }

    private void didFailToRequestWithError(AlpacoRequest request, int statusCode) {}

    @Override
    public void connectionDidReceiveResponse(URLConnection sender, URLResponse response) {
        final AlpacoRequest request = getRequestForConnection(sender);
        final int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("AlpacoAgent", String.format("statusCode: %d", statusCode));
            Log.d("AlpacoAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Only a non-200 status ends the request here; a 200 waits for the body and
        // connectionDidFinishLoading. A response with no mapped request is ignored.
        if (statusCode != 200 && request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(request, statusCode);
                }
            });

            // The entry is removed before the loop stops, so any later callback for this
            // connection finds no request and does nothing.
            removeRequestForConnection(sender);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidReceiveData(URLConnection sender, byte[] data, int bytesRead) {
        AlpacoRequest request = getRequestForConnection(sender);
        if (request instanceof AlpacoDataRequest) {
            AlpacoDataRequest dataRequest = (AlpacoDataRequest) request;
            // Only the first bytesRead bytes of the buffer are valid.
            if (bytesRead > 0) {
                dataRequest.appendData(data, bytesRead);
            }
        }
    }

    @Override
    public void connectionDidFinishLoading(URLConnection sender) {
        final AlpacoRequest request = getRequestForConnection(sender);
        if (request instanceof AlpacoDataRequest) {
            final AlpacoDataRequest dataRequest = (AlpacoDataRequest) request;
            // A body that does not parse to a JSON object or array is reported with status 501.
            if (!dataRequest.buildData()) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToRequestWithError(dataRequest, 501);
                    }
                });

                removeRequestForConnection(sender);
                stopRunLoopForRequest(dataRequest);

            } else {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishToRequest(dataRequest);
                    }
                });

                removeRequestForConnection(sender);
                stopRunLoopForRequest(dataRequest);
            }
        } else if (request != null) {
            // Requests that are not data requests have no body handling, so any completed load
            // counts as success.
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishToRequest(request);
                }
            });

            removeRequestForConnection(sender);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFailWithError(URLConnection sender, int error) {
        final AlpacoRequest request = getRequestForConnection(sender);
        if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Transport failures are reported with BaseKit.NetworkError in place of an
                    // HTTP status, and the connection's own error code is not passed on.
                    didFailToRequestWithError(request, BaseKit.NetworkError);
                }
            });

            removeRequestForConnection(sender);
            stopRunLoopForRequest(request);
        }
    }

    public interface Delegate {
        /**
         * Called on each save, so the session may change between requests.
         */
        AlpacoSession getSessionForAlpacoAgent(AlpacoAgent sender);
    }
}
