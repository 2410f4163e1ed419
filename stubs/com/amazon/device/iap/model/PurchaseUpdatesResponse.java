/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service: see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Amazon's also has a request id and hasMore for paging; neither is here.
 */
public class PurchaseUpdatesResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;
    private final List<Receipt> mReceipts;
    private final UserData mUserData;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts, UserData userData) {
        mRequestStatus = requestStatus;
        mReceipts = receipts;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    public UserData getUserData() {
        return mUserData;
    }
}
