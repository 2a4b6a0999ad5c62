/*
 * Shows full-screen adverts and a bottom banner for the game's activities that extend this class.
 * showInterstitial lays a loading view over the screen and asks Presage for an interstitial
 * through AdHandler. If Presage has none, an Amazon interstitial is loaded; if that fails, a
 * Google interstitial preloaded on the first call is shown. Each ad path ends by posting
 * advertTimedOut to advertTimeoutHandler, whose run calls onInterstitialClosed to remove the
 * loading view. onCreate must run first because it builds the handler, runnable and AdHandler, and
 * onDestroy clears their activity references so late callbacks do nothing.
 */
package com.mirevio.bullseye;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import io.presage.Presage;
import io.presage.utils.IADHandler;

public class AdvertActivity extends OnlineServiceActivity {

    //////////////////////////
    // CLASSES
    //////////////////////////

    public static class AdHandler implements IADHandler {
        /**
         * Set to null by onDestroy, so every callback below checks it and does nothing once the
         * activity is gone.
         */
        public AdvertActivity activity;

        public AdHandler(AdvertActivity activity_) {
            activity = activity_;
        }

        /**
         * Closing a Presage ad posts the shared runnable, so the loading view is removed on the
         * handler's thread.
         */
        public void onAdClosed() {

            if (activity != null && activity.advertTimeoutHandler != null) {
                activity.advertTimeoutHandler.post(activity.advertTimedOut);
            }
        }

        public void onAdFound() {
        }

        /**
         * Presage had no ad, so an Amazon interstitial is created and its listener carries on the
         * fallback chain.
         */
        public void onAdNotFound() {

            if (activity != null) {

                activity.interstitialAd = new InterstitialAd(activity);

                activity.interstitialAd.setListener(new com.amazon.device.ads.AdListener() {

                    // These methods are called when interaction with an ad has occurred.
                    @Override
                    public void onAdLoaded(Ad ad, AdProperties adProperties) {
                        // showAd returning false means the loaded ad could not be displayed; the
                        // listener is cleared and the loading view is removed without showing
                        // anything.
                        if (activity != null && !activity.interstitialAd.showAd()) {

                            if (activity.interstitialAd != null) {
                                activity.interstitialAd.setListener(null);

                                // failed to display ad
                                if (activity.advertTimeoutHandler != null) {
                                    activity.advertTimeoutHandler.post(activity.advertTimedOut);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(Ad ad, AdError adError) {

                        // A failed Amazon load hands over to the Google interstitial, which is the
                        // last fallback.
                        if (activity != null && activity.interstitialAd != null) {
                            activity.interstitialAd.setListener(null);

                            activity.tryGoogleAds();
                        }
                    }

                    @Override
                    public void onAdExpanded(Ad ad) {
                    }

                    @Override
                    public void onAdCollapsed(Ad ad) {
                    }

                    @Override
                    public void onAdDismissed(Ad ad) {

                        // The Amazon ad was seen and closed, so the flow ends the same way as a
                        // Presage close.
                        if (activity != null && activity.interstitialAd != null) {

                            activity.interstitialAd.setListener(null);

                            // post so the loading view is removed via the handler
                            if (activity.advertTimeoutHandler != null) {
                                activity.advertTimeoutHandler.post(activity.advertTimedOut);
                            }
                        }
                    }
                });

                // Fetch the ad
                activity.interstitialAd.loadAd();
            }
        }
    }

    /**
     * Every ad outcome posts one instance of this; it holds an explicit activity reference that
     * onDestroy clears, so a post that arrives later is ignored.
     */
    static class AdvertTimeoutRunnable implements Runnable {

        public AdvertTimeoutRunnable(AdvertActivity activity_) {
            activity = activity_;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.onInterstitialClosed();
            }
        }

        public AdvertActivity activity;
    }

    //////////////////////////
    // METHODS
    //////////////////////////

    void tryGoogleAds() {

        // show if loaded
        if (mGoogleAdLoaded) {
            // mGoogleAdLoaded is only set by the Google listener's onAdLoaded; after the ad is
            // shown, its onAdClosed posts the runnable that removes the loading view.
            mGoogleInterstitialAd.show();
        } else {

            // otherwise close the loading view
            if (advertTimeoutHandler != null) {
                // No ad is ready, so the loading view is removed at once instead of being left on
                // screen.
                advertTimeoutHandler.post(advertTimedOut);
            }
        }
    }

    /**
     * Creates the banner only once; further calls do nothing while mAdView is set. rootView must
     * be a ViewGroup because the banner is added to it as a child.
     */
    protected void addBanner(View rootView) {
        if (mAdView == null) {
            // Create a banner ad. The ad size and ad unit ID must be set before calling
            // loadAd.
            mAdView = new AdView(getApplicationContext());
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(getString(R.string.google_banner_ad_unit));

            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device.
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // Only the emulator is registered as a test device, so physical devices get live ads.
            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

            ((ViewGroup) rootView).addView(mAdView);

            // Start loading the ad in the background.
            mAdView.loadAd(adRequestBuilder.build());
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is created on the thread running onCreate, so every post to it runs that
        // thread's onInterstitialClosed.
        advertTimeoutHandler = new Handler();
        advertTimedOut = new AdvertTimeoutRunnable(this);

        adHandler = new AdHandler(this);
    }

    /**
     * Nulling mAdView after removing it lets a later addBanner create a new banner.
     */
    protected void removeBanner() {
        if (mAdView != null) {
            mAdView.pause();
            mAdView.destroy();
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            mAdView = null;
        }
    }

    @Override
    protected void onDestroy() {

        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }

        // The interstitials exist only after showInterstitial has run once; listeners are cleared
        // before the references are dropped.
        if (initialisedInterstitials) {
            if (interstitialAd != null) {
                interstitialAd.setListener(null);
                interstitialAd.setTimeout(1);
                interstitialAd = null;
            }

            if (mGoogleInterstitialAd != null) {
                mGoogleInterstitialAd.setAdListener(null);
                mGoogleInterstitialAd = null;
            }

            initialisedInterstitials = false;
        }

        // Breaking the back-reference makes any Presage callback that arrives after destruction a
        // no-op.
        if (adHandler != null) {
            adHandler.activity = null;
            adHandler = null;
        }

        if (advertTimeoutHandler != null) {
            // Drops any post still queued, so onInterstitialClosed is not run on a destroyed
            // activity.
            advertTimeoutHandler.removeCallbacks(advertTimedOut);
            advertTimeoutHandler = null;
        }

        if (advertTimedOut != null) {
            advertTimedOut.activity = null;
            advertTimedOut = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Covers the screen with a loading view and starts the Presage, then Amazon, then Google
     * chain; the view stays until advertTimedOut runs.
     */
    protected void showInterstitial() {

        // Only the first call starts Presage and begins preloading the Google interstitial, so it
        // is ready by the time tryGoogleAds needs it.
        if (!initialisedInterstitials) {
            Presage.getInstance().setContext(getApplicationContext());
            Presage.getInstance().start();

            // Create the interstitial.
            mGoogleInterstitialAd = new com.google.android.gms.ads.InterstitialAd(getApplicationContext());
            mGoogleInterstitialAd.setAdUnitId(getString(R.string.google_interstitial_ad_unit));

            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device.
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

            // Begin loading your interstitial.
            mGoogleInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Read by tryGoogleAds to decide between showing the Google ad and giving up.
                    mGoogleAdLoaded = true;
                }

                @Override
                public void onAdClosed() {

                    // post so the loading view is removed via the handler
                    if (advertTimeoutHandler != null) {
                        advertTimeoutHandler.post(advertTimedOut);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                    // A failed Google load only logs; tryGoogleAds will then find mGoogleAdLoaded
                    // false and remove the loading view.
                    Log.d(getPackageName(), "Google ad failed to load: " + errorCode);
                }

            });
            mGoogleInterstitialAd.loadAd(adRequestBuilder.build());

            initialisedInterstitials = true;
        }

        try {
            // The Amazon key is set on every call; if it is rejected, the method returns before
            // the loading view is added, so no ad is requested.
            AdRegistration.setAppKey(getResources().getString(R.string.amazon_ad_id));
        } catch (IllegalArgumentException e) {
            Log.e(getPackageName(), "IllegalArgumentException thrown: " + e.toString());
            return;
        }

        ViewGroup root = (ViewGroup) findViewById(R.id.root);
        // The loading view is inflated into the root layout so it covers the activity's content
        // while the ad is fetched.
        getLayoutInflater().inflate(R.layout.loading_advert, root);
        if (root != null) {
            // Gives the loading view the application's shared touch listener, which handles
            // touches made while it is shown.
            root.findViewById(R.id.loading_advert).setOnTouchListener(
                    BullseyeApplication.k_InterceptTouchListener);
        }

        // The result comes back through adHandler's onAdClosed or onAdNotFound.
        Presage.getInstance().adToServe("interstitial", adHandler);
    }

    /**
     * Can be reached more than once; when the loading view is already gone, only pending posts are
     * cancelled.
     */
    protected void onInterstitialClosed() {

        if (advertTimeoutHandler != null) {
            // Removes any other queued posts of the runnable so the removal runs once per chain.
            advertTimeoutHandler.removeCallbacks(advertTimedOut);
        }

        // now remove the advert loading UI
        View loadingAdvert = findViewById(R.id.loading_advert);
        if (loadingAdvert != null) {
            ((ViewGroup) loadingAdvert.getParent()).removeView(loadingAdvert);
        }
    }

    //////////////////////////
    // VARIABLES
    //////////////////////////

    boolean initialisedInterstitials = false;

    com.google.android.gms.ads.InterstitialAd mGoogleInterstitialAd;
    /**
     * Set true once the Google interstitial finishes loading.
     */
    boolean mGoogleAdLoaded;
    AdView mAdView;

    AdHandler adHandler;
    InterstitialAd interstitialAd;

    /**
     * Null after onDestroy; every post checks it first.
     */
    Handler advertTimeoutHandler;
    AdvertTimeoutRunnable advertTimedOut;

}
