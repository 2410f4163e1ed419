/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service: see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
