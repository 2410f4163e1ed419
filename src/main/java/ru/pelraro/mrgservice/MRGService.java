/*
 * Holds the application context in a static field for the other classes, and turns a finished
 * purchase into a nested request map for MRGSTransferManager.addToSendingBuffer. setAppContext has
 * to run before getAppContext or getSharedPreferences, since the field starts as null.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The MRGS service: the app's context for the billing classes, and the purchase statistics.
 */
public class MRGService {
    private static Context _appContext = null;
    private static MRGService _instance = null;

    /**
     * Called once at the app's start.
     */
    public static void setAppContext(Context context) {
        // Stores the application context rather than the one passed in, so an activity given here
        // is not kept alive by this static field.
        _appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return _appContext;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        // MODE_PRIVATE keeps the file readable only by this app; a null _appContext throws here.
        return _appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized MRGService instance() {
        if (_instance == null) {
            _instance = new MRGService();
        }
        return _instance;
    }

    /**
     * Sends a completed purchase to the billing server's statistics.
     */
    public void purchaseInfo(MRGSPurchaseItem item) {
        if (item == null) {
            return;
        }
        MRGSMap GETParams = new MRGSMap();
        GETParams.put("action", "PurchaseInfo");
        MRGSMap POSTParams = new MRGSMap();
        POSTParams.put("productIdentifier", item.sku);
        POSTParams.put("price", item.price);
        POSTParams.put("transactionId", item.transactionId);
        POSTParams.put("platform", "Android");
        // The buffer takes one map with a "GET" part naming the action and a "POST" part carrying
        // the purchase fields, the same shape the billing test builds by hand.
        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", GETParams);
        params2Send.put("POST", POSTParams);
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    /**
     * Reports a purchase to the MAT (Mobile App Tracking) attribution service, which this app does
     * not carry: it is logged only.
     */
    public void purchaseInfoMAT(MRGSPurchaseItem item, String data, String signature) {
        MRGSLog.v("MAT purchase " + item.sku + " " + item.price + " " + item.transactionId);
    }
}
