// Stand-in for the store's in-app billing service (not rebuilt): no store, no network, no payments.
package net.velneno.uanews.stubs.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * The store's billing service. A purchase opens the store screen ({@link StoreActivity}), which
 * answers through the caller's onActivityResult with {@link #RESPONSE_CODE} and
 * {@link #PRODUCT_ID} extras; {@link #isOwned} is the "owned items" query.
 * <p>The stand-in always answers unpaid: no purchase goes through and nothing is owned.</p>
 */
public class BillingService {
    /** Extra with the store's answer: {@link #RESPONSE_OK} or {@link #RESPONSE_NOT_PAID}. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /** Extra with the product id the answer is about. */
    public static final String PRODUCT_ID = "PRODUCT_ID";

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_NOT_PAID = 1;

    /**
     * The store account's payment state. The app never writes it; it stays false, so every answer
     * is "unpaid". Only a test may set it (by reflection) to model an account that has paid.
     */
    private static boolean paid = false;

    /**
     * Opens the store screen for the product; its answer comes back to the activity's
     * onActivityResult under the given request code.
     */
    public void purchase(Activity activity, String productId, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, StoreActivity.class).putExtra(PRODUCT_ID, productId),
                requestCode);
    }

    /**
     * Owned items query: true only when the store account has paid for the product.
     */
    public boolean isOwned(String productId) {
        return paid;
    }

    /**
     * The store's answer to a purchase of the product.
     */
    static Intent answer(String productId) {
        return new Intent()
                .putExtra(PRODUCT_ID, productId)
                .putExtra(RESPONSE_CODE, paid ? RESPONSE_OK : RESPONSE_NOT_PAID);
    }
}
