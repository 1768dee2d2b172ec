// Stand-in for the AdColony SDK's AdColonyInterstitial (com.adcolony.sdk): a loaded full-screen ad.
// The AdColony stand-in never loads one, so show() has nothing to show.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private AdColonyInterstitial() {
    }

    public boolean show() {
        return false;
    }
}
