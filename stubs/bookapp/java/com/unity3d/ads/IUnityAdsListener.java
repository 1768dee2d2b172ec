// Stand-in for the Unity Ads SDK's IUnityAdsListener (com.unity3d.ads): the ad events an app hears.
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);
    void onUnityAdsStart(String placementId);
    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);
    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
