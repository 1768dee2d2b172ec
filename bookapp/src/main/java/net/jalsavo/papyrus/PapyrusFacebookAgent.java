/*
 * Holds the fields of a feed post, set one by one or all at once through the five-argument
 * publishToFeed, and collects them into a parameter Bundle when publishing. Publishing first
 * checks network reachability; if the network is down, it shows an alert on the main activity and
 * stops.
 */
package net.jalsavo.papyrus;

import android.app.AlertDialog;
import android.os.Bundle;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusFacebookAgent extends PapyrusServiceAgent
{
    /**
     * Listener set through setDelegate; null by default.
     */
    private Delegate mDelegate;
    private String mAppID;
    private String mName;
    private String mLink;
    private String mPicture;
    private String mCaption;
    private String mDescription;
    private String mHashtag;
    
    public PapyrusFacebookAgent()
    {
        mDelegate = null;
    }
    
    public void setAppID(String appID)
    {
        mAppID = appID;
    }
    
    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }
    
    public void setName(String name)
    {
        mName = name;
    }
    
    public void setLink(String link)
    {
        mLink = link;
    }
    
    public void setPicture(String picture)
    {
        mPicture = picture;
    }
    
    public void setCaption(String caption)
    {
    	mCaption = caption;
    }
    
    public void setHashtag(String hashtag)
    {
        mHashtag = hashtag;
    }
    
    public void setDescription(String description)
    {
    	mDescription = description;
    }
    
    public void shareText(String text)
    {
    }
    
    public void shareWithParams(HashMap<String, String> params)
    {
    }
    
    public void publishToFeed(String name, String link, String picture, String caption, String description)
    {
    	// Overwrites the stored fields, so a later no-argument publishToFeed reuses these values.
    	this.mName = name;
    	this.mLink = link;
    	this.mPicture = picture;
    	this.mCaption = caption;
    	this.mDescription = description;
    	this.publishToFeed();
    }
    
    public void publishToFeed()
    {
        // Builds and shows a dialog, so this path expects to run on the UI thread with the main
        // activity available.
        if (!BKNetwork.isNetworkReachable()) {
            new AlertDialog.Builder(BaseKit.getMainActivity())
                .setTitle(R.string.alert_notify)
                .setMessage(R.string.msg_network_001)
                .setPositiveButton(R.string.label_ok, null)
                .create()
                .show();
            return;
        }

        // Keys are the feed parameter names; a field that was never set is stored as a null value.
        Bundle params = new Bundle();
        params.putString("app_id", mAppID);
        params.putString("name", mName);
        params.putString("link", mLink);
        params.putString("picture", mPicture);
        params.putString("caption", mCaption);
        params.putString("description", mDescription);
    }
    
    public interface Delegate
    {
        /**
         * Reports the agent and whether the feed post succeeded.
         */
        public void facebookAgentDidPublishToFeed(PapyrusFacebookAgent agent, boolean success);
    }
}
