/*
 * Sends Facebook list requests (page posts and post attachments) on a background operation queue
 * and reports the results on the main thread. Each query builds a request, fills it with the
 * delegate's session and settings, and queues an operation. The operation opens a URLConnection,
 * records the connection-to-request pair in mRequests, and spins that worker's run loop until a
 * callback stops it. The URLConnection callbacks find the request by its connection, collect body
 * bytes and parse JSON at the end, then hop to the main thread to notify the delegate and run the
 * caller's handler. Each terminal callback removes the mapping and stops the request's run loop,
 * so the operation can return.
 */
package net.jalsavo.papyrus.venders.facebook;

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

public class FacebookAgent implements
        URLConnection.Delegate
{
    // Delegate (Interface)
    public interface Delegate {
        FacebookSession getSessionForFacebookAgent(FacebookAgent facebookAgent);
        AppSettings getSettingsForFacebookAgent(FacebookAgent facebookAgent);

        /**
         * pagingToken and until are the values to pass into the next query to fetch the following
         * page. until is 0 when the response carried none.
         */
        void facebookAgentDidReceivePostsForPage(FacebookAgent facebookAgent, ArrayList<Object> posts, String page, String pagingToken, int until);
        void facebookAgentDidFailToReceivePostsForPage(FacebookAgent facebookAgent, String page, int errorCode);

        void facebookAgentDidReceiveAttachmentsForPost(FacebookAgent facebookAgent, ArrayList<Object> attachments, String post, String pagingToken, int until);
        void facebookAgentDidFailToReceiveAttachmentsForPost(FacebookAgent facebookAgent, String post, int errorCode);
    }

    // Properties
    protected HashMap<Object, FacebookRequest> mRequests = new HashMap<Object, FacebookRequest>();
    protected OperationQueue mOperationQueue = new OperationQueue();
    private Delegate mDelegate;
    // --

    public FacebookAgent()
    {
        // Operation 최대값 설정
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    // URL Request(block) 요청

    // 페이지 포스트 목록 요청
    public void queryPostsForPage(String page, int limit, String pagingToken, int until, RunBlock handler) {
        PagePostsRequest request = new PagePostsRequest(handler);
        request.setPage(page);
        request.setPagingToken(pagingToken);
        request.setUntil(until);
        request.setLimit(limit);
        // Session and settings are taken from the delegate at query time. setSettings also
        // recomputes the access_token parameter, so it has to run before the request is sent.
        request.setSession(this.getSession());
        request.setSettings(this.getSettings());
        this.sendRequest(request);
    }

    // 포스트 첨부 내역 요청
    public void queryAttachmentsForPost(String post, int limit, String pagingToken, int until, RunBlock handler) {
        PostAttachmentsRequest request = new PostAttachmentsRequest(handler);
        request.setPost(post);
        request.setPagingToken(pagingToken);
        request.setUntil(until);
        request.setLimit(limit);
        request.setSession(this.getSession());
        request.setSettings(this.getSettings());
        this.sendRequest(request);
    }

    // 소유 객체에 대한 Operation 추가 및 실행
    private void sendRequest(final FacebookRequest request) {
        Runnable operation = new Runnable() {
            public void run() {
                // The connection is created inside the operation, so it belongs to the worker
                // thread whose run loop drives it. This agent receives all of its callbacks.
                URLConnection connection = new URLConnection(request.getUrlRequest(), FacebookAgent.this, false);
                // Registered before start() so that the very first callback can already find the
                // request.
                FacebookAgent.this.setRequestForConnection(request, connection);

                // Stored on the request so a later callback can stop exactly this thread's loop.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Blocks the worker until stopRunLoopForRequest is called from one of the terminal
                // callbacks.
                RunLoop.run();
            }
        };

        mOperationQueue.addOperation(operation);
    }

    // Run Loop 멈춤
    private void stopRunLoopForRequest(FacebookRequest request) {
        // Relies on setRunLoop, which sendRequest calls before the connection starts.
        request.getRunLoop().stop();
    }

    // Request에 대한 데이터
    private FacebookSession getSession() {
        // With no delegate, requests get a null session and null settings.
        return (mDelegate != null) ? mDelegate.getSessionForFacebookAgent(this) : null;
    }

    private AppSettings getSettings() {
        return (mDelegate != null) ? mDelegate.getSettingsForFacebookAgent(this) : null;
    }

    // Manager of Requests
    private void setRequestForConnection(FacebookRequest request, URLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private void removeRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    private FacebookRequest getRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    private URLConnection getConnectionForRequest(FacebookRequest request)
    {
        synchronized (mRequests) {
            // Reverse lookup by linear scan that compares requests by identity. Returns null when
            // the request has no registered connection.
            Set<Object> set = mRequests.keySet();
            for (Object key : set) {
                if (key instanceof URLConnection) {
                    URLConnection connection = (URLConnection) key;
                    if (mRequests.get(connection) == request)
                        return connection;
                }
            }

            return null;
        }
    }

    // 요청종료 처리
    private void didFinishToRequest(final FacebookRequest request)
    {
        // Runs on the main thread. Posts come from the "data" array of the parsed dictionary. The
        // next paging token and until are pulled from its paging.next URL before the delegate is
        // told.
        if (request instanceof PagePostsRequest) {
            PagePostsRequest pageRequest = (PagePostsRequest) request;
            ArrayList<Object> posts = BKHashMap.getArrayForKey(pageRequest.getDataDict(), "data");
            String pagingToken = pageRequest.getNextPagingToken();
            int until = pageRequest.getNextUntil();

            if (mDelegate != null)
                mDelegate.facebookAgentDidReceivePostsForPage(this, posts, pageRequest.getPage(), pagingToken, until);

            // The handler runs after the delegate callback and receives the same list.
            pageRequest.getHandler().run(posts);
        }
        else if (request instanceof PostAttachmentsRequest) {
            PostAttachmentsRequest postAttachmentsRequest = (PostAttachmentsRequest) request;
            ArrayList<Object> attachments = BKHashMap.getArrayForKey(postAttachmentsRequest.getDataDict(), "data");
            String pagingToken = postAttachmentsRequest.getNextPagingToken();
            int until = postAttachmentsRequest.getNextUntil();

            if (mDelegate != null)
                mDelegate.facebookAgentDidReceiveAttachmentsForPost(this, attachments, postAttachmentsRequest.getPost(), pagingToken, until);

            postAttachmentsRequest.getHandler().run(attachments);
        }
    }

    /**
     * Only the delegate hears about failures; the caller's handler is not run on this path.
     */
    private void didFailToRequestWithError(FacebookRequest request, int errorCode)
    {
        if (request instanceof PagePostsRequest) {
            PagePostsRequest pageRequest = (PagePostsRequest)request;

            if (mDelegate != null)
                mDelegate.facebookAgentDidFailToReceivePostsForPage(this, pageRequest.getPage(), errorCode);
        }
        else if (request instanceof PostAttachmentsRequest) {
            PostAttachmentsRequest postAttachmentsRequest = (PostAttachmentsRequest) request;

            if (mDelegate != null)
                mDelegate.facebookAgentDidFailToReceiveAttachmentsForPost(this, postAttachmentsRequest.getPost(), errorCode);
        }
    }
    // --

    // URLConnection Delegate
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        final FacebookRequest request = this.getRequestForConnection(connection);

        final int statusCode = response.getStatusCode();
        if (BaseKit.isDebuggable()) {
            Log.d("FacebookAgent", String.format("statusCode: %d", statusCode));
            Log.d("FacebookAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Any status other than 200 ends the request at once, and the status itself becomes the
        // error code (for example 404). Once the mapping is removed, later data, finish or failure
        // callbacks for this connection find no request and do nothing.
        if (statusCode != 200) {
            if (request != null) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        FacebookAgent.this.didFailToRequestWithError(request, statusCode);
                    }
                });

                // Removal and stopping happen right away on the worker thread, while the delegate
                // call is queued to the main thread. The Runnable captured the request, so it
                // still has it after the mapping is gone.
                this.removeRequestForConnection(connection);
                this.stopRunLoopForRequest(request);
            }
        }
    }

    public void connectionDidReceiveData(URLConnection connection, byte[] buffer, int length) {
        final FacebookRequest request = this.getRequestForConnection(connection);
        // Body bytes accumulate in the request. A zero-length chunk adds nothing.
        if (request instanceof FacebookDataRequest) {
            FacebookDataRequest dataRequest = (FacebookDataRequest) request;

            if (length > 0)
                dataRequest.appendData(buffer, length);
        }
    }

    /**
     * Every branch that has a request removes the mapping and stops the run loop, which lets
     * RunLoop.run in sendRequest return.
     */
    public void connectionDidFinishLoading(URLConnection connection) {
        final FacebookRequest request = this.getRequestForConnection(connection);
        if (request instanceof FacebookDataRequest) {
            final FacebookDataRequest dataRequest = (FacebookDataRequest) request;
            // Parses every byte collected so far. A JSON object or a JSON array both count as
            // valid.
            boolean valid = dataRequest.buildData();
            if (!valid) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        // 501: response is not valid JSON
                        FacebookAgent.this.didFailToRequestWithError(dataRequest, 501);
                    }
                });

                this.removeRequestForConnection(connection);
                this.stopRunLoopForRequest(dataRequest);
            }
            else {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        FacebookAgent.this.didFinishToRequest(dataRequest);
                    }
                });

                this.removeRequestForConnection(connection);
                this.stopRunLoopForRequest(dataRequest);
            }
        }
        else if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    FacebookAgent.this.didFinishToRequest(request);
                }
            });

            this.removeRequestForConnection(connection);
            this.stopRunLoopForRequest(request);
        }
    }

    public void connectionDidFailWithError(URLConnection connection, int errorCode) {
        final FacebookRequest request = this.getRequestForConnection(connection);
        // Transport failures ignore the incoming errorCode and report BaseKit.NetworkError
        // instead.
        if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    // -1001: communication failed
                    FacebookAgent.this.didFailToRequestWithError(request, BaseKit.NetworkError);
                }
            });

            this.removeRequestForConnection(connection);
            this.stopRunLoopForRequest(request);
        }
    }
}
