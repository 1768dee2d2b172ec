/*
 * Runs article requests (download, like, status, recommend list) and reports their results to a
 * Delegate through BaseKit.performBlockOnMainThread. Each public query builds an ArticleRequest,
 * attaches settings and hands it to sendRequest. On an operation-queue thread, sendRequest opens a
 * URLConnection, records that thread's run loop and blocks in it. The connection and stream
 * callbacks map their sender back to a request through mRequests and write download bytes to a
 * temp file. On a terminal event they remove the map entry, post the delegate callback and stop
 * the run loop, which frees the queue thread.
 */
package net.jalsavo.papyrus.article;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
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

/**
 * Acts as delegate for every connection and stream it creates, so all transport callbacks land
 * here and must find their request through mRequests before doing anything.
 */
public class ArticleAgent implements URLConnection.Delegate, URLStream.Delegate
{
    /**
     * Every notification method is posted through BaseKit.performBlockOnMainThread.
     * getSettingsForArticleAgent is the exception: it is called directly on the thread that starts
     * a request.
     */
    public interface Delegate
    {
        /**
         * Queried once per request when that request is created; the returned settings are
         * attached to the request and used for it.
         */
        AppSettings getSettingsForArticleAgent(ArticleAgent sender);

        void articleAgentDidReceiveStatusForArticle(ArticleAgent sender, HashMap<String,Object> status, String article);
        void articleAgentDidFailToReceiveStatusForArticleWithError(ArticleAgent sender, String article, int error);

        void articleAgentDidReceiveRecommendListForArticle(ArticleAgent sender, ArrayList<Object> recommendList, String article);
        void articleAgentDidFailToReceiveRecommendListForArticleWithError(ArticleAgent sender, String article, int error);

        /**
         * For a direct transfer, fileSize is the bytes already in the temp file plus the
         * response's Content-Length. For a remote transfer it comes from Remote-Content-Length, or
         * from the stream's Content-Length when that header is present.
         */
        void articleAgentWillStartDownloadArticle(ArticleAgent sender, String article, long fileSize);
        /**
         * receivedSize is a running total that starts at the resumed temp-file size, not the
         * length of the latest chunk.
         */
        void articleAgentDidReceivePortionOfArticle(ArticleAgent sender, String article, long receivedSize);
        void articleAgentDidFinishDownloadArticle(ArticleAgent sender, String article);
        void articleAgentDidFailToDownloadArticleWithError(ArticleAgent sender, String article, int error);

        void articleAgentDidLikeArticle(ArticleAgent sender, String article);
        void articleAgentDidFailToLikeArticleWithError(ArticleAgent sender, String article, int error);

    }

    private URLStream getFtpStreamToDownloadFileWithURL(Uri fileURL, long fileOffset)
    {
        // FTP 다운로드 지원하지 않음.
        return null;
    }

    private URLStream getHttpStreamToDownloadFileWithURL(Uri fileURL, long fileOffset)
    {
        return null;
    }

    private String mIdentifier;

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * The identifier is only stored and returned; each agent owns its own request map and
     * operation queue.
     */
    public ArticleAgent(String identifier) {
        super();

        mIdentifier = identifier;

        // Keys are URLConnection or URLStream objects, and each value is the request that key
        // serves. Every access locks the map itself, because transport callbacks run on queue
        // threads while lookups and cancel can be called from other threads.
        mRequests = new HashMap<>();

        mOperationQueue = new OperationQueue();
        // Each request holds its queue operation for its whole lifetime, because the operation
        // blocks in RunLoop.run. This queue limit therefore also limits how many requests can be
        // active at once.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    protected HashMap<Object, ArticleRequest> mRequests;
    protected OperationQueue mOperationQueue;

    private Delegate mDelegate;

    public void setDelegate(Delegate mDelegate) {
        this.mDelegate = mDelegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Falls back to the app's main settings when no delegate is set.
     */
    private AppSettings getSettings()
    {
        if (mDelegate != null) {
            return mDelegate.getSettingsForArticleAgent(this);
        }
        return AppSettings.getMainSettings();
    }

    private void setRequestForConnection(final ArticleRequest request, final URLConnection connection)
    {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    /**
     * Removing the entry is what makes isArticleDownloading turn false and makes later lookups for
     * this connection return null.
     */
    private void removeRequestForConnection(final URLConnection connection)
    {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    private ArticleRequest getRequestForConnection(final URLConnection connection)
    {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * Reverse lookup by identity through a linear scan of the keys. It returns null once the
     * connection's entry is gone, which lets cancel skip a connection that already ended.
     */
    private URLConnection getConnectionForRequest(final ArticleRequest request)
    {
        synchronized (mRequests) {
            for (Object key: mRequests.keySet()) {
                if (key instanceof URLConnection) {
                    final URLConnection connection = (URLConnection)key;
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    private void setRequestForStream(final ArticleRequest request, final URLStream stream)
    {
        synchronized (mRequests) {
            mRequests.put(stream, request);
        }
    }

    private void removeRequestForStream(final URLStream stream)
    {
        synchronized (mRequests) {
            mRequests.remove(stream);
        }
    }

    private ArticleRequest getRequestForStream(final URLStream stream)
    {
        synchronized (mRequests) {
            return mRequests.get(stream);
        }
    }

    /**
     * The same identity scan, restricted to stream keys. The stream event handler uses it to get
     * the stream reference it must close and unregister.
     */
    private URLStream getStreamForRequest(final ArticleRequest request)
    {
        synchronized (mRequests) {
            for (Object key: mRequests.keySet()) {
                if (key instanceof URLStream) {
                    final URLStream stream = (URLStream)key;
                    if (mRequests.get(stream) == request) {
                        return stream;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles success only for like, status and recommend requests; any other type gets no
     * callback here. Downloads report completion through didFinishDownloadForRequest instead. For
     * a status request, getDataDict is null when the body parsed to a JSON array.
     */
    private void didFinishToRequest(ArticleRequest request)
    {
        if (request instanceof ArticleLikeRequest) {
            final ArticleLikeRequest likeRequest = (ArticleLikeRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidLikeArticle(this, likeRequest.getArticle());
            }
        }
        else if (request instanceof ArticleStatusRequest) {
            final ArticleStatusRequest statusRequest = (ArticleStatusRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidReceiveStatusForArticle(this, statusRequest.getDataDict(), statusRequest.getArticle());
            }
        }
        else if (request instanceof RecommendListRequest) {
            final RecommendListRequest recommendRequest = (RecommendListRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidReceiveRecommendListForArticle(this, recommendRequest.getDataArray(), recommendRequest.getArticle());
            }
        }
    }

    /**
     * Picks the failure callback from the request's runtime type. The error is one of three
     * things: an HTTP status from a non-200 response, 501 for a body that buildData could not
     * parse, or the connection's error code (BaseKit.NetworkError for file requests).
     */
    private void didFailToRequestWithError(ArticleRequest request, int error)
    {
        if (request instanceof ArticleDownloadRequest) {
            final ArticleDownloadRequest articleRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToDownloadArticleWithError(this, articleRequest.getArticle(), error);
            }
        }
        else if (request instanceof ArticleLikeRequest) {
            final ArticleLikeRequest likeRequest = (ArticleLikeRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToLikeArticleWithError(this, likeRequest.getArticle(), error);
            }
        }
        else if (request instanceof ArticleStatusRequest) {
            final ArticleStatusRequest statusRequest = (ArticleStatusRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToReceiveStatusForArticleWithError(this, statusRequest.getArticle(), error);
            }
        }
        else if (request instanceof RecommendListRequest) {
            final RecommendListRequest recommendRequest = (RecommendListRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToReceiveRecommendListForArticleWithError(this, recommendRequest.getArticle(), error);
            }
        }
    }

    /**
     * Only ArticleDownloadRequest instances are reported. The file size must already be set from
     * the response or stream headers before this runs.
     */
    private void willStartDownloadForRequest(final ArticleFileRequest request)
    {
        if (request instanceof ArticleDownloadRequest) {
            final ArticleDownloadRequest articleRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentWillStartDownloadArticle(this, articleRequest.getArticle(), articleRequest.getFileSize());
            }
        }
    }

    /**
     * Posted once per received chunk with the running total, whether or not the write to the temp
     * file succeeded.
     */
    private void didReceiveDataForRequest(final ArticleFileRequest request)
    {
        if (request instanceof ArticleDownloadRequest) {
            final ArticleDownloadRequest articleRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidReceivePortionOfArticle(this, articleRequest.getArticle(), articleRequest.getReceivedSize());
            }
        }
    }

    /**
     * Reached after the temp file has been closed and moved to the final path; errors from the
     * close or move were swallowed before this point.
     */
    private void didFinishDownloadForRequest(ArticleRequest request)
    {
        if (request instanceof ArticleDownloadRequest) {
            final ArticleDownloadRequest articleRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidFinishDownloadArticle(this, articleRequest.getArticle());
            }
        }
    }

    /**
     * Used only by the stream paths, which always pass BaseKit.NetworkError.
     */
    private void didFailToDownloadForRequestWithError(ArticleRequest request, int error)
    {
        if (request instanceof ArticleDownloadRequest) {
            final ArticleDownloadRequest articleRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null) {
                mDelegate.articleAgentDidFailToDownloadArticleWithError(this, articleRequest.getArticle(), error);
            }
        }
    }

    /**
     * Stopping the run loop recorded in sendRequest lets RunLoop.run return there, which ends that
     * queue operation. Each terminal path in this class calls this after removing the request's
     * map entry.
     */
    private void stopRunLoopForRequest(final ArticleRequest request)
    {
        final RunLoop runLoop = request.getRunLoop();
        runLoop.stop();
    }

    /**
     * Returns as soon as the request is queued; the transfer itself runs on the operation queue.
     * Bytes go to path + ".tmp", which is moved to path only when the download finishes.
     */
    public void downloadArticle(String article, String path)
    {
        final ArticleDownloadRequest downloadRequest = new ArticleDownloadRequest(article);
        final String tempPath = path + ".tmp";

        // Creates any missing parent directories and an empty temp file, so the file handle and
        // size lookup below have a file to open. An existing temp file is kept as is.
        if (BKFileManager.fileExistsAtPath(tempPath) == false) {
            BKFileManager.createDirectoryAtPath(BKString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        downloadRequest.setPath(path);
        downloadRequest.setTempPath(tempPath);
        downloadRequest.setFileStream(FileHandle.getFileHandleForUpdatingAtPath(tempPath));
        // For example, a temp file holding 1000 bytes from an interrupted attempt gives
        // receivedSize 1000 and offset "1000"; a freshly created file gives 0 and "0".
        downloadRequest.setReceivedSize(BKFileManager.getFileSizeAtPath(tempPath));

        // Resume from the size already written to the temp file.
        final String offsetString = String.valueOf(downloadRequest.getReceivedSize());
        downloadRequest.setValueForKey("offset", offsetString);

        final AppSettings settings = getSettings();
        downloadRequest.setSettings(settings);

        this.sendRequest(downloadRequest);
    }

    /**
     * True only while the request has an entry in mRequests. That runs from when its queue
     * operation registers the connection until a terminal callback or cancel removes the entry.
     * Right after downloadArticle returns it can still be false if the operation has not run yet.
     */
    public boolean isArticleDownloading(String article)
    {
        final ArticleDownloadRequest downloadRequest = getArticleRequestForArticle(article);
        return (downloadRequest != null);
    }

    /**
     * Tears down whichever transport is active, closes the file handle, deletes the temp file (so
     * a later download starts from zero) and stops the run loop. No finish or failure callback is
     * sent. It does nothing when no download entry exists for the article.
     */
    public void cancelDownloadingArticle(String article)
    {
        final ArticleDownloadRequest downloadRequest = getArticleRequestForArticle(article);
        if (downloadRequest != null) {
            final URLConnection connection = getConnectionForRequest(downloadRequest);
            if (connection != null) {
                connection.unscheduleFromRunLoop(downloadRequest.getRunLoop());
                connection.cancel();
                removeRequestForConnection(connection);
            }

            final URLStream stream = getStreamForRequest(downloadRequest);
            if (stream != null) {
                stream.removeFromRunLoop(downloadRequest.getRunLoop());
                stream.close();
                removeRequestForStream(stream);
            }

            // Exceptions from closing or deleting are ignored, so the run loop below is still
            // stopped.
            try {
                downloadRequest.getFileStream().close();
                BKFileManager.removeItemAtPath(downloadRequest.getTempPath());
            }
            catch (Exception e) {

            }

            stopRunLoopForRequest(downloadRequest);
        }
    }

    /**
     * Matches the article string with equals over all map values. During the connection-to-stream
     * handoff one request can sit under two keys, and either hit returns the same object.
     */
    private ArticleDownloadRequest getArticleRequestForArticle(String article)
    {
        synchronized (mRequests) {
            for (ArticleRequest request: mRequests.values()) {
                if (request instanceof ArticleDownloadRequest) {
                    final ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest) request;
                    if (downloadRequest.getArticle().equals(article)) {
                        return downloadRequest;
                    }
                }
            }
        }
        return null;
    }

    /**
     * An inner class, so each instance belongs to an ArticleAgent. It sends the "article" command
     * without the secure flag; file handling comes from ArticleFileRequest.
     */
    public class ArticleDownloadRequest extends ArticleFileRequest {

        public ArticleDownloadRequest(String article) {
            super(article);
        }

        @Override
        protected boolean isSecure() {
            return false;
        }

        @Override
        protected String getCommand() {
            return "article";
        }
    }

    /**
     * The outcome reaches the delegate as articleAgentDidLikeArticle or its failure callback; no
     * response content is passed on.
     */
    public void likeArticle(String article)
    {
        final ArticleLikeRequest likeRequest = new ArticleLikeRequest(article);
        final AppSettings settings = getSettings();
        likeRequest.setSettings(settings);
        sendRequest(likeRequest);
    }

    public class ArticleLikeRequest extends ArticleDataRequest {

        public ArticleLikeRequest(String article) {
            super(article);
        }

        @Override
        protected boolean isSecure() {
            return false;
        }

        @Override
        protected String getCommand() {
            return "like";
        }
    }

    public class ArticleStatusRequest extends ArticleDataRequest {

        public ArticleStatusRequest(String article) {
            super(article);
        }

        @Override
        protected boolean isSecure() {
            return false;
        }

        @Override
        protected String getCommand() {
            return "status";
        }
    }

    /**
     * On success the parsed JSON object is delivered through
     * articleAgentDidReceiveStatusForArticle.
     */
    public void queryStatusForArticle(String article)
    {
        final ArticleStatusRequest statusRequest = new ArticleStatusRequest(article);
        final AppSettings settings = getSettings();
        statusRequest.setSettings(settings);
        sendRequest(statusRequest);
    }

    /**
     * Everything inside the Runnable happens on the queue thread, so the connection's callbacks
     * are delivered on that thread's run loop.
     */
    private void sendRequest(final ArticleRequest request)
    {
        final Runnable operation = new Runnable() {
            public void run() {
                final URLConnection connection = new URLConnection(request.getPostRequest(), ArticleAgent.this, false);
                // The run loop must be stored before the request enters mRequests, because cancel
                // and the callbacks fetch it from the request to unschedule and stop it.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                // Registered before start so the very first callback can map the connection back
                // to its request.
                ArticleAgent.this.setRequestForConnection(request, connection);
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Blocks this queue thread, dispatching connection and stream events, until
                // stopRunLoopForRequest stops the loop.
                RunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * A non-200 status ends the request, with the status code as the error. For a file request, a
     * 200 response is either a direct transfer, where the body is the file, or a remote transfer,
     * where the body is a URL to fetch afterwards.
     */
    @Override
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response)
    {
        final ArticleRequest request = getRequestForConnection(connection);
        final int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("ArticleAgent", String.format("statusCode: %d", statusCode));
            Log.d("ArticleAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // The temp file is closed but not deleted, so a later downloadArticle resumes from its
        // current size.
        if (statusCode != 200) {
            if (request != null) {
                if (request instanceof ArticleFileRequest) {
                    try {
                        ((ArticleFileRequest)request).getFileStream().close();
                    }
                    catch (Exception e) {
                    }
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        ArticleAgent.this.didFailToRequestWithError(request, statusCode);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        }
        else if (request instanceof ArticleFileRequest) {
            final ArticleFileRequest fileRequest = (ArticleFileRequest)request;
            final HashMap<String,String> httpHeaderFields = response.getAllHeaderFields();

            fileRequest.setTransferType(httpHeaderFields.get("Content-Transfer-Type"));

            // A remote transfer holds back the will-start callback until the stream delivers its
            // first bytes.
            if (fileRequest.isRemoteTransfer() == true) {
                final String fileSizeValue = httpHeaderFields.get("Remote-Content-Length");
                fileRequest.setFileSize(BKString.getLongValue(fileSizeValue));
            }
            else {
                final String fileSizeValue = httpHeaderFields.get("Content-Length");
                // Content-Length counts only the bytes still to be sent, so the total adds what is
                // already on disk. Resuming at 1000 bytes with Content-Length 500 gives a file
                // size of 1500.
                fileRequest.setFileSize(fileRequest.getReceivedSize() + BKString.getLongValue(fileSizeValue));

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        ArticleAgent.this.willStartDownloadForRequest(fileRequest);
                    }
                });
            }

            final String contentDisposition = httpHeaderFields.get("Content-Disposition");
            if (contentDisposition != null) {
                // Group 1 captures everything after filename=: "attachment; filename=a.epub"
                // yields "a.epub", and any quotes around the name stay in the value.
                final String filenameValue = BKString.searchStringWithPattern(contentDisposition, "attachment;[ \\t]*filename=(.+)", 1);
                if (filenameValue != null) {
                    fileRequest.setFilename(filenameValue);
                }
            }
        }
    }

    @Override
    public void connectionDidReceiveData(URLConnection connection, byte[] data, int dataAmount)
    {
        final ArticleRequest request = getRequestForConnection(connection);

        if (request instanceof ArticleFileRequest) {
            final ArticleFileRequest fileRequest = (ArticleFileRequest)request;
            if (fileRequest.isRemoteTransfer() == true) {
                // In a remote transfer the body is a URL. Its bytes are collected here and decoded
                // when loading finishes; nothing is written to the temp file.
                final ArrayList<Byte> remoteURL = fileRequest.getRemoteURL();
                for (int i = 0; i < dataAmount; i++) {
                    remoteURL.add(data[i]);
                }
            }
            else {
                // receivedSize grows only when the write does not throw, because both calls share
                // one try block. An exception is swallowed and progress is still posted.
                try {
                    fileRequest.getFileStream().write(data, 0, dataAmount);
                    fileRequest.setReceivedSize(fileRequest.getReceivedSize() + dataAmount);
                }
                catch (Exception e) {
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        ArticleAgent.this.didReceiveDataForRequest(fileRequest);
                    }
                });
            }
        }
        else if (request instanceof ArticleDataRequest) {
            final ArticleDataRequest dataRequest = (ArticleDataRequest)request;
            // Zero-length chunks are skipped; the bytes are parsed only once loading finishes.
            if (dataAmount > 0) {
                dataRequest.appendData(data, dataAmount);
            }
        }

    }

    @Override
    public void connectionDidFinishLoading(URLConnection connection)
    {
        final ArticleRequest request = getRequestForConnection(connection);

        if (request instanceof ArticleFileRequest) {
            final ArticleFileRequest fileRequest = (ArticleFileRequest)request;

            // In a remote transfer the response body was a URL. When a stream is available it is
            // scheduled on the same run loop and registered before the connection entry is dropped. The request
            // therefore never leaves mRequests, and the worker keeps running until the stream
            // reaches a terminal event.
            if (fileRequest.isRemoteTransfer() == true) {
                // The URL bytes gathered in connectionDidReceiveData are turned back into a string
                // here and parsed as a URI.
                final String urlValue = BKString.getStringWithByteArray(fileRequest.getRemoteURL());
                final Uri fileURL = URLUtils.getURLWithString(urlValue);

                URLStream stream = null;
                if ("http".equals(fileURL.getScheme()) || "https".equals(fileURL.getScheme())) {
                    stream = getHttpStreamToDownloadFileWithURL(fileURL, fileRequest.getReceivedSize());
                }
                else if ("ftp".equals(fileURL.getScheme())) {
                    stream = getFtpStreamToDownloadFileWithURL(fileURL, fileRequest.getReceivedSize());
                }

                // A scheme other than http, https or ftp, or a missing stream, is routed through
                // connectionDidFailWithError while the connection is still registered. That path
                // closes the file, reports NetworkError and stops the run loop.
                if (stream == null) {
                    connectionDidFailWithError(connection, BaseKit.NetworkError);
                    return;
                }

                stream.setDelegate(this);
                stream.scheduleInRunLoop(fileRequest.getRunLoop());
                stream.open();
                setRequestForStream(fileRequest, stream);

                removeRequestForConnection(connection);
            }
            else {
                try {
                    fileRequest.getFileStream().close();
                    // The handle is closed before the temp file is moved to the final path. A
                    // failure of either step is swallowed and the finish callback is still posted.
                    BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
                } catch (Exception e) {
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        ArticleAgent.this.didFinishDownloadForRequest(fileRequest);
                    }
                });

                removeRequestForConnection(connection);
                stopRunLoopForRequest(fileRequest);
            }
        }
        else if (request instanceof ArticleDataRequest) {
            final ArticleDataRequest dataRequest = (ArticleDataRequest)request;
            // When buildData fails, the request fails with code 501 instead of reaching the
            // success callback.
            if (dataRequest.buildData() == false) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        ArticleAgent.this.didFailToRequestWithError(dataRequest, 501);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
            else {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        ArticleAgent.this.didFinishToRequest(dataRequest);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
        }
        else if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    ArticleAgent.this.didFinishToRequest(request);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }

    }

    /**
     * File requests always report BaseKit.NetworkError, whatever error the connection gave; other
     * requests pass the connection's error through. The temp file is kept for resuming.
     */
    @Override
    public void connectionDidFailWithError(URLConnection connection, int error)
    {
        final ArticleRequest request = getRequestForConnection(connection);

        if (request instanceof ArticleFileRequest) {
            final ArticleFileRequest fileRequest = (ArticleFileRequest)request;
            try {
                fileRequest.getFileStream().close();
            }
            catch (Exception e) {

            }

            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    ArticleAgent.this.didFailToRequestWithError(fileRequest, BaseKit.NetworkError);
                }
            });

            removeRequestForConnection(connection);
            stopRunLoopForRequest(fileRequest);
        }
        else if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    ArticleAgent.this.didFailToRequestWithError(request, error);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Handles events from the remote-transfer stream on the request's run loop. Events other than
     * bytes-available, error and end are ignored.
     */
    @Override
    public void streamDidRequestToHandleEvent(URLStream stream, URLStream.Event eventCode)
    {
        final ArticleFileRequest fileRequest = (ArticleFileRequest)getRequestForStream(stream);
        // This is the registered stream for the request; the terminal branches close and
        // unregister it through this reference.
        final URLStream remoteStream = getStreamForRequest(fileRequest);

        if (eventCode == URLStream.Event.HasBytesAvailable) {
            // The download-started flag makes the size lookup and the will-start callback happen
            // once, on the first readable event. Without a Content-Length the size keeps the
            // Remote-Content-Length value from the response.
            if (fileRequest.isDownloadStarted() == false) {
                if (stream instanceof HttpStream) {
                    final String fileSize = ((HttpStream)stream).getHeaderField("Content-Length");
                    if (fileSize != null) {
                        fileRequest.setFileSize(Integer.parseInt(fileSize));
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        ArticleAgent.this.willStartDownloadForRequest(fileRequest);
                    }
                });
                fileRequest.setDownloadStarted(true);
            }
            // Reads at most 32 KiB (32768 bytes) per event; a read that returns 0 writes nothing
            // and waits for the next event.
            final byte[] data = new byte[1024 * 32];
            final int bytesRead = stream.readData(data, data.length);
            // A negative read count gets the same teardown and failure report as ErrorOccurred.
            if (bytesRead < 0) {
                remoteStream.removeFromRunLoop(fileRequest.getRunLoop());
                remoteStream.close();

                try {
                    fileRequest.getFileStream().close();
                }
                catch (Exception e) {
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        ArticleAgent.this.didFailToDownloadForRequestWithError(fileRequest, BaseKit.NetworkError);
                    }
                });

                removeRequestForStream(remoteStream);
                stopRunLoopForRequest(fileRequest);
            }
            else if (bytesRead > 0) {
                try {
                    fileRequest.getFileStream().write(data, 0, bytesRead);
                    fileRequest.setReceivedSize(fileRequest.getReceivedSize() + bytesRead);
                }
                catch (Exception e) {
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        ArticleAgent.this.didReceiveDataForRequest(fileRequest);
                    }
                });
            }
        }
        else if (eventCode == URLStream.Event.ErrorOccurred) {
            remoteStream.removeFromRunLoop(fileRequest.getRunLoop());
            remoteStream.close();

            try {
                fileRequest.getFileStream().close();
            }
            catch (Exception e) {
            }

            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    ArticleAgent.this.didFailToDownloadForRequestWithError(fileRequest, BaseKit.NetworkError);
                }
            });

            removeRequestForStream(remoteStream);
            stopRunLoopForRequest(fileRequest);
        }
        else if (eventCode == URLStream.Event.EndEncountered) {
            remoteStream.removeFromRunLoop(fileRequest.getRunLoop());
            remoteStream.close();

            try {
                fileRequest.getFileStream().close();
                BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
            } catch (Exception e) {
            }

            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    ArticleAgent.this.didFinishDownloadForRequest(fileRequest);
                }
            });

            removeRequestForStream(remoteStream);
            stopRunLoopForRequest(fileRequest);
        }
    }

    /**
     * On success the result reaches articleAgentDidReceiveRecommendListForArticle with the
     * request's getDataArray.
     */
    public void queryRecommendListForArticle(String article)
    {
        final RecommendListRequest recommendRequest = new RecommendListRequest(article);
        final AppSettings settings = getSettings();
        recommendRequest.setSettings(settings);
        sendRequest(recommendRequest);
    }

}
