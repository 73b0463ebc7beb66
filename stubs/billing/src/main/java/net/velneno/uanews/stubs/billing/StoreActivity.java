// Stand-in for the store's purchase screen (not rebuilt): answers at once, without any UI.
package net.velneno.uanews.stubs.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Returns the store's answer for the product in {@link BillingService#PRODUCT_ID} and finishes:
 * RESULT_OK with {@link BillingService#RESPONSE_OK} when paid, otherwise RESULT_CANCELED with
 * {@link BillingService#RESPONSE_NOT_PAID}.
 */
public class StoreActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = BillingService.answer(getIntent().getStringExtra(BillingService.PRODUCT_ID));
        boolean ok = answer.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESPONSE_NOT_PAID)
                == BillingService.RESPONSE_OK;
        setResult(ok ? RESULT_OK : RESULT_CANCELED, answer);
        finish();
    }
}
