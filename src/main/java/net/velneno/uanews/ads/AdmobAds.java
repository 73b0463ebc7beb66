/*
 * Shows AdMob interstitials and banners, gated by a remove-ads preference and by the AdBehavior
 * that ApplicationAds returns for each screen and ad type. The constructor initializes AdMob and
 * preloads one interstitial, which is reloaded each time it closes. showInterstitial counts its
 * calls and shows the ad at a configured position and then every step. showBanner and hideBanner
 * toggle the banner and set the content's bottom margin to make room for it, sharing the
 * canShowBanner flag so a hide wins over a load that finishes later.
 */
package net.velneno.uanews.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import net.velneno.uanews.R;
import net.velneno.uanews.ads.model.AdBehavior;
import net.velneno.uanews.ads.model.AdType;
import net.velneno.uanews.ads.model.AdView;

public class AdmobAds {
    private ApplicationAds adsPreferences = null;
    private InterstitialAd interstitialAd = null;
    private final Context context;
    /**
     * Counts calls that passed every guard; it belongs to this instance and is not kept per
     * screen.
     */
    private int callingCounter = 0;

    private SharedPreferences preferences = null;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean canShowBanner = false;

    public AdmobAds(Context context) {
        this.context = context;
        init();
    }

    private int dpToPx() {
        // xdpi divided by DENSITY_DEFAULT (160) gives a float scale; for example xdpi 320 gives 2
        // × 52 = 104 pixels of bottom margin.
        return Math.round((context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT) * 52);
    }

    private void init() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        adsPreferences = ApplicationAds.getInstance();
        // Failures are swallowed, so interstitialAd may stay null; showInterstitial checks for
        // that.
        try {
            MobileAds.initialize(context, context.getString(R.string.admob_app_key));
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.admob_inter_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    try {
                        // Loading again on close keeps an interstitial ready for the next
                        // qualifying call.
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    } catch (Throwable ignore) {
                    }
                }
            });
        } catch (Throwable ignore) {
        }
    }

    public void showInterstitial(AdView view) {
        boolean isAdsDisabled = preferences.getBoolean(context.getString(R.string.remove_ads_key), false);
        AdBehavior behavior = adsPreferences.getAdBehavior(view, AdType.FULL_SCREEN);
        // Full-screen ads are on by default when this preference was never set.
        boolean isFullScreenShow = preferences.getBoolean(context.getString(R.string.fullscreen_ads_show_key), true);

        if (isAdsDisabled || !isFullScreenShow) {
            return;
        }

        if (behavior == null) {
            return;
        }

        try {
            // The default behavior in ApplicationAds uses −1 for both values, so no interstitial
            // shows until the behaviors are replaced.
            if (behavior.getNativePosition() <= 0
                    || behavior.getNativeStep() <= 0) {
                return;
            }

            // Returning here also skips the counter increment, so calls made while no ad is loaded
            // are not counted.
            if (interstitialAd == null || !interstitialAd.isLoaded()) {
                return;
            }

            // Example with position 3 and step 2: counter values 3, 5, 7 and so on show the ad,
            // while 0–2, 4 and 6 do not.
            if (callingCounter == behavior.getNativePosition()
                    || (callingCounter > behavior.getNativePosition()
                    && (callingCounter - behavior.getNativePosition()) % behavior.getNativeStep() == 0)) {

                interstitialAd.show();
            }
            callingCounter++;
        } catch (Throwable ignore) {
        }
    }

    public void showBanner(final com.google.android.gms.ads.AdView view, final AdView owner, final View content) {
        boolean isAdsDisabled = preferences.getBoolean(context.getString(R.string.remove_ads_key), false);
        AdBehavior behavior = adsPreferences.getAdBehavior(owner, AdType.BANNER);
        try {
            if (isAdsDisabled || behavior == null) {
                view.setVisibility(View.GONE);
                if (content != null) {
                    // The content view must have RelativeLayout.LayoutParams; otherwise the cast
                    // throws and the catch below ignores it.
                    RelativeLayout.LayoutParams cparams = (RelativeLayout.LayoutParams) content.getLayoutParams();
                    cparams.setMargins(0, 0, 0, 0);
                    content.setLayoutParams(cparams);
                }
                return;
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            // Set before loading; hideBanner clears it, so a load that finishes after a hide
            // leaves the banner hidden.
            canShowBanner = true;
            view.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (canShowBanner) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                            view.bringToFront();
                            if (content != null) {
                                RelativeLayout.LayoutParams cparams = (RelativeLayout.LayoutParams) content.getLayoutParams();
                                // Lifts the content's bottom edge by the banner height so the
                                // banner does not cover it.
                                cparams.setMargins(0, 0, 0, dpToPx());
                                content.setLayoutParams(cparams);
                            }
                        }
                    }
                }

                @Override
                public void onAdClosed() {
                    // Closing the banner's landing page leaves the banner shown, and its space
                    // with it; the space goes only with a hidden banner.
                    if (content != null && view.getVisibility() != View.VISIBLE) {
                        RelativeLayout.LayoutParams cparams = (RelativeLayout.LayoutParams) content.getLayoutParams();
                        cparams.setMargins(0, 0, 0, 0);
                        content.setLayoutParams(cparams);
                    }
                }
            });
            view.loadAd(adRequest);
        } catch (Throwable ignore) {
        }
    }

    public void hideBanner(com.google.android.gms.ads.AdView view, View content) {
        // Cleared first so a banner load still in progress cannot show it again.
        canShowBanner = false;

        try {
            view.setVisibility(View.GONE);
            if (content != null) {
                RelativeLayout.LayoutParams cparams = (RelativeLayout.LayoutParams) content.getLayoutParams();
                cparams.setMargins(0, 0, 0, 0);
                content.setLayoutParams(cparams);
            }
        } catch (Throwable ignore) {
        }
    }
}
