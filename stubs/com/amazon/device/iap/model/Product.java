/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service: see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

public class Product {
    private final String mSku;
    private final ProductType mProductType;
    private final String mTitle;
    private final String mDescription;
    private final Price mPrice;

    public Product(String sku, ProductType productType, String title, String description, Price price) {
        mSku = sku;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Price getPrice() {
        return mPrice;
    }
}
