/*
 * Shows AdMob banner, interstitial and native ads through static state shared by every caller.
 * init resets the counters, stores a launch timestamp in preferences, applies the stored
 * dash-separated config, then starts the SDK once the consent manager allows requests; starting
 * the SDK also loads the first interstitial. Screens call onAdsResume or the public show methods,
 * and each show method first checks that its configured minutes have passed since that launch
 * timestamp. Interstitials appear only after a per-path call counter passes its threshold.
 * onExitApp drops the held ads and clears consentManager and activity, which stay null until init
 * runs again.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.prinotra.android.BestieCam.IdResIds;
import com.prinotra.android.BestieCam.ResourceIds;
import com.prinotra.android.BestieCam.ResIdsPrimary;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdsMgr
{
    // Tag
    private static final String TAG = "AdsMgr";

    // Static data
    private static AtomicBoolean initStarted;
    /**
     * Makes loadAdmobInters skip while a request is pending. The load callbacks or an exception
     * clear it.
     */
    private static boolean interstitialLoading;
    /**
     * Makes showAdmobNativeAd skip while a native request is pending. It is cleared on load, on
     * failure, on an exception, or from populateNativeAdView.
     */
    private static boolean nativeLoading;
    /**
     * Seeded with the launch time in init and used for the 50% roll before an interstitial.
     */
    private static Random random;
    /**
     * Holds a loaded interstitial until it is shown. The dismiss and failed-to-show callbacks set
     * it back to null so the next load is not skipped.
     */
    private static InterstitialAd interstitialAd;
    /**
     * The native ad currently on screen. It is destroyed when a newer one replaces it or in
     * onExitApp.
     */
    private static NativeAd nativeAd;
    /**
     * Set from the sixth config field. In this class only onAdsPause and onAdsResume read it.
     */
    private static boolean adsEnabled = true;

    // Consent manager (User Messaging Platform)
    private static GoogleMobileAdsConsentManager consentManager;


    // Interval minutes
    public static int bannerIntervalMinutes;
    /**
     * Minimum minutes since the launch timestamp before an interstitial may show; 0 means no wait.
     * showAdsInsters and showClickAdsInsters both use it.
     */
    public static int intersIntervalMinutes;
    /**
     * Minimum minutes since launch before showAdsNative loads a native ad.
     */
    public static int nativeIntervalMinutes;
    // Intervals
    public static int intersCountThreshold = 5;
    /**
     * Click-path counterpart of intersCountThreshold. init sets it to 10 and the fourth config
     * field overrides it.
     */
    public static int clickIntersCountThreshold = 9;
    /**
     * Counts calls that passed the time check. showAdmobInters resets both counters after a show,
     * so a show from either path restarts both counts.
     */
    public static int intersCount;
    public static int clickIntersCount;
    /**
     * The activity last passed to init or onAdsResume.
     */
    public static Activity activity;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////
    //////  Implement
    //////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Check show ads
     */
    private static boolean checkAdsTime(int intervalMinutes, String tag)
    {
        // Defaults to true, so an exception while reading preferences lets the ad through.
        boolean rs = true;

        try {
            long current = System.currentTimeMillis();
            // If no timestamp is stored, the default of now gives 0 elapsed seconds, which only
            // passes when the interval is 0.
            long save = PrefSave.getLong("Ads_Launch", current);

            // For example, a launch 90 s ago with a 2 minute interval gives 90 < 120, so the
            // result is false.
            long launchSecs = (current - save) / 1000;
            if (launchSecs < intervalMinutes * 60)
            {
                rs = false;
            }

            if (Log.enabled) {
                String msg = String.format("# AdsTime %s = %d(m). Oh till now! %d(s)", tag, intervalMinutes, (int) launchSecs);
                msg += ". Rs = " + rs;
                Log.d(TAG, msg);
            }
        }
        catch (Exception ex) { AppUtil.handleException(ex); }

        return rs;
    }

    /// Modern adaptive size of current device, no need full ads
    public static AdSize getAdSize(Activity activity)
    {
        // Fallback size if anything below throws.
        AdSize rs = AdSize.BANNER;
        try {
            Resources resources = activity.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            int width = metrics.widthPixels;

            // On API 30 and up, the window bounds give the width the app actually has, which can
            // be narrower than the display, for example in multi-window mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics winMetr = activity.getWindowManager().getCurrentWindowMetrics();
                Rect bounds = winMetr.getBounds();
                width = bounds.width();
            }

            float density = metrics.density;
            // Converts pixels to dp, as the adaptive size API expects. For example, 1080 px at
            // density 2.75 gives 392 dp.
            int adWidth = (int) (width / density);

            // The SDK picks the banner height that suits this width in the current orientation.
            rs = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
        }
        catch (Exception ex) { AppUtil.handleException(ex); }

        return rs;
    }

    /**
     * Init
     */
    public static void init(Activity activity)
    {
        // Every field is reset here, so calling init again starts from clean counters and a new
        // launch time.
        try {
            adsEnabled = true;
            // Zero intervals mean no waiting unless the stored config sets others.
            bannerIntervalMinutes = 0;
            intersIntervalMinutes = 0;
            nativeIntervalMinutes = 0;
            // These values replace the field initializers of 5 and 9 before any config is applied.
            intersCountThreshold = 6;
            clickIntersCountThreshold = 10;
            intersCount = 0;
            clickIntersCount = 0;

            // A fresh guard on each init lets initMobileAdsSdk run once per init. initStarted must
            // exist before that method is reached.
            initStarted = new AtomicBoolean(false);
            interstitialLoading = false;
            nativeLoading = false;

            AdsMgr.activity = activity;
            long current = System.currentTimeMillis();
            // Every interval check measures from this timestamp.
            PrefSave.setLong("Ads_Launch", current);
            random = new Random(current);

            // Runs after the defaults so that a stored config overrides them.
            loadAdsConfig();

            // Log the Mobile Ads SDK version.
            Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion());

            // gatherConsent completes asynchronously, and its callback runs once the consent flow
            // ends.
            consentManager = GoogleMobileAdsConsentManager.getInstance(activity.getApplicationContext());
            consentManager.gatherConsent(
                    activity,
                    consentError -> {
                        if (consentError != null)
                        {
                            // Consent not obtained in current session.
                            Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                        }
                // Callback path for consent granted in this session.
                if (consentManager.canRequestAds()) {
                    initMobileAdsSdk(activity);
                }

                if (consentManager.isPrivacyOptionsRequired()) {
                    Log.d(TAG, "Should in options to include a privacy setting");
                }
            });

            // Immediate path for consent already held from a previous session. The guard in
            // initMobileAdsSdk makes the second call from the callback a no-op.
            if (consentManager.canRequestAds())
            {
                initMobileAdsSdk(activity);
            }
        }
        catch (Exception ex) { AppUtil.handleException(ex); }
    }

    /**
     * Called only once
     */
    private static void initMobileAdsSdk(Activity activity)
    {
        // getAndSet returns the previous value, so only the first caller proceeds.
        if (initStarted.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        new Thread(
                () -> {
                    // Initialization runs on a background thread. The interstitial load is posted
                    // back to the UI thread afterwards.
                    MobileAds.initialize(
                            activity.getApplicationContext(), initializationStatus -> {});

                    // Load an ad on the main thread.
                    activity.runOnUiThread(
                            () -> {
                                loadAdmobInters(activity);
                            });
                })
                .start();
    }

    /**
     * Reads consentManager, which is null before init and after onExitApp.
     */
    public static boolean isPrivacyOptionsRequired()
    {
        return consentManager.isPrivacyOptionsRequired();
    }

    private static void loadAdmobInters(Activity activity)
    {
        Log.d(TAG, "# loadAdmobInters...");

        try {
            // At most one interstitial is pending or held at a time.
            if (interstitialLoading || interstitialAd != null)
                return;
            interstitialLoading = true;

            // Request an ad.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Uses the application context so the request does not keep the activity.
            InterstitialAd.load(activity.getApplicationContext(), "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            try {
                                // Clearing both fields lets a later showAdmobInters retry the
                                // load.
                                interstitialAd = null;
                                interstitialLoading = false;
                                Log.addMsg("Failed to load AdInters! " + loadAdError.getMessage());
                            } catch (Exception ex) { ex.printStackTrace(); }
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            // Stored for showAdmobInters. The callback set next clears it once the
                            // ad closes or cannot show.
                            interstitialAd = ad;
                            interstitialLoading = false;

                            Log.d(TAG, " + InterstitialAd loaded");

                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when fullscreen content is dismissed.
                                            // Make sure to set your reference to null so you don't
                                            // show it a second time.
                                            interstitialAd = null;
                                            Log.d(TAG, " + InterstitialAd was dismissed.");
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            // Called when fullscreen content failed to show.
                                            // Make sure to set your reference to null so you don't
                                            // show it a second time.
                                            interstitialAd = null;
                                            Log.d(TAG, " + InterstitialAd failed to show.");
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            Log.d(TAG, " + InterstitialAd was shown.");
                                        }
                                    });
                        }
                    });
        }
        catch (Exception ex) {
            interstitialLoading = false;
            AppUtil.handleException(ex);
        }

    }

    /**
     * Load config "1-2-3-4", set ads values
     */
    public synchronized static void loadAdsConfig()
    {
        Log.d(TAG, "# loadAdsConfig...");

        try {
            // Reads the config last stored by this method or by onServerAdsCfg.
            String cfg = PrefSave.getStr("Ads_Config");
            if (cfg == null)
            {
                // With nothing stored, the default string is saved but not parsed, so init's
                // values stay in effect. On a later call it would be parsed, and its sixth field
                // "0" would set adsEnabled to false.
                PrefSave.setStr("Ads_Config", "0-0-6-10-0-0");
            }
            else {
                parseAdsCfg(cfg);
            }

            if (Log.enabled) {
                // cfg may be null here when the default was just written.
                String msg = String.format("Load Ads: %s. [%d, %d, %d, %d, %d]",
                        cfg, intersIntervalMinutes, nativeIntervalMinutes,
                        intersCountThreshold, clickIntersCountThreshold, bannerIntervalMinutes);
                Log.addMsg(msg);
            }
        }
        catch (Exception ex) { AppUtil.handleException(ex); }
    }

    /**
     * Load the interstitial ad
     */
    public static void onAdsCreate(Activity activity)
    {
        // Same as loadAdmobInters: nothing happens while one is pending or held.
        loadAdmobInters(activity);
    }

    /**
     * Pause the banner stored in the container's tag
     */
    public static void onAdsPause(Activity activity, ViewGroup container)
    {
        try {
            if (!adsEnabled) {
                return;
            }

            // showAdmobBanner stores the AdView as the container's tag. A null tag means no banner
            // to pause.
            AdView adView = (AdView) container.getTag();
            if (adView != null) {
                adView.pause();
            }
        }
        catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Resume the banner or show a new one, then the native and interstitial ads
     */
    public static void onAdsResume(Activity activity, ViewGroup bannerContainer, ViewGroup nativeContainer)
    {
        try {
            if (bannerContainer != null)
            {
                if (adsEnabled) {
                    // An existing banner is resumed. Otherwise a new one is created, subject to
                    // the banner interval.
                    AdView adView = (AdView) bannerContainer.getTag();
                    if (adView != null) {
                        adView.resume();
                    }
                    else {
                        showAdsBanner(activity, bannerContainer);
                    }
                }
                else {
                    // With adsEnabled false, the tagged banner is not resumed and showAdsBanner is
                    // called instead, which builds a new AdView once the interval allows.
                    showAdsBanner(activity, bannerContainer);
                }
            }

            if (nativeContainer != null) {
                // Loads a fresh native ad on every resume, as long as none is pending and the
                // native interval has passed.
                showAdsNative(activity, nativeContainer);
            }

            // Each resume counts toward the interstitial threshold.
            showAdsInsters(activity);

            // Set after the show calls, so the stored activity is the resumed one.
            AdsMgr.activity = activity;
        }
        catch (Exception ex) { AppUtil.handleException(ex); }
    }

    public static void onExitApp()
    {
        try {
            // The interstitial is only dropped, while the native ad is also destroyed.
            AdsMgr.interstitialAd = null;
            if (AdsMgr.nativeAd != null)
                AdsMgr.nativeAd.destroy();
            AdsMgr.nativeAd = null;
            AdsMgr.consentManager = null;
            AdsMgr.activity = null;
        }
        catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Config = "1-2-3-4-5-6"
     */
    public synchronized static void onServerAdsCfg(String cfg)
    {
        try {
            // Saved before parsing, so loadAdsConfig reads this string on the next launch even if
            // parsing fails.
            PrefSave.setStr("Ads_Config", cfg);
            parseAdsCfg(cfg);

            if (Log.enabled) {
                String msg = String.format("Set Ads: %s. [%d, %d, %d, %d, %d]",
                        cfg, intersIntervalMinutes, nativeIntervalMinutes,
                        intersCountThreshold, clickIntersCountThreshold, bannerIntervalMinutes);
                Log.addMsg(msg);
            }
        }
        catch (Exception ex) { AppUtil.handleException(ex); }
    }

    public static boolean parseAdsCfg(String config)
    {
        try {
            // Fields in order are interstitial minutes, native minutes, interstitial threshold,
            // click threshold, then optional banner minutes and enabled flag. For example,
            // "2-3-6-10-1-1" gives waits of 2, 3 and 1 minutes, thresholds of 6 and 10, and ads
            // enabled.
            String[] ads = config.split("-");
            // With fewer than four fields, nothing is changed and false is returned.
            if (ads == null || ads.length < 4)
                return false;

            intersIntervalMinutes = AppUtil.parseInt(ads[0]);
            nativeIntervalMinutes = AppUtil.parseInt(ads[1]);
            intersCountThreshold = AppUtil.parseInt(ads[2]); // 6
            clickIntersCountThreshold = AppUtil.parseInt(ads[3]); // 10

            // Optional fields that are absent keep their previous values.
            if (ads.length > 4)
                bannerIntervalMinutes = AppUtil.parseInt(ads[4]);

            if (ads.length > 5) {
                // Any value other than "1" turns ads off.
                adsEnabled = ads[5].equals("1");
            }

            return true;
        }
        catch (Exception ex) { AppUtil.handleException(ex); }
        return false;
    }

    /**
     * Populates a {@link NativeAdView} with the native ad's assets.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView the view to be populated
     */
    private static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView)
    {
        // Binds each asset view by its resource id first, so the getters below return those views.
        try {
            // Set the media view.
            adView.setMediaView((MediaView) adView.findViewById(ResourceIds.adMedia));

            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(ResourceIds.adHeadline));
            adView.setBodyView(adView.findViewById(ResourceIds.adBody));
            adView.setCallToActionView(adView.findViewById(ResourceIds.adCallToAction));
            adView.setIconView(adView.findViewById(ResourceIds.adAppIcon));
            adView.setPriceView(adView.findViewById(ResourceIds.adPrice));
            adView.setStarRatingView(adView.findViewById(ResourceIds.adStars));
            adView.setStoreView(adView.findViewById(ResourceIds.adStore));
            adView.setAdvertiserView(adView.findViewById(ResourceIds.adAdvertiser));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            // Headline and media are set without a null check. Every other asset is optional.
            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

            // Optional assets are hidden when missing.
            if (nativeAd.getBody() == null) {
                // INVISIBLE keeps the layout space, while the icon below uses GONE so its slot
                // collapses.
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }

            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // Register the native ad with the view.
            adView.setNativeAd(nativeAd);

            // With video, nativeLoading is cleared only when playback ends. Without video, it is
            // cleared at once.
            if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent()) {
                // Get the video controller for the ad.
                VideoController vc = nativeAd.getMediaContent().getVideoController();

                // Register video lifecycle callbacks.
                vc.setVideoLifecycleCallbacks(
                        new VideoController.VideoLifecycleCallbacks() {
                            @Override
                            public void onVideoEnd() {
                                nativeLoading = false;
                                super.onVideoEnd();
                            }
                        });

            } else {
                nativeLoading = false;
            }

        }
        catch (Exception ex) {
            // Clears the flag so a failure while filling the view does not block later native
            // loads.
            nativeLoading = false;
            AppUtil.handleException(ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////
    //////  Internal show
    //////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static void showAdmobBanner(Activity activity, ViewGroup container)
    {
        Log.d(TAG, "# showAdmobBanner...");

        try {
            // A new AdView is built on every call rather than reused.
            AdView adView = new AdView(activity);

            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adView.setAdSize(getAdSize(activity));

            // Clears any earlier banner from the container before the new one is added.
            container.removeAllViews();
            container.addView(adView);

            // The tag is how onAdsPause and onAdsResume find this banner.
            container.setTag(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        catch (Exception ex) { AppUtil.handleException(ex); }
    }

    private static void showAdmobInters(Activity activity)
    {
        Log.d(TAG, "# showAdmobInters...");
        try {
            String rs;

            // The interstitialAd field is cleared later by the dismiss or failed-to-show callback,
            // not here.
            if (interstitialAd != null) {
                interstitialAd.show(activity);
                rs = "OK.";
                // Both counters restart after a show, whichever path triggered it.
                clickIntersCount = 0;
                intersCount = 0;
            }
            else{
                // With no ad ready, the counters keep growing, so the next qualifying call tries
                // again. A reload is requested only if consent allows.
                rs = "Failed!";
                if (consentManager.canRequestAds())
                    loadAdmobInters(activity);
            }

            Log.addMsg("Ads Inters! " + rs);
        }
        catch (Exception ex) { AppUtil.handleException(ex); }
    }

    private static void showAdmobNativeAd(Activity activity, ViewGroup container)
    {
        Log.d(TAG, "# showAdmobNativeAd...");
        try {
            // Only one native request at a time. A call made meanwhile is dropped, not queued.
            if (nativeLoading)
                return;
            nativeLoading = true;

            AdLoader.Builder builder = new AdLoader.Builder(activity.getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");

            builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener(){
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    // Cleared as soon as the ad arrives, before any check on the activity.
                    nativeLoading = false;
                    // If the activity is going away, the ad is destroyed instead of being attached
                    // to a dead view.
                    if (activity.isDestroyed() || activity.isFinishing() || activity.isChangingConfigurations()) {
                        nativeAd.destroy();
                        return;
                    }

                    // Destroys the previous native ad before replacing it.
                    if (AdsMgr.nativeAd != null)
                        AdsMgr.nativeAd.destroy();
                    AdsMgr.nativeAd = nativeAd;

                    // Inflated with no parent. The view is attached to the container just below.
                    NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(ResIdsPrimary.nativeAdView, null);
                    populateNativeAdView(AdsMgr.nativeAd, adView);
                    container.removeAllViews();
                    container.addView(adView);

                    container.setBackgroundResource(IdResIds.containerBackground);
                }
            });

            // Native video starts muted.
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
            com.google.android.gms.ads.nativead.NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();
            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Clearing the flag lets the next showAdsNative retry.
                            nativeLoading = false;
                            String error =
                                    String.format(
                                            Locale.getDefault(),
                                            "domain: %s, code: %d, message: %s",
                                            loadAdError.getDomain(),
                                            loadAdError.getCode(),
                                            loadAdError.getMessage());
                            Log.d(TAG, "Failed to load native ad with error " + error);

                        }
                    }).build();

            adLoader.loadAd(new AdRequest.Builder().build());

        } catch (Exception ex) {
            nativeLoading = false;
            AppUtil.handleException(ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////
    //////  For everyone call
    //////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void showAdsBanner(Activity activity, ViewGroup container)
    {
        // Banners wait until bannerIntervalMinutes have passed since launch.
        if (!checkAdsTime(bannerIntervalMinutes, "Banner")) {
            Log.d(TAG, " Skip banner checking...");
            return;
        }
        showAdmobBanner(activity, container);
    }

    /**
     * For inters: add +1
     */
    public static void showAdsInsters(Activity activity)
    {
        if (!checkAdsTime(intersIntervalMinutes, "Inters")) {
            Log.d(TAG, " Skip inters checking...");
            return;
        }

        // Counts only calls that passed the time check.
        intersCount++;
        if (intersCount > intersCountThreshold)
        {
            // nextInt(10) is even for 5 of its 10 values, a 50% chance. For example, with a
            // threshold of 6, calls 7 to 9 each have a 50% chance.
            if (random.nextInt(10) % 2 == 0) {
                showAdmobInters(activity);
            }
        }

        // Half the threshold is added using integer division. With a threshold of 6 the bound is
        // 9, so from call 10 an interstitial is tried every time. A successful show in the block
        // above resets the counter first, so this block then does not fire.
        if (intersCount > intersCountThreshold + intersCountThreshold / 2)
        {
            showAdmobInters(activity);
        }
    }

    public static void showAdsNative(Activity activity, ViewGroup container)
    {
        // Native ads wait until nativeIntervalMinutes have passed since launch.
        if (!checkAdsTime(nativeIntervalMinutes, "Native")) {
            Log.d(TAG, " Skip native checking...");
            return;
        }
        showAdmobNativeAd(activity, container);
    }

    public static void showClickAdsInsters(Activity activity)
    {
        if (!checkAdsTime(intersIntervalMinutes, "CkInters")) {
            Log.d(TAG, " Skip ck-inters checking...");
            return;
        }

        clickIntersCount++;
        // With a threshold of 10, clicks 11 to 15 get the 50% roll, and from click 16 (16 > 10 +
        // 5) a show is tried every time.
        if (clickIntersCount > clickIntersCountThreshold)
        {
            if (random.nextInt(10) % 2 == 0) {
                showAdmobInters(activity);
            }
        }

        if (clickIntersCount > clickIntersCountThreshold + clickIntersCountThreshold / 2)
        {
            showAdmobInters(activity);
        }
    }

    public static void showPrivacyForm(Activity activity)
    {
        try {
            // Form errors are only logged. consentManager must already be set by init.
            consentManager.showPrivacyOptionsForm(activity, formError -> {
                if (formError != null) {
                    Log.d(TAG, "Error! Add option privacy: " + formError.getMessage());
                }
            });
        }
        catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }
}
