/*
 * Stand-in for Google Play's in-app billing service, which can't be had here: a catalogue of
 * products, a buy page (BuyPage) that answers unpaid unless a test's own call to setPaid has set it
 * to pay, and the purchases that are owned until they are consumed. Purchase data is signed with a
 * key pair of its own, which the billing server stand-in checks through verify.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayStandIn extends IInAppBillingService.Stub {
    static final int BILLING_OK = 0, BILLING_USER_CANCELED = 1, BILLING_ITEM_UNAVAILABLE = 4,
            BILLING_DEVELOPER_ERROR = 5, BILLING_ERROR = 6, BILLING_ITEM_ALREADY_OWNED = 7, BILLING_ITEM_NOT_OWNED = 8;
    /** Google Play takes at most 20 SKUs in one getSkuDetails call. */
    static final int MAX_SKUS_PER_QUERY = 20;

    private static final KeyPair KEYS = newKeyPair();
    private static volatile boolean sPaid = false;
    /** The store whose buy page runs: the last one made, as a device has one Play store. */
    private static GooglePlayStandIn sStore;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by their token: sku, purchase data, signature. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public GooglePlayStandIn(Context context) {
        mContext = context;
        sStore = this;
    }

    /** For tests only: whether the buy page pays. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public synchronized void addProduct(String sku, String price, String title, String description) throws JSONException {
        // Play's sku details also give price_amount_micros and price_currency_code; this stub's
        // JSON holds only id, type, price, title and description.
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("title", title).put("description", description));
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || skus.size() > MAX_SKUS_PER_QUERY) {
            return response(BILLING_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        Bundle result = response(BILLING_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return response(BILLING_ITEM_UNAVAILABLE);
        }
        for (String[] owned : mOwned.values()) {
            if (owned[0].equals(sku)) {
                return response(BILLING_ITEM_ALREADY_OWNED);
            }
        }
        Intent buyPage = new Intent(mContext, BuyPage.class).putExtra("packageName", packageName)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle result = response(BILLING_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyPage, PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /** All owned purchases come in one page, with no continuation token. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values()) {
            skus.add(owned[0]);
            data.add(owned[1]);
            signatures.add(owned[2]);
        }
        Bundle result = response(BILLING_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? BILLING_OK : BILLING_ITEM_NOT_OWNED;
    }

    private synchronized Intent buy(String packageName, String sku, String developerPayload) throws Exception {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(token, new String[] { sku, data, signature });
        return new Intent().putExtra("RESPONSE_CODE", BILLING_OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /** Whether the purchase data carries this store's signature. */
    public static boolean verify(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KEYS.getPublic());
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private static Bundle response(int code) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Play's buy page: it pays, and the purchase is owned, only when setPaid(true) was called. */
    public static class BuyPage extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent request = getIntent();
            try {
                // Play's page waits for the user to act; this one answers at once in onCreate, and
                // pays only after setPaid(true).
                if (sPaid) {
                    setResult(RESULT_OK, sStore.buy(request.getStringExtra("packageName"), request.getStringExtra("sku"),
                            request.getStringExtra("developerPayload")));
                } else {
                    setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_USER_CANCELED));
                }
            } catch (Exception e) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_ERROR));
            }
            finish();
        }
    }
}
