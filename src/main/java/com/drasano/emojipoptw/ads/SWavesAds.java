/*
 * Wraps three ad SDKs behind one object: AdMob and Facebook Audience Network interstitials, a
 * Facebook banner, and Unity Ads videos. init must run before any show or query method, because it
 * creates the AdMob and Facebook interstitials, starts Unity and builds the Handler. Unity finish
 * events reach the EventListener through that Handler. AdMob and Facebook interstitial events go
 * to the AdLoadListener passed to show. The shouldShow flags record that a requested load should
 * be displayed as soon as it arrives. Video requests rotate through vendor name lists using
 * indexes that start at -1.
 */
package com.drasano.emojipoptw.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Arrays;
import java.util.List;

public class SWavesAds
{
	private static final String TAG = "SWavesAds";
	private static boolean debug = false;
	private static final int MESSAGE_OPEN = 1;
	private static final int MESSAGE_CLOSE = 2;
	private static final int MESSAGE_REWARD = 3;
	private Handler msgHandler;
	private static SWavesAds instance = null;
	private Context context;
	private Activity activity;
	private InterstitialAd fbAd;
	private AdView fbBannerAdView;
	private com.google.android.gms.ads.InterstitialAd googleAd;
	private List<String> displayVenders;
	private int currentDisplayVenderIdx = -1;
	private static List<String> incentiveVideoDisplayVenders;
	/**
	 * Starts at -1 so the first increment in showIncentiveVideo or hasCachedVideoAds lands on
	 * index 0, which is "Unity".
	 */
	private int currentIncentiveVideoDisplayVenderIdx = -1;
	private static List<String> videoDisplayVenders;
	private int currentVideoDisplayVenderIdx = -1;
	private EventListener listener;
	/**
	 * Set true by showIncentiveVideo and false by showVideo, then read in onUnityAdsFinish, so
	 * only a completed incentive play sends MESSAGE_REWARD.
	 */
	private boolean unityAdsShouldReward = false;
	private boolean shouldShowGoogleAds = false;
	private boolean shouldShowFbAds = false;
	private AdLoadListener adLoadListener = null;

	public interface EventListener
	{
		void onOpen();
		void onClose();
		void onReward();
	}

	public interface AdLoadListener
	{
		void onAdLoaded();
		void onAdFailedToLoad();
		void onAdClosed();
	}

	public SWavesAds()
	{
		// The static video lists are reassigned on every construction. The video methods act only
		// on the "Unity" entry; a "Vungle" turn does nothing.
		displayVenders = Arrays.asList("AdMob","Chartboost","AppLovin","FB");
		incentiveVideoDisplayVenders = Arrays.asList("Unity","Vungle");
		videoDisplayVenders = Arrays.asList("Unity","Vungle");
	}

	public void init(Activity _activity)
	{
		context = _activity;
		activity = _activity;

		MobileAds.initialize(context, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				Log.d(TAG,"Admob initializationStatus : " + initializationStatus.toString() + ", prepare AdMob now");
			}
		});


		prepareAdMob();
		prepareFbAd();
		prepareUnity();


		// The Handler is built without a Looper argument, so it binds to the thread that called
		// init. handleMessage dispatches on arg1 and reads listener at delivery time, not when the
		// message was sent.
		msgHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				if (listener == null)
				{
					return;
				}
				switch (msg.arg1)
				{
					case MESSAGE_OPEN:
					{
						listener.onOpen();
						break;
					}
					case MESSAGE_CLOSE:
					{
						listener.onClose();
						break;
					}
					case MESSAGE_REWARD:
					{
						listener.onReward();
						break;
					}
				}
			}
		};
	}

	private void prepareUnity()
	{
		IUnityAdsListener unityListener = new IUnityAdsListener()
		{
			@Override
			public void onUnityAdsReady(String placementId)
			{
				Log.i("Unity ads", "onUnityAdsReady");
			}

			@Override
			public void onUnityAdsStart(String placementId)
			{
				Log.i("Unity ads", "onUnityAdsStart" );
			}

			@Override
			public void onUnityAdsFinish(String placementId, UnityAds.FinishState result)
			{
				Log.i("Unity ads", "Unity adsonVideoComplete  onVideoCompleted");
				// An incentive video watched to the end earns the reward.
				if (unityAdsShouldReward && result == UnityAds.FinishState.COMPLETED)
				{
					// Posting through msgHandler moves onReward off the Unity callback and onto
					// the init thread's looper.
					Message msg = msgHandler.obtainMessage();
					msg.arg1 = MESSAGE_REWARD;
					msgHandler.sendMessage(msg);
				}
			}

			@Override
			public void onUnityAdsError(UnityAds.UnityAdsError error, String message)
			{
				Log.i("Unity ads", "onUnityAdsError : "+error.toString()+", "+message);
			}


		};

		UnityAds.initialize(activity, "YOUR_UNITY_GAME_ID", unityListener );
	}

	/**
	 * Peeks at the next vendor without advancing when Unity is ready. Trace from -1: it peeks
	 * index 0, "Unity". If that is ready it returns true and the index stays -1. If not, the index
	 * moves to 0, so the next call peeks "Vungle" and returns false without moving.
	 */
	public boolean hasCachedVideoAds()
	{
		int vid = currentIncentiveVideoDisplayVenderIdx;
		vid++;
		if (vid >= incentiveVideoDisplayVenders.size())
		{
			vid = 0;
		}
		String videoVender = incentiveVideoDisplayVenders.get(vid);
		if ("Unity".equals(videoVender))
		{
			boolean unityAdAvailable = UnityAds.isReady("video");
			Log.i("unity hasIncentiveAds", "unityAdAvailable: " + unityAdAvailable);
			if (!unityAdAvailable)
			{
				currentIncentiveVideoDisplayVenderIdx = currentIncentiveVideoDisplayVenderIdx + 1;
				if (currentIncentiveVideoDisplayVenderIdx >= incentiveVideoDisplayVenders.size())
				{
					currentIncentiveVideoDisplayVenderIdx = 0;
				}
			}
			return unityAdAvailable;
		}

		return false;
	}

	/**
	 * Reflects only the AdMob interstitial; googleAd exists only after init.
	 */
	public boolean isMediationReady()
	{
		if (googleAd.isLoaded())
		{
			return true;

		}
		return false;
	}

	/**
	 * Each call first removes and destroys the previous banner, then creates a new AdView. The
	 * banner stays GONE until onAdLoaded makes it visible, so a failed load never leaves an empty
	 * 320x50 slot.
	 */
	public void showFbBannerAd(ViewGroup container)
	{
		hideFbBannerAd(container);
		// Instantiate an AdView object.
		fbBannerAdView = new AdView(activity, "YOUR_FB_BANNER_PLACEMENT_ID", AdSize.BANNER_320_50);
		fbBannerAdView.setVisibility(View.GONE);

		container.addView(fbBannerAdView);

		// Request an ad
		fbBannerAdView.loadAd();

		// Set an AdListener for the AdView
		fbBannerAdView.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				// Ad error callback
				Log.i("onError","Facebook banner error: "+adError.getErrorMessage());
				fbBannerAdView.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Ad loaded callback
				Log.i("onAdLoaded","Facebook banner onAdLoaded");
				fbBannerAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Ad clicked callback
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				// Ad impression logged callback
				Log.i("onLoggingImpression","Facebook banner onAdLoaded");
			}
		});
	}

	/**
	 * The field is nulled after destroy, so repeated calls do nothing. The container must be the
	 * one the banner was added to.
	 */
	public void hideFbBannerAd(ViewGroup container)
	{
		if (fbBannerAdView != null)
		{
			container.removeView(fbBannerAdView);
			fbBannerAdView.destroy();
			fbBannerAdView = null;
		}
	}

	public void clearAdLoadListener()
	{
		this.adLoadListener = null;
	}

	/**
	 * If an ad is already loaded it shows at once. Otherwise shouldShowGoogleAds makes the AdMob
	 * onAdLoaded show the ad when this request arrives, and lets onAdFailedToLoad report the
	 * failure to adLoadListener.
	 */
	public void show(AdLoadListener adLoadListener)
	{
		this.adLoadListener = adLoadListener;
		Log.i("admob","admob show");

		if (googleAd.isLoaded()){
			googleAd.show();
		}else {
			shouldShowGoogleAds = true;
			AdRequest adRequest = new AdRequest.Builder().build();
			googleAd.loadAd(adRequest);
		}
	}

	/**
	 * The plugin argument is ignored; this only tries the AdMob interstitial.
	 */
	public void showVideoAds(boolean plugin)
	{
		showAdmobAds();
	}

	/**
	 * The index advances before readiness is checked, so a call made while Unity is not ready
	 * still uses up its turn. Trace: -1 becomes 0 ("Unity", shown if ready), 0 becomes 1
	 * ("Vungle", nothing happens), 1 becomes 2 and wraps to 0.
	 */
	public void showVideo()
	{
	    int vid = currentVideoDisplayVenderIdx;
		vid++;
		currentVideoDisplayVenderIdx = vid;
		if (vid >= videoDisplayVenders.size())
		{
			currentVideoDisplayVenderIdx = 0;
			vid = 0;
		}
		Log.i("ShowVideo","show video "+vid);
		String videoVender = videoDisplayVenders.get(vid);
		if ("Unity".equals(videoVender))
		{
			Log.i("Unity show","Unity show" );
			if (UnityAds.isReady("video"))
			{
				unityAdsShouldReward = false;
				UnityAds.show(activity, "video");
			}
		}
	}

	public void showIncentiveVideo()
	{
		int vid = currentIncentiveVideoDisplayVenderIdx;
		vid++;
		currentIncentiveVideoDisplayVenderIdx = vid;
		if (vid >= incentiveVideoDisplayVenders.size())
		{
			currentIncentiveVideoDisplayVenderIdx = 0;
			vid = 0;
		}
		String videoVender = videoDisplayVenders.get(vid);
		if ("Unity".equals(videoVender))
		{
			Log.i("Unity show","Unity show" );
			if (UnityAds.isReady("video"))
			{
				// The flag is set before show so that onUnityAdsFinish grants the reward for this
				// play.
				unityAdsShouldReward = true;
				UnityAds.show(activity, "video");
			}
		}
	}

	/**
	 * None of these three methods starts a load. When an ad isn't ready they only show a toast.
	 */
	public void showAdmobAds()
	{
		if (googleAd.isLoaded())
		{
			googleAd.show();
		} else
		{
			Toast.makeText(context, "Admobs not ready", Toast.LENGTH_SHORT).show();
		}
	}

	public void showUnityAds()
	{
		if (UnityAds.isReady("video"))
		{
			UnityAds.show(activity, "video");
		} else
		{
			Toast.makeText(context, "Unity Ads not ready", Toast.LENGTH_SHORT).show();
		}
	}


	public void showFacebookAds()
	{

		if (fbAd.isAdLoaded())
		{
			fbAd.show();
		} else
		{
			Toast.makeText(context, "Facebook Ads not ready", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Can be replaced at any time; messages already queued reach whichever listener is set when
	 * they are handled.
	 */
	public void setListener(EventListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Must run after context is set. The listener is attached before the first loadAd so no load
	 * callback is missed.
	 */
	private void prepareFbAd()
	{
		AudienceNetworkAds.initialize(context);
		fbAd = new InterstitialAd(context, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
		// Set listeners for the Interstitial Ad
		InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				// Interstitial ad displayed callback
				Log.e("FB_ADS", "Interstitial ad displayed.");
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				// Interstitial dismissed callback
				if (adLoadListener != null)
				{
					adLoadListener.onAdClosed();
				}
				// The flag is cleared before reloading, so the background preload that follows is
				// not shown automatically.
				shouldShowFbAds = false;
				fbAd.loadAd();
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				// Ad error callback
				Log.d("FB_ADS", "(error: " + adError.getErrorCode() + ") " + adError.getErrorMessage());
                // Load errors reach adLoadListener only while a display is pending; errors from
                // silent preloads are just logged.
                if (shouldShowFbAds && adLoadListener!=null){
                    adLoadListener.onAdFailedToLoad();
                }
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Interstitial ad is loaded and ready to be displayed
				Log.d("FB_ADS", "OK:Received ad");
				// Displays only if the loaded ad is the current interstitial, a show is pending
				// and a listener is present.
				if (ad == fbAd && shouldShowFbAds) {
					if (adLoadListener!=null)
					{
						fbAd.show();
						adLoadListener.onAdLoaded();
					}



				}
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Ad clicked callback
				Log.d("FB_ADS", "Facebook Interstitial ad clicked!");
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				// Ad impression logged callback
				Log.d("FB_ADS", "Interstitial ad impression logged!");
			}
		};

		fbAd.setAdListener(interstitialAdListener);
		fbAd.loadAd();
	}

	/**
	 * The initial loadAd at the end preloads an ad so that later show or showAdmobAds calls can
	 * display it at once.
	 */
	private void prepareAdMob()
	{
		Log.d("googleAd ADMOB unit id", "YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
		googleAd = new com.google.android.gms.ads.InterstitialAd(context);
		googleAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
		googleAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d("googleAd onAdLoaded", "googleAd onAdLoaded");
				// A preload finishing while no show is pending stays cached for the next isLoaded
				// check.
				if (shouldShowGoogleAds){
					googleAd.show();
				}
			}

			@Override
			public void onAdFailedToLoad(int i) {
				if (shouldShowGoogleAds && adLoadListener!=null){
					adLoadListener.onAdFailedToLoad();
				}
			}

			@Override
			public void onAdClosed(){
				if (adLoadListener!=null){
					adLoadListener.onAdClosed();
				}
				// Cleared before the reload below so the preloaded ad is cached rather than shown.
				shouldShowGoogleAds = false;
				// load the next interstitial
				AdRequest adRequest = new AdRequest.Builder().build();
				googleAd.loadAd(adRequest);

				// Closing any AdMob interstitial calls onReward directly, not through msgHandler.
				// This includes ones shown via showVideoAds.
				if (listener != null)
				{
					listener.onReward();
				}
			}

			@Override
			public void onAdOpened(){
				if (adLoadListener!=null){
					adLoadListener.onAdLoaded();
				}
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		googleAd.loadAd(adRequest);
	}

	/**
	 * These lifecycle hooks are empty; no SDK is paused or resumed here.
	 */
	public void onPause()
	{

	}

	public void onResume()
	{

	}
}
