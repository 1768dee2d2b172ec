/*
 * Runs the cloud-account screens of the store UI. Catalog actions such as login, authorize,
 * register, verify, reset-password, register-email, update-name, unregister-device and logout
 * become asynchronous MainCloud requests, and the cloud and store observer callbacks that report
 * the results are handled here. Each request freezes the UI with a message and sets its own
 * in-progress flag. A callback acts only when its flag is set: it unfreezes, alerts, runs or
 * cancels the scheduled follow-up action and script, and clears the flag. A login is a chain of
 * steps kept alive by mLoggingIn: session, device registration (or choosing a device to free),
 * user info, purchase restore, and finally the item list.
 */
package net.jalsavo.storebase;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

/**
 * Adds cloud-account handling on top of the store controller. It listens to MainCloud through
 * CloudObserver and overrides the purchase-restore callbacks, which are the last step of a login
 * that does not skip restoring.
 */
public class CloudViewBaseController extends StoreViewBaseController implements MainCloud.CloudObserver
{
    /**
     * The in-app authorization view currently on screen. It is set by presentAuthViewForRequest
     * and cleared by dismissAuthView. While it is non-null, the "page-back" action closes it
     * instead of reaching the superclass.
     */
    protected CloudAuthBaseView mAuthView;
    /**
     * The device list from the last device-list inquiry made during a login. It is null until that
     * reply arrives and is reset to null once a device is chosen for unregistering during login.
     * It feeds getDeviceForIdentifier and the indexed DEVICE.*[n] template variables.
     */
    protected ArrayList<CloudDevice> mDeviceList;

    /**
     * Each flag marks one outstanding request and is set right after that request is issued. The
     * matching success and failure callbacks check their flag first, so cloud events caused by
     * other screens or other requests are ignored. mLoggingIn works differently: it spans the
     * whole multi-step login rather than a single request.
     */
    protected boolean mRegisteringMember;
    protected boolean mLoggingIn;
    protected boolean mVerifyingUser;
    protected boolean mRequestingResetPassword;
    protected boolean mUnregisteringDevice;
    protected boolean mInquiringItemList;
    protected boolean mRegisteringEmail;
    protected boolean mUpdatingName;
    protected boolean mRequestingActivation;

    /**
     * Copied from the "skips-restoring" property of the login or authorize action. When true,
     * cloudDidInquireUserInfo finishes the login itself instead of waiting for the purchase
     * restore.
     */
    protected boolean mSkipsRestoring;

    public CloudViewBaseController(MainViewBaseController mainController)
    {
        super(mainController);
    }

    @Override
    protected String getXmlName()
    {
        // Picks the layout by form factor: the tablet layout on tablets, the phone layout
        // otherwise.
        return BaseKit.isTablet() ? "cloudview_controller_tablet" : "cloudview_controller_phone";
    }

    @Override
    public void viewWillAppear()
    {
        super.viewWillAppear();
        // Registration here is paired with removal in viewDidDisappear. While the view is hidden,
        // cloud results are not delivered to this controller, and in-progress flags stay as they
        // were.
        getMainCloud().addObserver(this);
    }

    @Override
    public void viewDidDisappear()
    {
        super.viewDidDisappear();
        getMainCloud().removeObserver(this);
    }

    @Override
    protected StoreCatalog getDefaultCatalog()
    {
        // Cloud screens are served from the "MainApp" catalog, under the "cloud" subcatalog
        // returned below.
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog()
    {
        return "cloud";
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Cloud Management

    protected void loginViaChannel(String channel, HashMap<String, Object> credentials)
    {
        // The UI stays frozen until a login callback unfreezes it. That may come several requests
        // later, because a login chains device and user-info steps.
        String message = BKResources.getLocalizedString(R.string.info_logging_in, "로그인 중...");
        freezeWithMessage(message);

        getMainCloud().loginViaChannel(channel, credentials);
        // Setting mLoggingIn opens the login chain that cloudDidLoginViaChannel and the later
        // device, user-info and restore callbacks continue.
        mLoggingIn = true;
    }

    /**
     * Starts an external authorization. First a handler is registered with the app delegate; it
     * receives the returning URL, turns it into credentials through a catalog script, and logs in.
     * Then the request is shown either in a browser or in the in-app auth view. mLoggingIn is set
     * only when the URL comes back, not here.
     */
    protected void authorizeViaChannel(String channel, final AuthRequest request)
    {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        appDelegate.registerAuthRequest(request, new RunBlock() {
            @Override
            public void run(Object urlParams) {
                // The app delegate hands the handler the URL that came back from the authorization
                // as a Uri.
                Uri url = (Uri)urlParams;
                String message = BKResources.getLocalizedString(R.string.info_logging_in, "로그인 중...");
                freezeWithMessage(message);

                // The script's result dictionary becomes the credentials for a normal channel
                // login. Its success or failure then goes through the same login callbacks as a
                // form login.
                performAuthRequest(request, url, new RunBlock() {
                    @Override
                    public void run(Object credentialsParam) {
                        HashMap<String, Object> credentials = (HashMap<String, Object>)credentialsParam;
                        getMainCloud().loginViaChannel(channel, credentials);
                    }
                });

                // Only the in-app flow has an auth view to close. In the browser flow the user
                // returns from outside the app.
                if (!request.usesBrowser()) {
                    dismissAuthView();
                }
                // The flag is set before the script produces credentials. This ensures the login
                // callbacks triggered from inside performAuthRequest are accepted.
                mLoggingIn = true;
            }
        });

        if (request.usesBrowser()) {
            openURLForRequest(request);
        } else {
            presentAuthViewForRequest(request);
        }
    }

    /**
     * Registers a new member. The result arrives in cloudDidRegisterViaChannel or
     * cloudDidFailToRegisterViaChannelWithError.
     */
    protected void registerViaChannel(String channel, HashMap<String, Object> credentials)
    {
        String message = BKResources.getLocalizedString(R.string.info_registering, "등록 중...");
        freezeWithMessage(message);

        getMainCloud().registerViaChannel(channel, credentials);
        mRegisteringMember = true;
    }

    /**
     * Sends the verify form's credentials. On success the scheduled follow-up action and script
     * run; on failure they are cancelled.
     */
    protected void verifyUserForChannel(String channel, HashMap<String, Object> credentials)
    {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);

        getMainCloud().verifyUserForChannel(channel, credentials);
        mVerifyingUser = true;
    }

    /**
     * Requests a password-reset mail. A failure with error 404 offers registration through prompt
     * 2002, which is handled in didClickButtonAtIndex.
     */
    protected void resetPasswordForEmail(String email)
    {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);

        getMainCloud().resetPasswordForEmail(email);
        mRequestingResetPassword = true;
    }

    /**
     * Edits copy() of the current user info and saves it. updateName uses the same saveUserInfo
     * call, so cloudDidSaveUserInfo tells the two apart only by whether mRegisteringEmail or
     * mUpdatingName is set.
     */
    protected void registerEmail(String email)
    {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);

        UserInfo userInfo = getMainCloud().getUserInfo().copy();
        userInfo.setEmail(email);
        getMainCloud().saveUserInfo(userInfo);
        mRegisteringEmail = true;
    }

    protected void updateName(String name)
    {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);

        // The name change follows the same path as registerEmail. Only one of the two flags should
        // be set at a time, because mRegisteringEmail is checked first in the save callbacks.
        UserInfo userInfo = getMainCloud().getUserInfo().copy();
        userInfo.setName(name);
        getMainCloud().saveUserInfo(userInfo);
        mUpdatingName = true;
    }

    /**
     * Also called at the end of a login, from the restore callbacks. The scheduled follow-ups from
     * the login action then run in cloudDidInquireItemList.
     */
    protected void inquireItemList()
    {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);

        getMainCloud().inquireItemList();
        mInquiringItemList = true;
    }

    /**
     * Logging out here means unregistering the current device. When mUnregisteringDevice is set,
     * cloudDidUnregisterDevice then ends the session, alerts and reloads the catalog.
     */
    protected void logout()
    {
        String message = BKResources.getLocalizedString(R.string.info_unregistering, "등록 해제 중...");
        freezeWithMessage(message);

        getMainCloud().unregisterDevice(getMainCloud().getCurrentDevice());
        mUnregisteringDevice = true;
    }

    /**
     * Builds the in-app auth view and slides it up from below the root view over 300 ms. For
     * example, with root bounds 320 by 480 the frame goes from Rect(0, 480, 320, 480) to Rect(0,
     * 0, 320, 480). A null request shows the view without loading anything into it.
     */
    protected void presentAuthViewForRequest(AuthRequest request)
    {
        final CloudAuthBaseView authView = CloudAuthBaseView.loadFromXml();
        authView.setFrame(new Rect(0, BKView.getBounds(getRootView()).height, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
        authView.setDelegate(this);

        if (request != null) {
            authView.loadRequestWithHandler(request);
        }

        getRootView().addView(authView);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                authView.setFrame(new Rect(0, 0, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
            }
        });

        // Stored so that dismissAuthView and the "page-back" action can find the view.
        mAuthView = authView;
    }

    /**
     * Slides the stored auth view back below the root bounds and removes it only when the
     * animation completes. mAuthView is cleared at once, so a later "page-back" goes to the
     * superclass. The bounds are read before the animation starts.
     */
    protected void dismissAuthView()
    {
        final CloudAuthBaseView authView = mAuthView;
        final float y = BKView.getBounds(getRootView()).height;
        final float w = BKView.getBounds(getRootView()).width;
        final float h = BKView.getBounds(getRootView()).height;
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                authView.setFrame(new Rect(0, y, w, h));
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                authView.removeFromSuperview();
            }
        });
        mAuthView = null;
    }

    protected void openURLForRequest(AuthRequest request)
    {
        // When the request has no URL, nothing is opened and the UI is left as it is.
        Uri url = request.getUrlRequest().getURL();
        if (url != null) {
            BaseKit.openURL(url);
        }
    }

    /**
     * Runs the authorization script in two queued hops. The first, on mOperationQueue, fetches the
     * script context of the topmost store view. The second, on that context's own queue, looks up
     * the function named by request.getScript(). If either the context or the function is missing,
     * the handler is never called.
     */
    protected void performAuthRequest(final AuthRequest request, final Uri url, final RunBlock handler)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final BKScriptContext context = getTopmostStoreView().getScriptContext();
                if (context != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            // The script name is looked up as a global key on the context, so the
                            // catalog must define a function with exactly that name.
                            JSValue function = context.getObjectForKeyedSubscript(request.getScript());
                            if (function != null) {
                                ArrayList<Object> arguments = new ArrayList<Object>();

                                JSFunction callback = new JSFunction(context, "function") {
                                    public void function(JSValue jsValue) {
                                        handler.run(JSValueUtils.toDictionary(jsValue));
                                    }
                                };
                                // The script receives four arguments: the request params, the full
                                // returned URL as a string, that URL's query parsed by
                                // URLUtils.parseParams, and a callback. The script passes its
                                // result object to the callback, which converts it to a dictionary
                                // for the handler.
                                arguments.add(request.getParams());
                                arguments.add(url.toString());
                                arguments.add(URLUtils.parseParams(url.getQuery()));
                                arguments.add(callback);
                                context.callWithArguments(function, arguments);
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Runs the catalog's "action-when-register" with its "params-when-register". This is reached
     * when the user taps button 1 of prompt 2002 after a login or reset failure. It goes through
     * didFireAction with a null dispatcher, so only actions that do not need a source view fit
     * here.
     */
    protected void performActionWhenRegister()
    {
        String action = null;
        PapyrusTopSection topSection = mCatalogView.getTopSection();
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-register");
        }
        if (action != null) {
            HashMap<String, Object> paramsWhenRegister = topSection.paramsForProperty("params-when-register");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenRegister);
            didFireAction(action, null, params);
        }
    }

    /**
     * Runs the catalog's "script-when-register" on the topmost store view. If "form-when-register"
     * is given, that form must validate, and its data is passed to the script; a form that fails
     * validation stops the script. The call is queued on mOperationQueue rather than run inline.
     */
    protected void performScriptWhenRegister()
    {
        String scriptWhenRegister = null;
        PapyrusTopSection topSection = mCatalogView.getTopSection();
        if (topSection != null) {
            scriptWhenRegister = topSection.valueForProperty("script-when-register");
        }
        if (scriptWhenRegister != null) {
            final StoreBaseView topmostView = getTopmostStoreView();
            String formWhenRegister = null;
            if (topSection != null) {
                formWhenRegister = topSection.valueForProperty("form-when-register");
            }
            if (formWhenRegister == null || topmostView.validateFormDataForIdentifier(formWhenRegister)) {
                HashMap<String, Object> dataWhenRegister = null;
                if (formWhenRegister != null) {
                    dataWhenRegister = topmostView.getFormDataForIdentifier(formWhenRegister);
                }
                // Final copies are needed so the anonymous Runnable can capture the values.
                final String script = scriptWhenRegister;
                final HashMap<String, Object> formDataCopy = dataWhenRegister;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        topmostView.performScript(script, formDataCopy);
                    }
                };
                mOperationQueue.addOperation(operation);
            }
        }
    }

    /**
     * Counterpart of performActionWhenRegister for the "-when-exceeded" properties. It runs when
     * the device list arrives during a login whose device registration was refused.
     */
    protected void performActionWhenExceeded()
    {
        String action = null;
        PapyrusTopSection topSection = mCatalogView.getTopSection();
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-exceeded");
        }
        if (action != null) {
            HashMap<String, Object> paramsWhenExceeded = topSection.paramsForProperty("params-when-exceeded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenExceeded);
            didFireAction(action, null, params);
        }
    }

    /**
     * Same flow as performScriptWhenRegister, but it reads "script-when-exceeded" and
     * "form-when-exceeded". This lets the catalog present the device list for the user to free a
     * slot.
     */
    protected void performScriptWhenExceeded()
    {
        String scriptWhenExceeded = null;
        PapyrusTopSection topSection = mCatalogView.getTopSection();
        if (topSection != null) {
            scriptWhenExceeded = topSection.valueForProperty("script-when-exceeded");
        }
        if (scriptWhenExceeded != null) {
            final StoreBaseView topmostView = getTopmostStoreView();
            String formWhenRegister = null;
            if (topSection != null) {
                formWhenRegister = topSection.valueForProperty("form-when-exceeded");
            }
            if (formWhenRegister == null || topmostView.validateFormDataForIdentifier(formWhenRegister)) {
                HashMap<String, Object> dataWhenRegister = null;
                if (formWhenRegister != null) {
                    dataWhenRegister = topmostView.getFormDataForIdentifier(formWhenRegister);
                }
                final String script = scriptWhenExceeded;
                final HashMap<String, Object> formDataCopy = dataWhenRegister;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        topmostView.performScript(script, formDataCopy);
                    }
                };
                mOperationQueue.addOperation(operation);
            }
        }
    }

    /**
     * Builds an AuthRequest from the action's authorize-* properties. It returns null when
     * "authorize-url" is absent. Method, content type and script are set only when given, so
     * AuthRequest's own defaults otherwise stay. "uses-browser" defaults to false, which selects
     * the in-app view.
     */
    protected AuthRequest createAuthRequestForParams(PapyrusActionParams params)
    {
        AuthRequest request = null;

        Uri url = params.URLForProperty("authorize-url");
        if (url != null) {
            HashMap<String, Object> authParams = params.paramsForProperty("authorize-params");
            request = new AuthRequest(url, authParams);
            if (params.valueForProperty("authorize-http-method") != null) {
                request.setHttpMethod(params.valueForProperty("authorize-http-method"));
            }
            if (params.valueForProperty("authorize-content-type") != null) {
                request.setContentType(params.valueForProperty("authorize-content-type"));
            }
            if (params.valueForProperty("authorize-script") != null) {
                request.setScript(params.valueForProperty("authorize-script"));
            }
            request.setUsesBrowser(params.boolValueForProperty("uses-browser", false));
        }
        return request;
    }

    /**
     * Linear search of mDeviceList by identifier. It returns null when no list has been fetched or
     * nothing matches, so only devices from the last list fetched during login can be unregistered
     * by identifier.
     */
    protected CloudDevice getDeviceForIdentifier(String identifier)
    {
        if (mDeviceList == null) {
            return null;
        }
        for (CloudDevice device : mDeviceList) {
            if (device.getIdentifier().equals(identifier)) {
                return device;
            }
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // BKTemplateEngineDelegate

    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView)
    {
        // Adds cloud values to the superclass template variables. Each listed device gets keys
        // indexed from 1; with two devices that gives DEVICE.ID[1], DEVICE.NAME[1],
        // DEVICE.TYPE[1], DEVICE.OS_VERSION[1], then the same keys with [2].
        HashMap<String, String> variables = super.getTemplateVariablesForStoreView(storeView);

        if (mDeviceList != null) {
            int index = 1;
            for (CloudDevice device : mDeviceList) {
                String key = String.format("DEVICE.ID[%d]", index);
                variables.put(key, device.getIdentifier());
                key = String.format("DEVICE.NAME[%d]", index);
                variables.put(key, device.getName());
                key = String.format("DEVICE.TYPE[%d]", index);
                variables.put(key, device.getType());
                key = String.format("DEVICE.OS_VERSION[%d]", index);
                variables.put(key, device.getOSVersion());
                ++index;
            }
        }

        // Logged-in values: one USER.ID[channel] per linked channel (for example
        // USER.ID[jalsavo]), plus unindexed keys for the current device. The two date keys are
        // added only when the dates exist.
        if (getMainCloud().isLoggedIn()) {
            HashMap<String, Object> linkedIDs = getMainCloud().getSession().getLinkedIDs();
            if (linkedIDs != null) {
                for (String channel : linkedIDs.keySet()) {
                    String userID = BKHashMap.getStringForKey(linkedIDs, channel);
                    String key = String.format("USER.ID[%s]", channel);
                    variables.put(key, userID);
                }
            }
            CloudDevice currentDevice = getMainCloud().getCurrentDevice();
            Date lastLoginDate = currentDevice.getLastLoginDate();
            Date lastSyncDate = currentDevice.getLastSyncDate();
            variables.put("DEVICE.ID", currentDevice.getIdentifier());
            variables.put("DEVICE.NAME", currentDevice.getName());
            if (lastLoginDate != null) {
                variables.put("DEVICE.LAST_LOGIN_DATE", getStringFromDate(lastLoginDate));
            }
            if (lastSyncDate != null) {
                variables.put("DEVICE.LAST_SYNC_DATE", getStringFromDate(lastSyncDate));
            }
        }
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView)
    {
        // Status values for the store view environment, set only while logged in. USER_ACTIVATED
        // is "yes" or "no", and EMAIL_STATUS is left out when the session has none.
        HashMap<String, String> environment = super.getEnvironmentForStoreView(storeView);
        CloudSession session = getMainCloud().getSession();
        if (getMainCloud().isLoggedIn()) {
            environment.put("USER_ACTIVATED", session.isActivated() ? "yes" : "no");
            environment.put("DEVICE_STATUS", session.getDeviceStatus());
            if (session.getEmailStatus() != null) {
                environment.put("EMAIL_STATUS", session.getEmailStatus());
            }
        }
        return environment;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // StoreViewDelegate

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params)
    {
        // Handles the cloud actions. Most of them share one pattern: the "form" property must be
        // present, and that form must validate in the store view that contains the dispatching
        // view. Otherwise the action does nothing. "channel" defaults to "jalsavo". The scheduled
        // follow-up action and script run on success and are cancelled on failure by the
        // callbacks.
        if (action.equals("login")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    String channel = params.valueForProperty("channel", "jalsavo");
                    HashMap<String, Object> credentials = storeView.getFormDataForIdentifier(formIdentifier);
                    loginViaChannel(channel, credentials);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    // Read only after the login request is issued. It is consulted later, when the
                    // user info arrives.
                    mSkipsRestoring = params.boolValueForProperty("skips-restoring", false);
                }
            }
        }
        else if (action.equals("authorize")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                // The form is only validated here. The credentials come from the authorization
                // script in performAuthRequest, not from the form data.
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    String channel = params.valueForProperty("channel", "jalsavo");
                    AuthRequest authRequest = createAuthRequestForParams(params);
                    authorizeViaChannel(channel, authRequest);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    mSkipsRestoring = params.boolValueForProperty("skips-restoring", false);
                }
            }
        }
        else if (action.equals("register")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    String channel = params.valueForProperty("channel", "jalsavo");
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    // Only email, password and name are sent. The password is replaced by
                    // BKString.md5String of its value before it leaves the controller.
                    HashMap<String, Object> credentials = new HashMap<>();
                    credentials.put("email", BKHashMap.getStringForKey(formData, "email"));
                    credentials.put("password", BKString.md5String(BKHashMap.getStringForKey(formData, "password")));
                    credentials.put("name", BKHashMap.getStringForKey(formData, "name"));
                    registerViaChannel(channel, credentials);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("verify")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    String channel = params.valueForProperty("channel", "jalsavo");
                    HashMap<String, Object> credentials = storeView.getFormDataForIdentifier(formIdentifier);
                    verifyUserForChannel(channel, credentials);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("reset-password")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    String email = BKHashMap.getStringForKey(formData, "email");
                    resetPasswordForEmail(email);
                    scheduleScriptWhenDoneWithParams(params);
                    scheduleActionWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("register-email")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    String email = BKHashMap.getStringForKey(formData, "email");
                    registerEmail(email);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("update-name")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    String name = BKHashMap.getStringForKey(formData, "name");
                    updateName(name);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("unregister-device")) {
            // The device identifier must match an entry in mDeviceList. During a login this
            // continues the exceeded-device flow: the UI is refrozen, mDeviceList is cleared, and
            // cloudDidUnregisterDevice then registers the current device again. Outside a login,
            // the follow-ups are scheduled but mUnregisteringDevice is not set, so neither
            // unregister callback branch reacts.
            CloudDevice device = null;
            String deviceIdentifier = params.valueForProperty("device");
            if (deviceIdentifier != null) {
                device = getDeviceForIdentifier(deviceIdentifier);
            }
            if (device != null) {
                if (mLoggingIn) {
                    String message = BKResources.getLocalizedString(R.string.info_logging_in, "로그인 중...");
                    freezeWithMessage(message);
                    getMainCloud().unregisterDevice(device);
                    mDeviceList = null;
                } else {
                    getMainCloud().unregisterDevice(device);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("logout")) {
            // During a login (for example from the exceeded-device screen) the session ends at
            // once, and cloudDidLogoutForSession cancels the chain. Otherwise prompt 2003 asks for
            // confirmation; button 1 calls logout(), and any other button cancels the follow-ups
            // scheduled here.
            if (mLoggingIn) {
                getMainCloud().logout();
            } else {
                String message = params.valueForProperty("prompt-message");
                if (message == null) {
                    message = BKResources.getLocalizedString(R.string.msg_cloud_030, "로그아웃하시겠습니까?");
                }
                promptMessageWithNumber(2003, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                        message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
        else if (action.equals("page-back") && mAuthView != null) {
            dismissAuthView();
        }
        else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // MainCloud.CloudObserver

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> info)
    {
        // A successful registration shows a message and closes the presented views. No follow-up
        // action or script is run here.
        if (mRegisteringMember) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_010, "인증 메일이 발송되었습니다.");
            alertMessage(message);
            dismissPresentedViews();
            unfreeze();
            mRegisteringMember = false;
        }
    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int error)
    {
        if (mRegisteringMember) {
            // For error 409 a dedicated message is shown instead of the generic one with the error
            // code.
            if (error == 409) {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_008, "이미 가입되어 있는 계정이 있습니다.");
                alertMessage(message);
                unfreeze();
            }
            else {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
                unfreeze();
                mRegisteringMember = false;
            }
        }
    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session)
    {
        // Three outcomes. An inactive account gets prompt 2001, whose button 0 requests an
        // activation mail, and the login ends. A device status other than "normal" moves on to
        // device registration. A normal device goes straight to fetching user info, profile image
        // and device details.
        if (mLoggingIn) {
            if (!session.isActivated()) {
                promptMessageWithNumber(2001, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                        BKResources.getLocalizedString(R.string.msg_cloud_009, "아직 인증되지 않은 계정입니다."),
                        BKResources.getLocalizedString(R.string.label_resend_activation_mail, "인증메일 재전송"),
                        BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mLoggingIn = false;
            }
            else if (!session.getDeviceStatus().equals("normal")) {
                // The device is not registered normally yet, so register it first.
                getMainCloud().registerDevice(getMainCloud().getCurrentDevice());
            }
            else {
                // These three requests match those in cloudDidRegisterDevice. The chain resumes in
                // cloudDidInquireUserInfo.
                getMainCloud().inquireUserInfo();
                getMainCloud().inquireProfileImage();
                getMainCloud().inquireDevice(getMainCloud().getCurrentDevice());
            }
        }
    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int error)
    {
        if (mLoggingIn) {
            // Error 404 on the "jalsavo" channel offers registration through prompt 2002. On other
            // channels, error 404 and error 403 show the wrong-credentials message. Any other
            // error shows the generic message with its code. Every branch unfreezes, cancels the
            // follow-ups and ends the login.
            if (error == 404) {
                if (channel.equals("jalsavo")) {
                    promptMessageWithNumber(2002, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                            BKResources.getLocalizedString(R.string.msg_cloud_013, "해당 메일로 회원가입을 하시겠습니까?"),
                            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                            BKResources.getLocalizedString(R.string.label_register, "회원가입"), null);
                    unfreeze();
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                    mLoggingIn = false;
                }
                else {
                    String message = BKResources.getLocalizedString(R.string.msg_cloud_011, "아이디 또는 비밀번호를 잘못 입력했습니다.");
                    alertMessage(message);
                    unfreeze();
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                    mLoggingIn = false;
                }
            }
            else if (error == 403) {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_011, "아이디 또는 비밀번호를 잘못 입력했습니다.");
                alertMessage(message);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mLoggingIn = false;
            }
            else {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mLoggingIn = false;
            }
        }
    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> info)
    {
        // Passes a null result to the follow-ups; the verify response info is not forwarded to
        // them.
        if (mVerifyingUser) {
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mVerifyingUser = false;
        }
    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int error)
    {
        if (mVerifyingUser) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_035, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mVerifyingUser = false;
        }
    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud)
    {
        // mRequestingActivation is set only by button 0 of prompt 2001. This request has no
        // scheduled follow-ups to run or cancel.
        if (mRequestingActivation) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_010, "인증 메일이 발송되었습니다.");
            alertMessage(message);
            unfreeze();
            mRequestingActivation = false;
        }
    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error)
    {
        if (mRequestingActivation) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            mRequestingActivation = false;
        }
    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email)
    {
        // The success path alerts and also runs the follow-ups scheduled by the reset-password
        // action.
        if (mRequestingResetPassword) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_012, "비밀번호 변경 안내 메일을 보내드립니다.");
            alertMessage(message);
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mRequestingResetPassword = false;
        }
    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error)
    {
        if (mRequestingResetPassword) {
            // Error 404 reuses prompt 2002, so button 1 runs the catalog's register action or
            // script. Every failure then unfreezes and cancels the follow-ups.
            if (error == 404) {
                promptMessageWithNumber(2002, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                        BKResources.getLocalizedString(R.string.msg_cloud_013, "해당 메일로 회원가입을 하시겠습니까?"),
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_register, "회원가입"), null);
            } else {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
            }
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mRequestingResetPassword = false;
        }
    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session)
    {
        // Both branches close presented views and reload the catalog, including for logouts
        // started elsewhere while this controller observes. Only a logout during a login also
        // cancels the follow-ups and ends the chain.
        if (mLoggingIn) {
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mLoggingIn = false;
        } else {
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
        }
    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList)
    {
        // Reached during a login after device registration fails with error 403. The list is
        // stored for unregister-device and the DEVICE.*[n] variables, and the exceeded action and
        // script let the user pick a device. mLoggingIn stays set so the chain can continue.
        if (mLoggingIn) {
            mDeviceList = deviceList;
            unfreeze();
            performActionWhenExceeded();
            performScriptWhenExceeded();
        }
    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error)
    {
        // Failing to get the list aborts the login: alert, cancel the follow-ups, and end the
        // half-open session.
        if (mLoggingIn) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            getMainCloud().logout();
            mLoggingIn = false;
        }
    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device)
    {
        // The device is now registered, so the login continues exactly as for a device already in
        // normal status.
        if (mLoggingIn) {
            getMainCloud().inquireUserInfo();
            getMainCloud().inquireProfileImage();
            getMainCloud().inquireDevice(device);
        }
    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int error)
    {
        if (mLoggingIn) {
            // Error 403 does not abort the login; it switches to fetching the device list so a
            // slot can be freed. Other errors abort the login and log out.
            if (error == 403) {
                getMainCloud().inquireDeviceList();
            } else {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                getMainCloud().logout();
                mLoggingIn = false;
            }
        }
    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device)
    {
        // During a login, an unregister means a slot was freed from the exceeded-device screen.
        // Outside a login, only an unregister started by logout() (which sets
        // mUnregisteringDevice) is treated as this device signing out.
        if (mLoggingIn) {
            // A device slot was freed during login, so register the current device again.
            getMainCloud().registerDevice(getMainCloud().getCurrentDevice());
        }
        else if (mUnregisteringDevice) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_015, "이 기기가 등록 해제되었습니다.");
            alertMessage(message);
            getMainCloud().logout();
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
            unfreeze();
            mUnregisteringDevice = false;
        }
    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int error)
    {
        // A failure during a login aborts it and logs out. A failure of logout() only alerts,
        // leaving the session as it was.
        if (mLoggingIn) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            getMainCloud().logout();
            mLoggingIn = false;
        }
        else if (mUnregisteringDevice) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            mUnregisteringDevice = false;
        }
    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, int version)
    {
        // This is where a finished login, or a direct item-list request, closes views, reloads the
        // catalog and runs the scheduled follow-ups.
        if (mInquiringItemList) {
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mInquiringItemList = false;
        }
    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error)
    {
        if (mInquiringItemList) {
            // Error 304 is not alerted, but it still counts as a failure, so the follow-ups are
            // cancelled.
            if (error != 304) {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
            }
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mInquiringItemList = false;
        }
    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo)
    {
        // Without skips-restoring, purchases are restored and the login finishes in the store
        // restore callbacks. With it, the login finishes here. The item-list request here is
        // issued without mInquiringItemList, so cloudDidInquireItemList ignores its reply.
        if (mLoggingIn) {
            if (!mSkipsRestoring) {
                getMainStore().restorePurchases();
                getMainStore().inquireMemberships();
                getMainStore().inquirePoints();
            }
            else {
                getMainCloud().inquireItemList();
                getMainStore().inquireMemberships();
                getMainStore().inquirePoints();

                dismissPresentedViews();
                getMainViewController().reloadCatalogView();
                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
                mLoggingIn = false;
            }
        }
    }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int error)
    {
        if (mLoggingIn) {
            // Failing to get user info aborts the login and ends the session.
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            getMainCloud().logout();
            mLoggingIn = false;
        }
    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo)
    {
        // mRegisteringEmail is checked before mUpdatingName, so if both were set, only the email
        // branch would run.
        if (mRegisteringEmail) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_032, "인증 메일이 발송되었습니다.");
            alertMessage(message);
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mRegisteringEmail = false;
        }
        else if (mUpdatingName) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_033, "사용자 이름이 변경되었습니다.");
            alertMessage(message);
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mUpdatingName = false;
        }
    }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int error)
    {
        // The failure branches mirror the success ones: alert with the error code, unfreeze,
        // cancel the follow-ups and clear the flag.
        if (mRegisteringEmail) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mRegisteringEmail = false;
        }
        else if (mUpdatingName) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mUpdatingName = false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // MainStore.StoreObserver

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices)
    {
        // Success and failure of the restore are handled the same way. The login flag is cleared,
        // the UI is unfrozen, and inquireItemList refreezes it under its own flag. The login
        // action's follow-ups then run in cloudDidInquireItemList.
        if (mLoggingIn) {
            unfreeze();
            inquireItemList();
            mLoggingIn = false;
        }
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error)
    {
        if (mLoggingIn) {
            unfreeze();
            inquireItemList();
            mLoggingIn = false;
        }
    }

    ///////////////////////////////////////////////////////

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int tag)
    {
        // The tags match the prompts raised above. For 2001 (inactive account), button 0 requests
        // an activation mail. For 2002 (unknown email), button 1 runs the register action and
        // script. For 2003 (logout confirmation), button 1 logs out, and any other button cancels
        // the follow-ups scheduled by the logout action.
        if (tag == 2001) {
            if (buttonIndex == 0) {
                getMainCloud().requestToActivate();
                mRequestingActivation = true;
            }
        }
        else if (tag == 2002) {
            if (buttonIndex == 1) {
                performActionWhenRegister();
                performScriptWhenRegister();
            }
        }
        else if (tag == 2003) {
            if (buttonIndex == 1) {
                logout();
            } else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
        }
        else {
            super.didClickButtonAtIndex(buttonIndex, tag);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void release()
    {
        // No cloud-specific cleanup is done here. The observer is removed in viewDidDisappear.
        super.release();
    }
}
