/*
 * Callback interface through which a billing reports its product list and each purchase's outcome
 * to the engine's code.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * Receives the results of a billing. The engine's scripts hand it in through
 * MRGSBilling.setDelegate.
 */
public interface MRGSBillingDelegate {

    /**
     * productList is null when the store could not be asked.
     */
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> productList);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    /**
     * item is null when the failure concerns no known product.
     */
    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer);
}
