package net.velneno.uanews.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import net.velneno.uanews.R;
import net.velneno.uanews.stubs.billing.BillingService;

/**
 * In-app purchase of ad removal. A purchase the store confirms as owned stores remove_ads_key,
 * which hides the ads and About's buy block.
 */
public class IAPHelper {
    /**
     * Request code of the purchase flow. handleResponse consumes only results with this code.
     */
    public static final int BUY_REQUEST_CODE = 10001;

    /**
     * Store product id of the ad removal.
     */
    private static final String REMOVE_ADS_PRODUCT = "remove_ads";

    private final Context context;
    private BillingService billingService;

    public IAPHelper(Context context) {
        this.context = context;
        this.billingService = new BillingService();
        // Restores a purchase made earlier (or on another device) from the owned items.
        if (billingService.isOwned(REMOVE_ADS_PRODUCT)) {
            storeAdsRemoved();
        }
    }

    public void buy(Activity activity) {
        if (billingService != null) {
            billingService.purchase(activity, REMOVE_ADS_PRODUCT, BUY_REQUEST_CODE);
        }
    }

    /**
     * Returns true when the result belongs to the purchase flow. The ads are removed only when the
     * store answered OK for the product and its owned items confirm it.
     */
    public boolean handleResponse(int requestCode, int resultCode, Intent data) {
        if (requestCode != BUY_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && billingService != null
                && data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESPONSE_NOT_PAID) == BillingService.RESPONSE_OK
                && REMOVE_ADS_PRODUCT.equals(data.getStringExtra(BillingService.PRODUCT_ID))
                && billingService.isOwned(REMOVE_ADS_PRODUCT)) {
            storeAdsRemoved();
        }
        return true;
    }

    public void destroyBilling() {
        billingService = null;
    }

    private void storeAdsRemoved() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.remove_ads_key), true).apply();
    }
}
