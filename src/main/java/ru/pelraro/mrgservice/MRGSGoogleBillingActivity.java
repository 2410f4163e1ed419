/*
 * Bridge activity for one Google Play purchase: onCreate sends the pending intent that
 * MRGSGoogleBilling.instance() holds, and onActivityResult passes the result on and finishes.
 * _pendingIntent must be set before this activity starts, and its intent's "sku" extra names the
 * product.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Shows Google Play's buy page for the purchase that MRGSGoogleBilling.buyItem prepared, and hands
 * its result, with the "sku" extra, back to MRGSGoogleBilling.
 */
public class MRGSGoogleBillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Flags and extra flags are all zero, and the empty Intent adds nothing; the result
            // returns with RC_REQUEST.
            startIntentSenderForResult(MRGSGoogleBilling.instance()._pendingIntent.getIntentSender(),
                    MRGSGoogleBilling.RC_REQUEST, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // When the sender can't be sent, the purchase fails at once with no params, and the
            // activity ends without a result.
            MRGSGoogleBilling.instance().requestFail("[Billing] " + e, getIntent().getStringExtra("sku"), null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result data there is nowhere to carry the sku, so purchaseComplete then gets
        // null data.
        if (data != null) {
            data.putExtra("sku", getIntent().getStringExtra("sku"));
        }
        // Every result is passed on, whatever its request or result code.
        MRGSGoogleBilling.instance().purchaseComplete(requestCode, resultCode, data);
        finish();
    }
}
