/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service: see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

/**
 * Amazon's also gives product type and dates.
 */
public class Receipt {
    private final String mReceiptId;
    private final String mSku;

    public Receipt(String receiptId, String sku) {
        mReceiptId = receiptId;
        mSku = sku;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }
}
