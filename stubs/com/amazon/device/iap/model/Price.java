/*
 * Stand-in for Amazon's in-app purchasing API (com.amazon.device.iap), a billing service: see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

public class Price {
    private final BigDecimal mValue;
    private final Currency mCurrency;

    public Price(BigDecimal value, Currency currency) {
        mValue = value;
        mCurrency = currency;
    }

    public BigDecimal getValue() {
        return mValue;
    }

    public Currency getCurrency() {
        return mCurrency;
    }
}
