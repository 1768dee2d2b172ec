/*
 * Shows a page object as an embedded web view that loads either a local HTML file or a remote URL,
 * and lets other views act as its navigation buttons and loading bars. setObject reads the
 * object's properties and may start a load. didActivate loads the page unless loads-when-appear is
 * set, and collects the buttons and progress views owned by this view's identifier. didDeactivate
 * stops the progress timer, blanks the page and forgets those controls. The web view's callbacks
 * turn page requests, starts, finishes, failures and "app" commands into delegate actions and
 * scripts, and keep the controls in step. URLs whose scheme is not http, https, file or about go
 * to the app delegate instead.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusWebView extends PapyrusObjectView implements BKWebView.Delegate {

    /**
     * Registry from a type string to a class, created on the first registration. Registering a
     * type again replaces its class, and lookups before any registration return null.
     */
    private static HashMap<String, Class> sClassMap = null;

    public static void registerObjectClassForType(Class objectClass, String type) {
        if (sClassMap == null) sClassMap = new HashMap<String, Class>();
        sClassMap.put(type, objectClass);
    }

    public static Class getObjectClassForType(String type) {
        if (sClassMap != null) return sClassMap.get(type);
        return null;
    }

    /**
     * Always returns a 0 by 0 size, whatever helper and bounds are given.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0, 0);
    }

    public PapyrusWebView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // The control lists must exist before configureControls or attachSlaveView append to them
        // and updateControls walks them.
        mBackwardButtons = new ArrayList<PapyrusButton>();
        mForwardButtons = new ArrayList<PapyrusButton>();
        mReloadButtons = new ArrayList<PapyrusButton>();
        mStopButtons  = new ArrayList<PapyrusButton>();
        mLoadingProgressViews = new ArrayList<PapyrusProgressView>();

        initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mWebView = new BKWebView(getContext(), getBounds());
        // flexible width | flexible height
        mWebView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        // A color int of 0 is fully transparent. Setting this view as delegate routes every load
        // callback below to this view.
        mWebView.setBackgroundColor(0);
        mWebView.setDelegate(this);

        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        // Scripts in a file URL page may read other file URLs, but universal access from file URLs
        // stays off.
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);

        addView(mWebView);
    }

    private void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
        // The action is given as a method name string, not as a direct reference.
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(tapRecognizer);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The filename property wins over url; url is only read when no file URL comes back.
        // setURL already loads when the view is not destroyed, so with loads-when-appear set the
        // page is requested a second time below.
        Uri url = fileURLForProperty("filename");
        if (url == null) {
            url = URLForProperty("url");
        }
        setURL(url);

        // setBounces has an empty body here, so this property has no effect in this class.
        setBounces(boolValueForProperty("bounces", true));

        // Defaults: pages load on activation rather than at setObject, and the back key walks the
        // web history.
        mLoadsWhenAppear = boolValueForProperty("loads-when-appear", false);
        mHandlesBackKey = boolValueForProperty("handles-back-key", true);

        if (mLoadsWhenAppear && mURL != null) {
            loadWebViewForURL(mURL);
        }
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        updateControls();
    }

    public void setURL(Uri url) {
        mURL = url;
        // Clearing the last request means getValue and the URL properties report the new home URL
        // until the next navigation request.
        mRequestURL = null;

        // Once the view is destroyed the URL is only stored. A null URL clears the home URL
        // without loading anything.
        if (!destroyed() && mURL != null) {
            loadWebViewForURL(mURL);
        }
    }

    public Uri getURL() {
        return mURL;
    }

    public void setBounces(boolean bounces) {

    }

    @Override
    public String getValue() {
        // The URL of the most recent navigation request wins over the home URL. With neither set,
        // the base class value is used.
        Uri url = mRequestURL != null ? mRequestURL : mURL;
        if (url != null) return url.toString();
        return super.getValue();
    }

    @Override
    public String valueForProperty(String property) {
        Uri url = mRequestURL != null ? mRequestURL : mURL;
        if (url != null) {
            // Each part comes straight from the Uri, so a part that is missing returns null rather
            // than falling through. For example, "query" on a URL with no query gives null. Other
            // property names, or no URL at all, go to the base class.
            if (property.equals("url")) return url.toString();
            else if (property.equals("scheme")) return url.getScheme();
            else if (property.equals("host")) return url.getHost();
            else if (property.equals("path")) return url.getPath();
            else if (property.equals("query")) return url.getQuery();
            else if (property.equals("fragment")) return url.getFragment();
        }
        return super.valueForProperty(property);
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Only the url key gets extra handling here. Each url entry goes through setURL and so
        // triggers a reload.
        for (String property : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, property);
            if (property.equals("url")) {
                setURL(URLUtils.getURLWithString(value));
            }
        }
    }

    @Override
    public void attachSlaveView(PapyrusObjectView slaveView) {
        // The single attached view is sorted the same way as owned views. It is added to the
        // existing lists, which are not cleared first.
        ArrayList<PapyrusObjectView> slaveViews = BKArrayList.getArrayWithObjects(new PapyrusObjectView[]{slaveView});
        configureControlsForObjectViews(slaveViews);

    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // unloadWebView cleared the delegate on deactivation. Without setting it again, no load
        // callbacks would arrive after reactivation.
        mWebView.setDelegate(this);
        // With loads-when-appear set, setObject already started the load, so it is not repeated
        // here.
        if (!mLoadsWhenAppear && mURL != null) {
            loadWebViewForURL(mURL);
        }
        configureControls();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // The timer stops first so no tick touches the progress views after they are forgotten.
        // Clearing the lists matters because configureControlsForObjectViews only appends, and
        // each activation would otherwise add the same controls again.
        stopLoadingTimer();
        unloadWebView();
        resetControls();
    }

    public void goHome() {
        // Returns to the home URL, not to the last requested URL.
        if (mURL != null) {
            loadWebViewForURL(mURL);
        }
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void goForward() {
        mWebView.goForward();
    }

    public void reload() {
        mWebView.reload();
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    public void evaluateJavascript(String script) {
        mWebView.evaluateJavascript(script);
    }

    @Override
    public boolean handleBackPressed() {
        // The back key is consumed only when this is enabled and there is history. Otherwise the
        // base class decides.
        if (mHandlesBackKey && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.handleBackPressed();
    }

    protected void loadWebViewForURL(Uri url) {
        if (URLUtils.isFileURL(url)) {
            // The file's folder, as a file URL ending in "/", is the base URL, so that images and
            // styles named by a relative path load from beside the file.
            String basePath = BKString.getStringByDeletingLastPathComponent(url.getPath());
            // If the file cannot be read, nothing is loaded. didPrepareLoading still runs, so the
            // progress views sit at the waiting position until a start callback arrives.
            String htmlText = getResourceLoader().getStringWithContentsOfFile(url.getPath());
            if (htmlText != null) {
                mWebView.loadHtmlString(htmlText, URLUtils.getFileURLWithPath(basePath) + "/");
            }
            didPrepareLoading();
        } else {
            mWebView.loadUrl(url.toString());
            didPrepareLoading();
        }
    }

    protected void unloadWebView() {
        // A blank document replaces the page, and the delegate is dropped so this view stops
        // receiving web callbacks while inactive.
        mWebView.loadHtmlString("<html></html>", null);
        mWebView.setDelegate(null);
    }

    protected void configureControls() {
        String owner = getIdentifier();
        // Controls are looked up by owner, which is this view's identifier. Without an identifier
        // no controls are gathered.
        if (owner.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(
                    this, owner);
            if (objectViews.size() > 0) {
                configureControlsForObjectViews(objectViews);
            }
        }
    }

    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        // Views are sorted by class and then by their "type" property. Buttons or progress views
        // of any other type are ignored. Duplicates are not filtered out.
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");
                if (type.equals("backward")) {
                    mBackwardButtons.add(button);
                } else if (type.equals("forward")) {
                    mForwardButtons.add(button);
                } else if (type.equals("reload")) {
                    mReloadButtons.add(button);
                } else if (type.equals("stop")) {
                    mStopButtons.add(button);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                String type = progressView.valueForProperty("type");
                if (type.equals("loading")) {
                    mLoadingProgressViews.add(progressView);
                }
            }
        }
    }

    protected void resetControls() {
        mBackwardButtons.clear();
        mForwardButtons.clear();
        mReloadButtons.clear();
        mStopButtons.clear();
        mLoadingProgressViews.clear();
    }

    protected void updateControls() {
        // Reload and stop buttons get opposite selected states from the same isLoading result.
        // Back and forward buttons follow the web history.
        setReloadButtonsSelected(mWebView.isLoading());
        setStopButtonsSelected(!mWebView.isLoading());
        setBackwardButtonsEnabled(mWebView.canGoBack());
        setForwardButtonsEnabled(mWebView.canGoForward());
    }

    protected void updateLoadingControls() {
        // Despite its name, this is the time elapsed since didStartLoading, in milliseconds, or 0
        // when no load is being timed.
        long remainingTime = mLoadingDate != null ? (new Date()).getTime() - mLoadingDate.getTime() : 0;
        // The position is 0.1 while waiting for the first start callback. After that it is 0.1
        // plus a sixth of the elapsed seconds, capped at 0.8, which it reaches at 4.2 s. After the
        // load finishes and the date is cleared, it is 1.0. For example, 3 s gives 0.1 + 0.5 =
        // 0.6.
        float position = !mWaitingLoading ? (mLoadingDate != null ? Math.min(0.1f + (remainingTime / 1000.0f / 6.0f), 0.8f) : 1.0f) : 0.1f;
        // Past 4.2 s the bar keeps creeping by a tenth of the extra seconds, capped at 0.19. So 5
        // s gives 0.8 + 0.08 = 0.88, and the position tops out at 0.99, so it reaches 1.0 only
        // when loading finishes.
        if (remainingTime / 1000.0f > 4.2f) {
            position += Math.min((remainingTime / 1000.0f - 4.2f) / 10.0f, 0.19f);
        }

        for (PapyrusProgressView loadingProgressView : mLoadingProgressViews) {
            loadingProgressView.setPosition(position);
            // A bar is hidden exactly when the position reaches 1.0, which happens only after a
            // tracked load has finished.
            loadingProgressView.setHidden(!(position < 1.0f));
        }
    }

    protected void startLoadingTimer() {
        // Cancelling any previous timer keeps a single timer ticking per load.
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
        }
        // A Handler bound to the main looper runs each tick on the UI thread, where the progress
        // views can be changed.
        mLoadingTimer = TimerUtils.createScheduledTimer(20, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Ticks already queued when stopLoadingTimer ran see a null timer and do nothing.
                if (mLoadingTimer != null) {
                    handleLoadingTimer();
                }
            }
        });
    }

    protected void stopLoadingTimer() {
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
        }
        mLoadingTimer = null;
    }

    protected void handleLoadingTimer() {
        updateLoadingControls();
    }

    protected void didPrepareLoading() {
        // Marks the gap between asking for a load and the web view's first start callback, during
        // which progress shows 0.1.
        mWaitingLoading = true;
        startLoadingTimer();
    }

    protected void didStartLoading() {
        // Starts the clock used by updateLoadingControls to advance the progress position.
        mLoadingDate = new Date();
        mWaitingLoading = false;
    }

    protected void didFinishLoading() {
        // With the date cleared and waiting off, the next tick computes 1.0 and hides the bars.
        mLoadingDate = null;

        // The timer is stopped only after a 100 ms delay, so a further tick can draw the finished
        // state. The check for a null date skips the stop if a new load was timed in the meantime,
        // and the destroyed check skips it once the view is gone.
        BaseKit.performBlockAfterDelay(100, new Runnable() {
            @Override
            public void run() {
                if (!destroyed() && mLoadingDate == null) {
                    stopLoadingTimer();
                }
            }
        });
    }

    protected void setBackwardButtonsEnabled(boolean enabled) {
        for (PapyrusButton button : mBackwardButtons) {
            // Destroyed buttons are skipped but stay in the list until resetControls.
            if (!button.destroyed()) {
                button.setEnabled(enabled);
            }
        }
    }

    protected void setForwardButtonsEnabled(boolean enabled) {
        for (PapyrusButton button : mForwardButtons) {
            if (!button.destroyed()) {
                button.setEnabled(enabled);
            }
        }
    }

    protected void setReloadButtonsSelected(boolean selected) {
        for (PapyrusButton button : mReloadButtons) {
            if (!button.destroyed()) {
                button.setSelected(selected);
            }
        }
    }

    protected void setStopButtonsSelected(boolean selected) {
        for (PapyrusButton button : mStopButtons) {
            if (!button.destroyed()) {
                button.setSelected(selected);
            }
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // Backward and forward do nothing without history. Names not listed here go to the base
        // class.
        if (action.equals("backward")) {
            if (canGoBack()) {
                goBack();
            }
        } else if (action.equals("forward")) {
            if (canGoForward()) {
                goForward();
            }
        } else if (action.equals("reload")) {
            reload();
        } else if (action.equals("stop")) {
            stopLoading();
        }  else if (action.equals("home")) {
            goHome();
        } else {
            super.performAction(action, params);
        }
    }

    @Override
    public boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri requestURL) {
        // The scheme check is an exact, case-sensitive match. A URL with no scheme is not in the
        // list, so it is passed to the app delegate's openURL, and false is returned.
        ArrayList<String> allowedSchemes = BKArrayList.getArrayWithObjects(new String[]{"http", "https", "file", "about"});
        if (!allowedSchemes.contains(requestURL.getScheme())) {
            PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
            appDelegate.openURL(requestURL);
        } else {
            // Each event reads a matching set of properties: an action with its params, then a
            // script with its form. The action always fires before the script.
            String actionWhenRequest = valueForProperty("action-when-request", null);
            if (actionWhenRequest != null) {
                HashMap<String, Object> paramsWhenRequest = paramsForProperty("params-when-request");
                PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenRequest);
                getDelegate().objectViewDidFireAction(this, actionWhenRequest, params);
            }

            String scriptWhenRequest = valueForProperty("script-when-request", null);
            if (scriptWhenRequest != null) {
                String formWhenRequest = valueForProperty("form-when-request", null);
                getDelegate().objectViewDidRequestToPerformScript(this, scriptWhenRequest, formWhenRequest);
            }

            // The request URL is stored only after the action and script are sent, so anything
            // reading getValue during those calls still sees the previous URL.
            mRequestURL = requestURL;

            return true;
        }
        return false;
    }

    @Override
    public void webViewDidStartLoad(BKWebView webView) {
        String actionWhenStart = valueForProperty("action-when-start", null);
        if (actionWhenStart != null) {
            HashMap<String, Object> paramsWhenStart = paramsForProperty("params-when-start");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenStart);
            getDelegate().objectViewDidFireAction(this, actionWhenStart, params);
        }

        String scriptWhenStart = valueForProperty("script-when-start", null);
        if (scriptWhenStart != null) {
            String formWhenStart = valueForProperty("form-when-start", null);
            getDelegate().objectViewDidRequestToPerformScript(this, scriptWhenStart, formWhenStart);
        }

        // Only the first start after loadWebViewForURL stamps the clock. Starts from link taps,
        // back or forward leave progress untouched.
        if (mWaitingLoading) {
            didStartLoading();
        }
        updateControls();
    }

    @Override
    public void webViewDidFinishLoad(BKWebView webView) {
        String actionWhenLoaded = valueForProperty("action-when-loaded", null);
        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsWhenLoaded = paramsForProperty("params-when-loaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            getDelegate().objectViewDidFireAction(this, actionWhenLoaded, params);
        }

        String scriptWhenLoaded = valueForProperty("script-when-loaded", null);
        if (scriptWhenLoaded != null) {
            String formWhenLoaded = valueForProperty("form-when-loaded", null);
            getDelegate().objectViewDidRequestToPerformScript(this, scriptWhenLoaded, formWhenLoaded);
        }

        // Progress tracking ends only for a load whose start was stamped. Failures below end it
        // the same way.
        if (mLoadingDate != null) {
            didFinishLoading();
        }
        updateControls();
    }

    @Override
    public void webViewDidFailLoadWithError(BKWebView webView, int errorCode) {
        String actionWhenFailed = valueForProperty("action-when-failed", null);
        if (actionWhenFailed != null) {
            HashMap<String, Object> paramsWhenFailed = paramsForProperty("params-when-failed");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenFailed);
            getDelegate().objectViewDidFireAction(this, actionWhenFailed, params);
        }

        String scriptWhenFailed = valueForProperty("script-when-failed", null);
        if (scriptWhenFailed != null) {
            String formWhenFailed = valueForProperty("form-when-failed", null);
            getDelegate().objectViewDidRequestToPerformScript(this, scriptWhenFailed, formWhenFailed);
        }

        if (mLoadingDate != null) {
            didFinishLoading();
        }
        updateControls();
    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> dataDict) {
        // Only the "app" command is handled, and only when it carries an "action" key. The whole
        // dictionary, including that key, becomes the action's params.
        if (command.equals("app")) {
            String action = BKHashMap.getStringForKey(dataDict, "action");
            if (action != null) {
                PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
                getDelegate().objectViewDidFireAction(this, action, params);
            }
        }
    }

    /**
     * These scroll and zoom callbacks are ignored. No view is offered for zooming.
     */
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {

    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {

    }

    /**
     * The inner web view. It is created in initSubviews, fills this view's bounds, and resizes
     * with it.
     */
    protected BKWebView mWebView;
    /**
     * Home URL, taken from the filename or url property. goHome and activation load this URL.
     */
    private Uri mURL;
    /**
     * Last URL that passed the scheme check in webViewShouldStartLoadWithURL. setURL clears it.
     */
    protected Uri mRequestURL;
    private boolean mLoadsWhenAppear;
    private boolean mHandlesBackKey;
    /**
     * Non-null only between startLoadingTimer and stopLoadingTimer. Queued ticks check it.
     */
    protected Timer mLoadingTimer;
    protected ArrayList<PapyrusButton> mBackwardButtons;
    protected ArrayList<PapyrusButton> mForwardButtons;
    protected ArrayList<PapyrusButton> mReloadButtons;
    protected ArrayList<PapyrusButton> mStopButtons;
    protected ArrayList<PapyrusProgressView> mLoadingProgressViews;
    /**
     * Time the current tracked load started, or null when none is being timed.
     */
    protected Date mLoadingDate;
    /**
     * True from loadWebViewForURL until the first start callback that follows.
     */
    protected boolean mWaitingLoading;
}
