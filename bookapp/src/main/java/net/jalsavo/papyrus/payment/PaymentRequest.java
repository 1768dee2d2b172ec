/*
 * Builds an HTTP request to the payment server from a parameter map and device and app details.
 * getUrlRequest asks overridable methods for the method, path, content type and security, then
 * adds fixed headers. The same mParams map becomes a URL query string for GET and DELETE, or a
 * UTF-8 JSON body for POST and PUT. The host comes from the main app settings. handleOpenURL and
 * isRedirectURL read URLs that come back from the payment flow.
 */
package net.jalsavo.papyrus.payment;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLRequest;
import net.jalsavo.papyrus.sbml.Sbml;

public class PaymentRequest
{
    private String mPaymentMethod;
    private String mAppID;
    private String mSessionKey;
    /**
     * Shared by the query string and the JSON body; subclasses can fill it directly.
     */
    protected HashMap<String, Object> mParams;

    public PaymentRequest()
    {
        mParams = new HashMap<String, Object>();
    }

    public void setSessionKey(String sessionKey)
    {
        mSessionKey = sessionKey;
    }

    public String getSessionKey()
    {
        return mSessionKey;
    }

    public void setAppID(String appID)
    {
        mAppID = appID;
        // A null app ID leaves any earlier app_id entry in the map in place.
        if (appID != null)
            mParams.put("app_id", appID);
    }

    public String getAppID()
    {
        return mAppID;
    }

    public void setPaymentMethod(String paymentMethod)
    {
        mPaymentMethod = paymentMethod;
    }

    public String getPaymentMethod()
    {
        return mPaymentMethod;
    }

    public void setValueForKey(String key, Object anObject)
    {
        mParams.put(key, anObject);
    }

    public Object getValueForKey(String key)
    {
        return mParams.get(key);
    }

    public void removeValueForKey(String key)
    {
        mParams.remove(key);
    }

    public URLRequest getUrlRequest()
    {
        URLRequest urlRequest = new URLRequest();
        String absoluteURL = getAbsoluteURL();
        String method = getHttpMethod();
        // Reported as Production unless BaseKit reports that the sandbox is in use.
        String paymentEnv = "Production";
        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String systemVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appID = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        if (BaseKit.usesSandbox())
            paymentEnv = "Sandbox";

        if (BaseKit.isDebuggable())
            Log.d("PaymentRequest", String.format("requestURL : %s (%s)", absoluteURL, method));

        urlRequest.setURL(Uri.parse(absoluteURL));
        urlRequest.setHTTPMethod(method);
        urlRequest.setValueForHTTPHeaderField("Payment-Environment", paymentEnv);
        urlRequest.setValueForHTTPHeaderField("Payment-Method", mPaymentMethod);
        urlRequest.setValueForHTTPHeaderField("Device-Identifier", deviceID);
        urlRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
        urlRequest.setValueForHTTPHeaderField("OS-Version", systemVersion);
        urlRequest.setValueForHTTPHeaderField("App-Identifier", appID);
        urlRequest.setValueForHTTPHeaderField("App-Version", appVersion);
        urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // The Session-Key header is sent only after a session key has been set.
        if (mSessionKey != null)
            urlRequest.setValueForHTTPHeaderField("Session-Key", mSessionKey);

        // Only POST and PUT get a body, Content-Type and Content-Length; the length is the byte
        // count of the encoded body, not the character count.
        if (method.equals("POST") || method.equals("PUT")) {
            String contentType = getContentType();
            byte[] messageBody = getBodyData();
            String contentLength = String.valueOf(messageBody.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json"))
                Log.d("PaymentRequest", String.format("jsonParams: %s", new String(messageBody)));

            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            urlRequest.setHTTPBody(messageBody);
        }

        return urlRequest;
    }

    public String getBaseURL()
    {
        String httpProtocol;
        String payHost;
        String payVersion;
        String baseURL = null;

        try {
            AppSettings settings = AppSettings.getMainSettings();
            // The host is read from the Store/Payment path in the main settings; any exception
            // while reading is logged and the method returns null.
            payHost = settings.getStringAtPath("Store/Payment/Host");
            payVersion = settings.getStringAtPath("Store/Payment/Version");
            // isSecure decides the scheme, so a subclass that returns false gets plain http.
            httpProtocol = isSecure() ? "https" : "http";
            baseURL = String.format("%s://%s", httpProtocol, payHost);
        } catch (Exception e) {
            Log.e("PaymentRequest", "Failed to read payment settings", e);
        }

        return baseURL;
    }

    public String getPathForURL()
    {
        return "payments/index.php";
    }

    public String getAbsoluteURL()
    {
        StringBuilder sb = new StringBuilder();
        String baseURL = getBaseURL();
        String urlPath = getPathForURL();
        String method = getHttpMethod();

        // build url.

        sb.append(String.format("%s/%s", baseURL, urlPath));

        // add query string.

        if (method.equals("GET") || method.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0)
                sb.append(String.format("?%s", queryString));
        }

        return sb.toString();
    }

    public String getHttpMethod()
    {
        // With GET as the default, parameters go into the query string and no body is sent unless
        // a subclass returns POST or PUT.
        return "GET";
    }

    public String getContentType()
    {
        return "application/json";
    }

    public String getQueryString()
    {
        StringBuilder sb = new StringBuilder();

        // HashMap order is not fixed, so the order of the pairs can change between runs; both key
        // and value are URL-encoded, for example app_id=abc&page=2.
        for (String key : mParams.keySet()) {
            // String.valueOf turns a null value into the text null instead of dropping the pair.
            String value = String.valueOf(mParams.get(key));
            if (sb.length() > 0)
                sb.append("&");
            sb.append(String.format("%s=%s", BKString.URLEncodedString(key), BKString.URLEncodedString(value)));
        }

        return sb.toString();
    }

    public byte[] getBodyData()
    {
        return BKString.getBytesUsingEncoding(BKJsonWriter.stringWithDict(mParams), "UTF-8");
    }

    protected boolean isSecure()
    {
        return true;
    }

    public void handleOpenURL(Uri url, RunBlock handler)
    {
        // The greedy .+ leaves the last three digits for group 1, so a URL ending in /result/200
        // hands 200 to the handler.
        String statusCode = BKString.searchStringWithPattern(url.toString(), ".+([0-9]{3})", 1);
        handler.run(BKString.getIntegerValue(statusCode));
    }

    public boolean isRedirectURL(Uri url)
    {
        // A URL with no host gives false, because the literal is compared against null.
        return "payment".equals(url.getHost());
    }

}
