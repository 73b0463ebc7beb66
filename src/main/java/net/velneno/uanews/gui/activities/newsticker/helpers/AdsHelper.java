/*
 * Wraps one AdmobAds instance and the layout's banner view for a host activity. init must run
 * first, because showAds, hideAds and showInterstitial all go through the objects it creates.
 * Exceptions from init and showAds are swallowed, so a failure there leaves the screen without ads
 * rather than stopping the activity.
 */
package net.velneno.uanews.gui.activities.newsticker.helpers;

import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdView;

import net.velneno.uanews.R;
import net.velneno.uanews.ads.AdmobAds;
import net.velneno.uanews.gui.activities.base.BaseActivity;

public class AdsHelper {
    private final BaseActivity context;

    private AdmobAds admobAds;
    private AdView bannerView;

    public AdsHelper(@NonNull BaseActivity context) {
        this.context = context;
    }

    public void init() {
        try {
            admobAds = new AdmobAds(context);
            bannerView = context.findViewById(R.id.adView);
        }catch (Exception e)
        {

        }
    }

    public void showAds(net.velneno.uanews.ads.model.AdView adsUnit) {
        try {
            // Banners appear only in portrait; a call in landscape hides any banner already
            // showing instead.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                admobAds.showBanner(bannerView, adsUnit, context.findViewById(R.id.ticker_fragment_container));
            } else {
                hideAds();
            }
        } catch (Exception ignored) {

        }
    }

    public void hideAds() {
            admobAds.hideBanner(bannerView, context.findViewById(R.id.ticker_fragment_container));
    }

    public void showInterstitial()
    {
        admobAds.showInterstitial(net.velneno.uanews.ads.model.AdView.RIBBON_MAIN);
        hideAds();
    }
}
