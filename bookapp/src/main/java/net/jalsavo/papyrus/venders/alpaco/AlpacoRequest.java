/*
 * A base request that holds a parameter map and turns it into an HTTP request for the Alpaco
 * server. setSession copies session fields into the parameters, and the session's system type
 * decides which host and path the URL uses. getUrlRequest builds the URL, method and headers. For
 * GET and DELETE the parameters travel in the query string, and for POST and PUT they travel as a
 * UTF-8 JSON body. Subclasses add parameters in their constructors.
 */
package net.jalsavo.papyrus.venders.alpaco;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLRequest;

public class AlpacoRequest {
    protected HashMap<String, Object> mParams;
    /**
     * Set from the agent's worker thread so that a connection callback can stop that thread's
     * loop.
     */
    private RunLoop mRunLoop;
    private AlpacoSession mSession;

    public AlpacoRequest() {
        mParams = new HashMap<String, Object>();
    }

    public void setRunLoop(RunLoop runLoop) {
        mRunLoop = runLoop;
    }

    public RunLoop getRunLoop() {
        return mRunLoop;
    }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    /**
     * The session must be non-null. Because getBaseURL and getPathForURL read mSession, setSession
     * must also run before the URL is built.
     */
    public void setSession(AlpacoSession session) {
        mSession = session;
        setValueForKey("Code", session.getCode());
        setValueForKey("Sid", session.getSid());
        setValueForKey("Jucha", session.getJucha());
        setValueForKey("Chasi", session.getChasi());

        // Only system type N adds these four parameters; for any other type the session holds null
        // in these fields.
        if (session.getSystemType() != null && session.getSystemType().equals("N")) {
            setValueForKey("p_sys_type", session.getSystemType());
            setValueForKey("p_domain", session.getRetUrl());
            setValueForKey("p_study_gubun", session.getDivision());
            setValueForKey("p_crsseq", session.getSeq());
        }
    }

    public AlpacoSession getSession() {
        return mSession;
    }

    public URLRequest getUrlRequest() {
        URLRequest request = new URLRequest();
        String absoluteURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();

        if (BaseKit.isDebuggable())
            Log.d("AlpacoRequest", String.format("requestURL : %s (%s)", absoluteURL, httpMethod));

        request.setURL(Uri.parse(absoluteURL));
        request.setHTTPMethod(httpMethod);
        // Every request carries Connection: close and Cache-Control: no-cache.
        request.setValueForHTTPHeaderField("Connection", "close");
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // With the default GET method this branch is skipped and no body is sent.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable()) {
                if (contentType.equals("application/json"))
                    Log.d("AlpacoRequest", String.format("jsonParams: %s", new String(bodyData)));
            }

            request.setValueForHTTPHeaderField("Content-Type", contentType);
            request.setValueForHTTPHeaderField("Content-Lenght", contentLength);
            request.setHTTPBody(bodyData);
        }

        return request;
    }

    public String getBaseURL() {
        String server;

        if (mSession.getSystemType() != null && mSession.getSystemType().equals("N"))
            server = mSession.getRetUrl();
        else
            server = "lms.example";

        return String.format("%s://%s", isSecure() ? "https" : "http", server);
    }

    public String getPathForURL() {
        // For type N, division A selects the mgns path and any other division selects the usr
        // path, so the division must be non-null there.
        if (mSession.getSystemType() != null && mSession.getSystemType().equals("N")) {
            if (mSession.getDivision().equals("A"))
                return "mgns/cms/progress/cmibookjamCommit.do";
            else
                return "usr/cms/classrm/cmibookjamCommit.do";
        } else {
            return "Jalsavo/bookapp.php";
        }
    }

    public String getAbsoluteURL() {
        StringBuilder url = new StringBuilder();
        String baseURL = getBaseURL();
        String path = getPathForURL();
        String httpMethod = getHttpMethod();

        // The base URL and path are joined with a single slash, which is why the paths carry no
        // leading slash.
        url.append(String.format("%s/%s", baseURL, path));

        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) {
                url.append(String.format("?%s", queryString));
            }
        }

        return url.toString();
    }

    public String getHttpMethod() {
        return "GET";
    }

    public String getContentType() {
        return "application/json";
    }

    public String getQueryString() {
        StringBuilder query = new StringBuilder();

        // Parameter order follows HashMap iteration, so it is not fixed. Values pass through
        // String.valueOf, so ints become decimal strings and a null value becomes the text null.
        for (String key: mParams.keySet()) {
            String value = String.valueOf(mParams.get(key));

            if (query.length() > 0) {
                query.append("&");
            }

            query.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }

        return query.toString();
    }

    public byte[] getBodyData() {
        // Serializes the same parameter map that the query string uses, as JSON.
        return BKString.getBytesUsingEncoding(BKJsonWriter.stringWithDict(mParams), "UTF-8");
    }

    protected boolean isSecure() {
        return false;
    }

}
