/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service: see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Amazon's response also reports unavailable skus and user data; this stub has neither.
 */
public class ProductDataResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mProductData = productData;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    /** The products found, by sku; unknown skus are left out. */
    public Map<String, Product> getProductData() {
        return mProductData;
    }
}
