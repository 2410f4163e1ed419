/*
 * Holder of a product's fields; createWithPurchaseInfo fills the catalogue fields from Google
 * Play's JSON and leaves transactionId and resultCode unset.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store, and the purchase of it once bought.
 */
public class MRGSPurchaseItem {
    public String sku;
    public String type;
    public String price;
    public String title;
    public String description;
    public String transactionId;
    public int resultCode;

    /**
     * Reads one entry of Google Play's SKU details. Null when it is no JSON object with a
     * productId.
     */
    public static MRGSPurchaseItem createWithPurchaseInfo(String purchaseInfo) {
        try {
            JSONObject info = new JSONObject(purchaseInfo);
            MRGSPurchaseItem item = new MRGSPurchaseItem();
            // getString throws when productId is missing, which gives null; the other fields use
            // optString and may be missing.
            item.sku = info.getString("productId");
            item.type = info.optString("type");
            item.price = info.optString("price");
            item.title = info.optString("title");
            item.description = info.optString("description");
            return item;
        } catch (JSONException e) {
            MRGSLog.error("MRGSPurchaseItem can`t read " + purchaseInfo, e);
            return null;
        }
    }
}
