/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service: see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

/**
 * Amazon's also gives a marketplace.
 */
public class UserData {
    private final String mUserId;

    public UserData(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
