/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service: see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

/** Names one request; its response carries the same object. */
public final class RequestId {
}
