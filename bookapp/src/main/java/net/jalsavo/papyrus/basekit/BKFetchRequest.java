/*
 * Runs a URL request on a background operation queue and delivers the outcome to the script
 * context. sendRequest queues an operation that starts a URLConnection on that worker thread's run
 * loop, with this object as the connection's delegate, and then runs the loop. The delegate
 * callbacks store the response, collect the body bytes and apply the redirect mode. When loading
 * finishes or fails, a completion operation is added to mContext, which passes a BKFetchResponse
 * or a BKFetchError to the handler, and the worker's run loop is stopped. Set the redirect mode
 * before sending, and send through sendRequestWithHandler so that mHandler is set when completion
 * runs.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

public class BKFetchRequest implements URLConnection.DataDelegate {

    /**
     * Decides how a redirect is treated: Follow lets it proceed, Manual finishes with the redirect
     * response itself, and Error fails with its status code. An unset (null) mode matches neither
     * Manual nor Error, so redirects are followed.
     */
    public enum RedirectMode {
        Follow,
        Manual,
        Error
    };

    public interface CompletionHandler {
        public void onComplete(BKFetchResponse response, BKFetchError aError);
    }

    protected URLRequest mRequest;
    protected URLResponse mResponse;
    /**
     * Body bytes, one boxed Byte per element; each new response or manual redirect replaces this
     * with an empty list.
     */
    protected ArrayList<Byte> mData;
    protected BKScriptContext mContext;
    private RedirectMode mRedirectMode;
    protected CompletionHandler mHandler;
    /**
     * Shared by all instances and created lazily under the class lock in getFetchQueue.
     */
    private static OperationQueue sFetchQueue = null;
    protected RunLoop mRunLoop;

    // MARK:- Public APIs

    public BKFetchRequest(BKScriptContext context, URLRequest request) {
        mContext = context;
        mRequest = request;
    }

    public void setRedirectMode(RedirectMode redirectMode) {
        mRedirectMode = redirectMode;
    }

    public RedirectMode getRedirectMode() {
        return mRedirectMode;
    }

    public void sendRequestWithHandler(CompletionHandler handler) {
        mHandler = handler;
        sendRequest();
    }

    // MARK:- Internals

    protected void sendRequest() {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                URLConnection connection = new URLConnection(mRequest, BKFetchRequest.this, false);

                // Schedule the connection on this thread's run loop and keep it running until the request ends.
                mRunLoop = RunLoop.getCurrentRunLoop();
                connection.scheduleInRunLoop(mRunLoop);
                connection.start();
                RunLoop.run();
            }
        };
        // The queued operation blocks its queue thread in RunLoop.run until a completion path
        // calls stopRunLoop.
        getFetchQueue().addOperation(operation);
    }

    protected void stopRunLoop() {
        // Ends the RunLoop.run call inside the queued operation, so that operation can return.
        mRunLoop.stop();
    }

    private OperationQueue getFetchQueue() {
        synchronized (BKFetchRequest.class) {
            if (sFetchQueue == null) {
                sFetchQueue = new OperationQueue();
            }
        }
        return sFetchQueue;
    }

    // MARK:- URLConnectionDataDelegate

    @Override
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        mResponse = response;
        // A new response restarts the body buffer, so bytes kept from an earlier response are
        // dropped.
        mData = new ArrayList<>();
    }

    @Override
    public URLRequest connectionWillSendRequest(URLConnection connection, URLRequest request, URLResponse redirectResponse) {
        // With no redirect response, the request passes through unchanged.
        if (redirectResponse != null) {
            if (mRedirectMode == RedirectMode.Manual) {
                 // Example: a 302 in Manual mode reaches the handler as a finished response with
                 // status 302 and an empty body. Returning null after cancel keeps the redirected
                 // request from being sent.
                 mResponse = redirectResponse;
                mData = new ArrayList<>();
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        BKFetchRequest.this.connectionDidFinishLoading(connection);
                    }
                });
                connection.cancel();
                request = null;
            } else if (mRedirectMode == RedirectMode.Error) {
                // The redirect status becomes the error code, so a 301 in Error mode reaches the
                // handler as a BKFetchError built from 301.
                final int error = redirectResponse.getStatusCode();
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        BKFetchRequest.this.connectionDidFailWithError(connection, error);
                    }
                });
                connection.cancel();
                request = null;
            }
        }
        return request;
    }

    @Override
    public void connectionDidReceiveData(URLConnection connection, byte[] data, int length) {
        // Copies only the first length bytes, because the buffer can be larger than the valid
        // data; mData must already exist from connectionDidReceiveResponse.
        for (int i = 0; i < length; i++) {
            mData.add(data[i]);
        }
    }

    @Override
    public void connectionDidFinishLoading(URLConnection connection) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Runs as an operation on the script context rather than on the network thread,
                // building the response from the stored fields.
                BKFetchResponse fetchResponse = new BKFetchResponse(mContext, mResponse, mData);
                mHandler.onComplete(fetchResponse, null);
            }
        };
        mContext.addOperation(operation);
        // Stopping here lets the worker's RunLoop.run return once the result has been handed to
        // mContext.
        stopRunLoop();
    }

    @Override
    public void connectionDidFailWithError(URLConnection connection, final int error) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                BKFetchError fetchError = new BKFetchError(mContext, error);
                mHandler.onComplete(null, fetchError);
            }
        };
        mContext.addOperation(operation);
        stopRunLoop();
    }

}
