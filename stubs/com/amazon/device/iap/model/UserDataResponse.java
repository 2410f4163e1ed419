/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service: see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

/** The answer to a user data request, which the app never makes. */
public class UserDataResponse {
}
