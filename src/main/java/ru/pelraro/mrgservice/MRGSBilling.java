/*
 * Abstract base that MRGSGoogleBilling and MRGSAmazonBilling extend; MRGSTransferManager picks one
 * by the POST "billing" name and calls its requestSuccess or requestFail with the server's answer.
 * The public methods are what the engine calls, while the two callbacks are package-private, so
 * only ru.pelraro.mrgservice can reach them.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * A store's in-app billing. Each purchase's receipt is checked by the billing server, whose answer
 * MRGSTransferManager hands to requestSuccess or requestFail.
 */
public abstract class MRGSBilling {

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    /**
     * The product as loaded before, or null.
     */
    public abstract MRGSPurchaseItem getProductInfo(String sku);

    /**
     * Loads the products, then calls the delegate's loadProductsDidFinished.
     */
    public abstract void getProductsInfo(ArrayList<String> skuList);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String type);

    public abstract void buyItem(MRGSPurchaseItem purchase);

    /**
     * Sends the receipts of earlier purchases to the billing server again.
     */
    public abstract void restoreTransaction();

    public abstract void onResume();

    public abstract void onPause();

    /**
     * The billing server accepted the receipt of itemId. originalParams is what was sent.
     */
    abstract void requestSuccess(String answer, String itemId, MRGSMap originalParams);

    /**
     * The receipt of itemId was refused, with an answer that starts with "[SrvAns]", or got no
     * answer, or the purchase failed before it.
     */
    abstract void requestFail(String answer, String itemId, MRGSMap originalParams);
}
