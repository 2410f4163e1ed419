/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service that can't
 * be had here (the served amazon-appstore-sdk has no price object and no IS_SANDBOX_MODE). It has a
 * catalogue of products and one Amazon user. A purchase answers unpaid (FAILED) unless a test's own
 * call to setPaid has set it to pay; a paid receipt stays unfulfilled, and getPurchaseUpdates gives
 * it, until notifyFulfillment. Every answer reaches the registered listener on the main thread.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingService {
    /** Receipts from the live store, which the billing server checks. */
    public static final boolean IS_SANDBOX_MODE = false;

    private static final UserData USER = new UserData("amzn1.account." + UUID.randomUUID());
    private static final Map<String, Product> sCatalogue = new HashMap<String, Product>();
    /** Every receipt issued, by its id. */
    private static final Map<String, Receipt> sReceipts = new HashMap<String, Receipt>();
    private static final Map<String, Receipt> sUnfulfilled = new LinkedHashMap<String, Receipt>();
    private static volatile boolean sPaid = false;
    private static volatile PurchasingListener sListener;

    public static synchronized void addProduct(String sku, String price, String currency, String title, String description) {
        sCatalogue.put(sku, new Product(sku, ProductType.CONSUMABLE, title, description,
                new Price(new BigDecimal(price), Currency.getInstance(currency))));
    }

    /** For tests only: whether purchases are paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** For the billing server: the sku of a receipt that this store issued, or null. */
    public static synchronized String skuOfReceipt(String receiptId) {
        Receipt receipt = sReceipts.get(receiptId);
        return receipt == null ? null : receipt.getSku();
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        // The context is ignored in this stub, unlike Amazon's, which uses it; a later call
        // replaces the listener.
        sListener = listener;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            if (sCatalogue.containsKey(sku)) {
                products.put(sku, sCatalogue.get(sku));
            }
        }
        final RequestId requestId = new RequestId();
        final ProductDataResponse response = new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        answer(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(response);
            }
        });
        return requestId;
    }

    public static synchronized RequestId purchase(String sku) {
        final PurchaseResponse response;
        if (!sCatalogue.containsKey(sku)) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null, USER);
        } else if (!sPaid) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, USER);
        } else {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku);
            sReceipts.put(receipt.getReceiptId(), receipt);
            sUnfulfilled.put(receipt.getReceiptId(), receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, USER);
        }
        answer(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
        // This is a fresh RequestId that the response does not carry, whereas Amazon's response
        // holds the id that its request returned.
        return new RequestId();
    }

    /** The receipts not yet fulfilled, whatever reset asks. */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                new ArrayList<Receipt>(sUnfulfilled.values()), USER);
        answer(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(response);
            }
        });
        // Likewise, this id does not appear in the response.
        return new RequestId();
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            sUnfulfilled.remove(receiptId);
        }
    }

    private static void answer(Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(delivery);
    }
}
