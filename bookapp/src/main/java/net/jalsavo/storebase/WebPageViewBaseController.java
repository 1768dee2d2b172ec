/*
 * Routes five web navigation actions to a StoreWebView and passes every other action to the
 * superclass. The five actions are backward, forward, reload, stop and home. Each branch reads the
 * "object" parameter and looks that identifier up in the topmost store view. If the match is a
 * StoreWebView, the branch calls the matching navigation method; otherwise it returns without
 * doing anything.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObjectView;

public class WebPageViewBaseController extends StoreViewBaseController
{
    // Protected Variables
    
    protected ArrayList<PapyrusButton> mBackwardButtons;
    protected ArrayList<PapyrusButton> mForwardButtons;
    protected ArrayList<PapyrusButton> mReloadButtons;
    protected ArrayList<PapyrusButton> mStopButtons;
    
    
    // Constructor
    
    public WebPageViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }
    
    
    // Memory Management Methods
    
    @Override
    protected void initAttributes() {
        super.initAttributes();
    }
    
    @Override
    public void release() {
        super.release();
    }

    
    // Action Delegates
    
    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // The target is looked up only within the topmost store view, so a web view that is not in
        // that view cannot be driven by these actions.
        StoreBaseView topmostView = getTopmostStoreView();
        PapyrusObjectView view;
        StoreWebView webView;
        
        if (action.equals("backward")) {
            view = null;
            String identifier = params.valueForProperty("object");
            if (identifier != null) view = topmostView.getObjectViewForIdentifier(identifier);
            // An instanceof test is false for null, so this one check also covers a missing
            // "object" parameter and an identifier that matches no view; the action is then
            // dropped without reaching super.
            if ((view instanceof StoreWebView) == false) return;
            
            webView = (StoreWebView)view;
            // Going back happens only when the view reports history to return to; otherwise the
            // action is a no-op.
            if (webView.canGoBack()) webView.goBack();
        }
        
        else if (action.equals("forward")) {
            view = null;
            String identifier = params.valueForProperty("object");
            if (identifier != null) view = topmostView.getObjectViewForIdentifier(identifier);
            if ((view instanceof StoreWebView) == false) return;
            
            webView = (StoreWebView)view;
            // As with backward, forward is attempted only when canGoForward() allows it.
            if (webView.canGoForward()) webView.goForward();
        }
        
        else if (action.equals("reload")) {
            view = null;
            String identifier = params.valueForProperty("object");
            if (identifier != null) view = topmostView.getObjectViewForIdentifier(identifier);
            if ((view instanceof StoreWebView) == false) return;
            
            webView = (StoreWebView)view;
            // Reload runs with no state check, unlike backward and forward.
            webView.reload();
        }
        
        else if (action.equals("stop")) {
            view = null;
            String identifier = params.valueForProperty("object");
            if (identifier != null) view = topmostView.getObjectViewForIdentifier(identifier);
            if ((view instanceof StoreWebView) == false) return;
            
            webView = (StoreWebView)view;
            webView.stopLoading();
        }
        
        else if (action.equals("home")) {
            view = null;
            String identifier = params.valueForProperty("object");
            if (identifier != null) view = topmostView.getObjectViewForIdentifier(identifier);
            if ((view instanceof StoreWebView) == false) return;
            
            webView = (StoreWebView)view;
            // Home has no precondition either; the view handles it.
            webView.goHome();
        }
        
        else {
            // Action names are matched with case-sensitive equals, so only the exact five strings
            // are handled here and anything else goes to the base controller.
            super.didFireAction(action, dispatcher, params);
        }
    }
}
