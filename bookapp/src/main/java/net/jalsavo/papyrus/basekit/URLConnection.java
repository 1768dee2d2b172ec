/*
 * Runs one HTTP request on a background thread and reports the response, body chunks, completion
 * or failure to a delegate by posting callbacks onto run loops. Run loops must be added before the
 * start; if none were added, the run loop current on the starting thread is used. A 301 or 302 is
 * followed once, and a DataDelegate can replace or drop the redirected request. The body is read
 * into one shared buffer, and the reader waits until every run loop has handled a chunk before
 * reading the next, so delegates get the bytes without a copy but must use them before returning.
 * Cancelling suppresses any delegate callback that has not yet run.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class URLConnection {
    /**
     * Each callback is posted once per scheduled run loop, so with two run loops the delegate
     * hears every event twice.
     */
    public interface Delegate {
        public void connectionDidReceiveResponse(URLConnection connection, URLResponse response);
        public void connectionDidReceiveData(URLConnection connection, byte[] bytes, int lenBytes);
        public void connectionDidFailWithError(URLConnection connection, int errorCode);
        public void connectionDidFinishLoading(URLConnection connection);
    }

    /**
     * connectionWillSendRequest is asked only on a redirect; returning null keeps the 3xx
     * response.
     */
    public interface DataDelegate extends Delegate {
        public URLRequest connectionWillSendRequest(
            URLConnection connection,
            URLRequest request,
            URLResponse response
        );
    }

    private URLRequest mRequest;
    private Delegate mDelegate;
    /**
     * The background thread reads this list after the start, so scheduleInRunLoop and
     * unscheduleFromRunLoop only change it before then.
     */
    private ArrayList<RunLoop> mRunLoops;
    private boolean mStarted;
    private boolean mCancelled;
    /**
     * One 32 KB buffer reused for every chunk; data callbacks receive this array and the count of
     * valid bytes.
     */
    private byte[] mBuffer;
    /**
     * Set by the last run loop to deliver a chunk; the reader waits on it under mThreadLock.
     */
    private boolean mReceiveDone;
    private ReentrantLock mThreadLock;
    private Condition mCondition;

    public static String getDefaultUserAgent() {
        return "Mozilla/5.0";
    }

    public URLConnection(URLRequest request, Delegate delegate, boolean startImmediately) {
        mRequest = request;
        mDelegate = delegate;
        mRunLoops = new ArrayList<>();
        mBuffer = new byte[32768];
        mThreadLock = new ReentrantLock();
        mCondition = mThreadLock.newCondition();

        // Starting from the constructor leaves no chance to add run loops first, so callbacks go
        // to the constructing thread's run loop.
        if (startImmediately) {
            startInBackground();
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void scheduleInRunLoop(RunLoop runLoop) {
        synchronized(this) {
            // Ignored after the start, and duplicates are skipped.
            if (!mStarted) {
                if (!mRunLoops.contains(runLoop)) {
                    mRunLoops.add(runLoop);
                }
            }
        }
    }

    public void unscheduleFromRunLoop(RunLoop runLoop) {
        synchronized(this) {
            if (!mStarted) {
                if (mRunLoops.contains(runLoop)) {
                    mRunLoops.remove(runLoop);
                }
            }
        }
    }

    public void start() {
        synchronized(this) {
            // Repeated calls start the request only once.
            if (!mStarted) {
                startInBackground();
            }
        }
    }

    public void cancel() {
        // Signalling under mThreadLock wakes a reader waiting for run loops to consume a chunk, so
        // it sees the flag and stops; a reader blocked in read() goes on until read returns.
        mThreadLock.lock();
        synchronized(this) {
            mCancelled = true;
        }
        mCondition.signal();
        mThreadLock.unlock();
    }

    private void startInBackground() {
        if (mRunLoops.isEmpty()) {
            mRunLoops.add(RunLoop.getCurrentRunLoop());
        }

        mStarted = true;

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                main();
            }
        });
    }

    private boolean isCancelled() {
        synchronized(this) {
            return mCancelled;
        }
    }

    private void main() {
        HttpURLConnection connection = null;
        try {
            int responseStatusCode;
            HashMap<String, String> headerFields;
            URLRequest request;
            // Any exception from connecting, getting a response code or reading is reported as
            // error code -1.
            connection = getConnectionForRequest(mRequest);

            responseStatusCode = connection.getResponseCode();
            headerFields = getHeaderFieldsForConnection(connection);
            URLResponse response = new URLResponse(mRequest.getURL(), responseStatusCode, headerFields);

            // Only 301 and 302 are followed, and only once; other 3xx codes reach the delegate as
            // the response.
            if (responseStatusCode == HttpURLConnection.HTTP_MOVED_PERM || responseStatusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = connection.getHeaderField("Location");
                request = mRequest;
                // The new request keeps the method, body and headers of the original.
                request = getRedirectRequest(request, Uri.parse(location));

                connection.disconnect();

                if (mDelegate instanceof DataDelegate) {
                    request = ((DataDelegate)mDelegate).connectionWillSendRequest(
                        this,
                        request,
                        response
                    );
                }

                if (request != null) {
                    connection = getConnectionForRequest(request);

                    responseStatusCode = connection.getResponseCode();
                    headerFields = getHeaderFieldsForConnection(connection);
                    response = new URLResponse(request.getURL(), responseStatusCode, headerFields);
                }
            }

            // Reported before any data, also for error status codes.
            didReceiveResponse(response);

            // Null when opening the stream throws, which HttpURLConnection does for error status
            // codes, so those responses finish with no data callbacks.
            InputStream inputStream = getInputStreamForConnection(connection);

            if (inputStream != null) {
                // mThreadLock is held except during the blocking read, so a cancel or a run loop's
                // completion signal cannot slip in between the check and the wait.
                mThreadLock.lock();

                while (!isCancelled()) {
                    mThreadLock.unlock();
                    int lenBytes = inputStream.read(mBuffer);
                    mThreadLock.lock();

                    // read returns -1 at the end of the stream.
                    if (lenBytes < 0) {
                        didFinishLoading();
                        break;
                    }

                    // Cleared before posting, so a completion left from the previous chunk cannot
                    // release this wait.
                    mReceiveDone = false;
                    didReceiveData(mBuffer, lenBytes);

                    // Wait until every run loop has consumed the buffer before reading into it again.
                    while (!mReceiveDone && !mCancelled) {
                        try {
                            mCondition.await();
                        }
                        catch ( InterruptedException exception ) {
                            ;
                        }
                    }
                }

                mThreadLock.unlock();
            }
            else {
                didFinishLoading();
            }

            connection.disconnect();
        }
        catch ( Exception exception ) {
            if (connection != null) {
                connection.disconnect();
            }
            didFailWithError(-1);
        }
    }

    private void didReceiveResponse(URLResponse response) {
        for ( RunLoop runLoop : mRunLoops ) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        mDelegate.connectionDidReceiveResponse(URLConnection.this, response);
                    }
                }
            });
        }
    }

    private void didFinishLoading() {
        for ( RunLoop runLoop : mRunLoops ) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        mDelegate.connectionDidFinishLoading(URLConnection.this);
                    }
                }
            });
        }
    }

    private void didReceiveData(byte[] bytes, int lenBytes) {
        // Each post removes its own run loop from this copy of the list, and the post that empties
        // it sets mReceiveDone and signals; with two run loops, the reader resumes only after both
        // have run. The removal also runs after a cancel, so the reader is still released.
        final ArrayList<RunLoop> waitingRunLoops = new ArrayList<>(mRunLoops);

        for ( RunLoop runLoop : mRunLoops ) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        mDelegate.connectionDidReceiveData(URLConnection.this, bytes, lenBytes);
                    }

                    synchronized (waitingRunLoops) {
                        waitingRunLoops.remove(runLoop);

                        if (waitingRunLoops.isEmpty()) {
                            mThreadLock.lock();

                            mReceiveDone = true;
                            mCondition.signal();

                            mThreadLock.unlock();
                        }
                    }
                }
            });
        }
    }

    private void didFailWithError(int errorCode) {
        for ( RunLoop runLoop : mRunLoops ) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        mDelegate.connectionDidFailWithError(URLConnection.this, errorCode);
                    }
                }
            });
        }
    }

    /**
     * The default User-Agent is set before the request's headers, so a User-Agent header in the
     * request replaces it. Only a 10-second connect timeout is set, with no read timeout. A body
     * is written in fixed-length streaming mode before the response code is asked for.
     */
    private HttpURLConnection getConnectionForRequest(URLRequest request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)(new URL(request.getURL().toString()).openConnection());

        String method = request.getHTTPMethod();
        HashMap<String, String> headerField = request.getAllHTTPHeaderField();
        byte[] body = request.getHTTPBody();

        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setDoInput(true);
        connection.setRequestProperty("User-Agent", getDefaultUserAgent());

        for ( String key : headerField.keySet() ) {
            connection.setRequestProperty(key, BKHashMap.getStringForKey(headerField, key));
        }

        if (body != null) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.flush();
            os.close();
        }

        return connection;
    }

    private URLRequest getRedirectRequest(URLRequest request, Uri location) {
        URLRequest redirectRequest = new URLRequest();

        redirectRequest.setURL(location);
        redirectRequest.setHTTPMethod(request.getHTTPMethod());
        redirectRequest.setHTTPBody(request.getHTTPBody());

        HashMap<String, String> headerField = request.getAllHTTPHeaderField();

        for ( String key : headerField.keySet() ) {
            redirectRequest.setValueForHTTPHeaderField(key, headerField.get(key));
        }

        return redirectRequest;
    }

    private HashMap<String, String> getHeaderFieldsForConnection(HttpURLConnection connection) {
        HashMap<String, String> headerFields = new HashMap<>();

        // HttpURLConnection lists the status line under a null key, which is skipped; for a
        // repeated header, getHeaderField keeps only the last value.
        for ( String key : connection.getHeaderFields().keySet() ) {
            if (key != null) {
                headerFields.put(key, connection.getHeaderField(key));
            }
        }

        return headerFields;
    }

    private InputStream getInputStreamForConnection(HttpURLConnection connection) {
        InputStream inputStream = null;

        try {
            inputStream = connection.getInputStream();
        }
        catch ( Exception exception ) {
            ;
        }

        return inputStream;
    }
}
