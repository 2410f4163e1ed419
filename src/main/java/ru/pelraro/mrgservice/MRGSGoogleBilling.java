/*
 * Connects to the Google Play In-App Billing service through a bound AIDL interface and wraps its
 * product lookup, buy, restore and consume calls behind a singleton. Binder calls run on
 * background threads started by MRGSThreadUtil and are serialized on mServiceLock. Most results
 * come back as Messages tagged in arg1, and _handler turns them into delegate callbacks on the
 * thread that created it. A purchase starts in buyItem, which stores a PendingIntent and launches
 * MRGSGoogleBillingActivity; purchaseComplete(int,int,Intent) takes the activity result, builds a
 * receipt and queues it for the server through MRGSTransferManager. The overridden requestSuccess
 * and requestFail take the server's answer, and on success the item is consumed and the delegate
 * told; product details are cached in _products, which several threads share.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class for work with Google In-App Billing
 *
 */
public class MRGSGoogleBilling extends MRGSBilling {
    
    /**
     * Request code that purchaseComplete(int,int,Intent) requires; any other code sends it
     * straight to the fatal-error failure branch.
     */
    public static final int RC_REQUEST = 124723;

    /**
     * Values compared with the RESPONSE_CODE entry of service bundles and result intents; any code
     * other than OK goes to a failure path that reports the raw number.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0; // success
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // user pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // this billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // invalid arguments provided to the API. This error can also
    // indicate that the application was not correctly signed or
    // properly set up for In-app Billing in Google Play, or does not
    // have the necessary permissions in its manifest
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned


    /**
     * Tags carried in Message.arg1, not in Message.what, so handleMessage switches on arg1 to pick
     * the delegate callback or the activity launch.
     */
    private static final int HANDLER_TYPE_LOAD_PRODUCTS = 1000;
    private static final int HANDLER_TYPE_BUY_ITEM = 1001;
    private static final int HANDLER_TYPE_PURCHASE_COMPLETE = 1002;
    private static final int HANDLER_TYPE_PURCHASE_FAIL = 1003;

    /**
     * Cap on ServiceConnection objects created by serviceImplement; onServiceConnected resets the
     * counter to 0, so the cap only stops repeated attempts that never connect.
     */
    private static final int implementsMaxTryCounter = 30;

    /* 
     * Instance
     */
    static MRGSGoogleBilling _instance = null;

    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected; the methods
     * that reach the service test it for null first, and several of them call serviceImplement
     * when it is null.
     */
    private IInAppBillingService _mService = null;
    /**
     * Connection handed to bindService and later to unbindService in destroy;
     * onServiceDisconnected sets it to null so the next serviceImplement builds a new one.
     */
    private ServiceConnection _mServiceConn = null;
    /**
     * Every call on _mService in this class runs inside synchronized on this lock, so concurrent
     * background runnables reach the binder one call at a time.
     */
    private final Object mServiceLock = new Object();
    
    
    /**
     * Read by the handler callback and by getProductsInfo without a null check, so setDelegate has
     * to be called before any result arrives.
     */
    private MRGSBillingDelegate _delegate = null;

    /**
     * Keyed by the sku parsed from the service response; ConcurrentHashMap because background
     * runnables write it while caller threads read it, and it rejects null keys and values.
     */
    private final Map<String, MRGSPurchaseItem> _products = new ConcurrentHashMap<String, MRGSPurchaseItem>();

    /**
     * Pending intent для покупки
     */
    public PendingIntent _pendingIntent = null;

    /**
     * Счётчик попыток подключения к системному сервису<br>
     * {@link #implementsMaxTryCounter} - максимальное количество попыток
     */
    private int implementsTryCounter = 0;

    /**
     * Хэндлер для обработки сообщений из фоновых потоков
     */
    Handler _handler = null;

    /**
     * Create singleton instance of class for work with Google In-App Billing
     * 
     * @return singleton instance of MRGSGoogleBilling
     */
    public static synchronized MRGSGoogleBilling instance() {
        // Runs under the class lock, so only one instance is built. The handler is created before
        // the bind, and Handler(callback) attaches to the calling thread's Looper, so the first
        // caller needs a Looper and later callbacks run on that thread.
        if (_instance == null) {
            _instance = new MRGSGoogleBilling();
            _instance.initHandler();
            // Binding is asynchronous, so _mService is still null when this returns and its false
            // result is ignored here.
            _instance.serviceImplement();
        }
        return _instance;
    }

    /**
     * Check if Google Play billing service is available.
     * 
     * @param context
     *            {@link Context}
     * @return true if this device supports google billing
     */
    public static boolean isBillingAvailable(Context context) {
        // Returns true when at least one installed service answers the billing BIND action. Unlike
        // serviceImplement, this intent sets no package, so any matching service counts.
        boolean result = false;
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        if (packageManager != null) {
            List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
            if (!list.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /* ------ IMPLEMENTATIONS ------ */
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Builds the callback that turns background Messages into delegate calls on the handler's
     * thread.
     */
    private void initHandler() {
        Handler.Callback callback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Returning true marks a message as handled; false lets Handler fall back to its
                // own handleMessage, so a malformed message reaches no delegate.
                switch (msg.arg1) {
                case HANDLER_TYPE_LOAD_PRODUCTS:
                    // The element type cannot be checked at run time; getProductsInfo is the
                    // sender of this tag and always puts an ArrayList of MRGSPurchaseItem here.
                    if (msg.obj != null && msg.obj instanceof ArrayList<?>) {
                        @SuppressWarnings("unchecked")
                        ArrayList<MRGSPurchaseItem> purchaseList = (ArrayList<MRGSPurchaseItem>) msg.obj;
                        _delegate.loadProductsDidFinished(_instance, purchaseList);
                        return true;
                    }
                    break;
                case HANDLER_TYPE_BUY_ITEM:
                    // The activity is started from the application context, which is why
                    // FLAG_ACTIVITY_NEW_TASK is needed. buyItem stores _pendingIntent before it
                    // sends this message.
                    Intent intent = new Intent(MRGService.getAppContext(), MRGSGoogleBillingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MRGSPurchaseItem item = null;
                    // When obj is not an item the activity still starts, only without the "sku"
                    // extra.
                    if (msg.obj != null && msg.obj instanceof MRGSPurchaseItem) {
                        item = (MRGSPurchaseItem) msg.obj;
                        intent.putExtra("sku", item.sku);
                    }
                    MRGSPayLog.log("HANDLER_TYPE_BUY_ITEM", "Start Activity ", item);
                    MRGService.getAppContext().startActivity(intent);
                    return true;
                case HANDLER_TYPE_PURCHASE_COMPLETE:
                    // Needs both a non-null item and an "answer" string in the data bundle;
                    // requestSuccess supplies both.
                    if (msg.obj != null && msg.obj instanceof MRGSPurchaseItem && msg.getData() != null && msg.getData().containsKey("answer")) {
                        MRGSPurchaseItem itemPC = (MRGSPurchaseItem) msg.obj;
                        String answerPC = msg.getData().getString("answer");
                        _delegate.purchaseComplete(_instance, itemPC, answerPC);
                        return true;
                    }
                    break;
                case HANDLER_TYPE_PURCHASE_FAIL:
                    // A null item is accepted here because requestFail passes null whenever no sku
                    // is known, such as errors raised before a product is resolved.
                    if ((msg.obj == null || msg.obj instanceof MRGSPurchaseItem) && msg.getData() != null && msg.getData().containsKey("answer")) {
                        MRGSPurchaseItem itemPF = (MRGSPurchaseItem) msg.obj;
                        String answerPF = msg.getData().getString("answer");
                        _delegate.purchaseFail(_instance, itemPF, answerPF);
                        return true;
                    }
                    break;
                }
                return false;
            }
        };
        _handler = new Handler(callback);
    }

    /**
     * Get _mService object
     * 
     * @return true if success, else false
     */
    boolean serviceImplement() {
        // Creates a connection only when none exists and the try counter is below the cap, then
        // calls bindService each time. The result only tells whether a binder is already
        // connected. For example, with the counter at 29 a new connection is built and the counter
        // becomes 30; after a later disconnect with the counter still at 30, no new connection is
        // created.
        _instance = this;
        
        if (_mServiceConn == null) {
            if (implementsTryCounter < implementsMaxTryCounter) {
                implementsTryCounter++;
                _mServiceConn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // asInterface wraps the raw IBinder; a non-null proxy counts as a
                        // successful connection and clears the retry counter.
                        _mService = IInAppBillingService.Stub.asInterface(service);
                        if (_mService != null) {
                            implementsTryCounter = 0;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Clearing both fields lets the next serviceImplement create and bind a
                        // fresh connection.
                        _mService = null;
                        _mServiceConn = null;
                    }
                };
            }
        }
        try {
            Context context = MRGService.getAppContext();
            if (context != null) {
                // setPackage makes the intent explicit, which bindService requires from Android
                // 5.0 on, and limits the bind to the Play Store's service; BIND_AUTO_CREATE starts
                // the service if needed.
                context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                        _mServiceConn, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            // A failed bind is only logged; the method then returns false unless an earlier bind
            // already set _mService.
            MRGSLog.error("MRGSGoogleBilling serviceImplevemt error - " + e.getMessage(), e);
        }
        if (_mService == null)
            return false;
        return true;
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        // Cache lookup only, with no service call; an sku that was never loaded gives null.
        if (_products.containsKey(sku)) {
            return _products.get(sku);
        }
        return null;
    }

    /**
     * Get and cache information about product from server in current thread.
     * 
     * @param sku
     *            product ID
     * @return MRGSPurchaseItem object class representation purchase product
     */
    private MRGSPurchaseItem getProductInfoSync(String sku) {
        // Blocks on the binder, so its callers run it on background threads. A cache hit returns
        // at once. When disconnected it starts a rebind and returns null, because item is still
        // null after the cache miss.
        if (sku == null) return null;
        MRGSPurchaseItem item = getProductInfo(sku);
        if (item != null) {
            return item;
        }
        if (_mService == null) {
            MRGSLog.error("Error:_mService is null! Can`t bind service");
            serviceImplement();
            return item;
        }

        Bundle querySkus = new Bundle();
        ArrayList<String> productList = new ArrayList<String>();
        productList.add(sku);
        querySkus.putStringArrayList("ITEM_ID_LIST", productList);
        Bundle skuDetails = null;
        try {
            synchronized (mServiceLock) {
                // API version 3 with type "inapp"; the bundle holds RESPONSE_CODE and, on success,
                // DETAILS_LIST as JSON strings.
                skuDetails = _mService.getSkuDetails(3, MRGService.getAppContext().getPackageName(), "inapp", querySkus);
            }
        } catch (RemoteException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        } catch (Throwable e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        // -1 stands for a missing bundle or code and never equals OK. The value is turned into
        // text and parsed, so an Integer 0 becomes "0" and then 0.
        int response = -1;
        if (skuDetails != null && skuDetails.containsKey("RESPONSE_CODE")) {
            response = Integer.parseInt(skuDetails.get("RESPONSE_CODE").toString());
        }
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            // Only one sku was queried, so only the first detail entry is used.
            if (responseList != null && responseList.size() > 0) {
                item = MRGSPurchaseItem.createWithPurchaseInfo(responseList.get(0));
            }
        }
        MRGSPayLog.log("getProductInfo", "Sku = " + sku + " SkuDetail = " + MRGSPayLog.convert(skuDetails), item);
        // The cache key is the sku parsed from the response, not the sku that was requested.
        if (item != null) {
            _products.put(item.sku, item);
        }
        return item;
    }

    /**
     * Add to list of _products information about _products by server in background thread.
     * After load information calls loadProductsDidFinished(...) from MRGSBillingDelegate instance.
     * 
     * @param skuList
     *            list of product IDs
     */
    @Override
    public void getProductsInfo(final ArrayList<String> skuList) {

        // When disconnected, only a rebind is started and the delegate gets no
        // loadProductsDidFinished call, so the caller has to ask again later.
        if (_mService == null) {
            MRGSLog.error("Error:_mService is null! Can`t bind service");
            serviceImplement();
            return;
        }
        if (skuList == null) {
            // A null list is reported synchronously on the caller's thread; every other outcome is
            // delivered later through the handler or from the background thread.
            _delegate.loadProductsDidFinished(_instance, null);
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<MRGSPurchaseItem> purchaseList = new ArrayList<MRGSPurchaseItem>();
                // the cache is reset once, so products of earlier chunks stay cached
                boolean productsCleared = false;
                // Queries go out in chunks of 15 skus. For example, 32 skus become the ranges
                // [0,15), [15,30) and [30,32): three getSkuDetails calls.
                for (int i = 0; i < skuList.size(); i += 15) {
                    Bundle querySkus = new Bundle();
                    int toIndex = Math.min(i + 15, skuList.size());
                    // subList is a view, so it is copied into a new ArrayList before being put
                    // into the Bundle.
                    ArrayList<String> sublist = new ArrayList<String>(skuList.subList(i, toIndex));
                    querySkus.putStringArrayList("ITEM_ID_LIST", sublist);
                    Bundle skuDetails = null;
                    try {
                        synchronized (mServiceLock) {
                            skuDetails = _mService.getSkuDetails(3, MRGService.getAppContext().getPackageName(), "inapp", querySkus);
                        }
                    } catch (RemoteException e) {
                        Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                        // On an exception the delegate is called directly from this background
                        // thread with null, and items gathered from earlier chunks are not
                        // delivered.
                        _delegate.loadProductsDidFinished(_instance, null);
                        return;
                    } catch (Throwable e) {
                        Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                        _delegate.loadProductsDidFinished(_instance, null);
                        return;
                    }

                    int response = -1;
                    if (skuDetails.containsKey("RESPONSE_CODE")) {
                        response = Integer.parseInt(skuDetails.get("RESPONSE_CODE").toString());
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        // Clearing waits for the first successful chunk, so if every chunk fails
                        // the earlier cache is kept.
                        if (!productsCleared) {
                            _products.clear();
                            productsCleared = true;
                        }
                        if (responseList != null) {
                            for (String responsePurchase : responseList) {
                                MRGSPurchaseItem purchase = MRGSPurchaseItem.createWithPurchaseInfo(responsePurchase);
                                purchaseList.add(purchase);
                                _products.put(purchase.sku, purchase);
                            }
                        }
                    } else {
                        // A failed chunk is only logged; the loop goes on, so the delivered list
                        // can be partial.
                        Log.e(MRGSLog.LOG_TAG, "getProductsInfo - " + skuList + " RESPONSE_CODE = " + response);
                        MRGSPayLog.log("getProductsInfo", "SkuList = " + skuList + " RESPONSE_CODE = " + response);
                    }
                }
                // The list goes to the delegate through the handler thread; it is empty when no
                // chunk succeeded.
                Message msg = new Message();
                msg.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
                msg.obj = purchaseList;
                _handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void buyItem(String sku) {
        // Defaults the product type to "inapp", the same type the product queries use.
        buyItem(sku, "inapp");
    }

    @Override
    public void buyItem(String sku, String type) {
        // Only sku and type are set on this item; price, title and description are left as the
        // constructor made them.
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = sku;
        item.type = type;
        buyItem(item);
    }

    @Override
    public void buyItem(final MRGSPurchaseItem purchase) {
        MRGSPayLog.log("buyItem", " begin ", purchase);
        // serviceImplement returns false right after starting a bind, because connecting is
        // asynchronous, so a first call while disconnected fails and a later call can succeed.
        if (_mService == null) {
            if (!serviceImplement()) {
                MRGSPayLog.log("buyItem", "IInAppBillingService is (null)", purchase);
                requestFail("[MRGS] IInAppBillingService is null! Can`t bind service", "", null);
                return;
            }
        }

        // Current user's id is sent as developer payload
        String userId = null;
        // The developer payload is the current user's "userId", used only when "slot" parses to a
        // positive integer. For example, slot "2" with userId "abc" gives payload "abc", while
        // slot "0" or no user ends in the failure below.
        MRGSMap user = MRGSUsers.instance().getCurrentUser();
        if (user != null) {
            if (user.objectForKey("slot") != null
                    && Integer.parseInt(user.objectForKey("slot").toString()) > 0) {
                userId = user.objectForKey("userId").toString();
            }
        }
        MRGSPayLog.log("buyItem", "UserId for payment is " + userId, purchase);
        if (userId == null) {
            requestFail("[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        // The null check comes after the user lookup. The empty itemId makes requestFail report a
        // null item.
        if (purchase == null) {
            requestFail("[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        final String developerPayload = userId;
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Bundle buyIntentBundle = null;
                try {
                    synchronized (mServiceLock) {
                        MRGSPayLog.log("buyItem Thread", "call IInAppBillingService.getBuyIntent(3, " + MRGService.getAppContext().getPackageName()
                                + ", " + purchase.sku + ", " + purchase.type + ", " + developerPayload + ");");
                        // Uses version 3, the app's package name, the item's sku and type, and the
                        // user id as payload; on success the bundle carries a PendingIntent under
                        // BUY_INTENT.
                        buyIntentBundle = _mService.getBuyIntent(3, MRGService.getAppContext().getPackageName(), purchase.sku, purchase.type, developerPayload);
                        MRGSPayLog.log("buyItem Thread", "IInAppBillingService.getBuyIntent return " + ((buyIntentBundle == null) ? "(null)" : MRGSPayLog.convert(buyIntentBundle)));
                    }
                } catch (RemoteException e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    MRGSPayLog.log("buyItem", "RemoteExeption " + e);
                    requestFail("[Billing] RemoteExeption " + e, "", null);
                    return;
                } catch (Throwable t) {
                    MRGSPayLog.log("buyItem", "Throwable " + t);
                    requestFail("[Billing] Throwable " + t, "", null);
                    return;
                }
                if (buyIntentBundle == null) {
                    requestFail("[MRGS] buyIntentBundle is null", "", null);
                    return;
                }
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                MRGSPayLog.log("buyItem", "RESPONSE_CODE is " + response, purchase);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // The field is assigned before the message is sent, so the handler and the
                    // activity it starts see the new intent.
                    _pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    Message msg = new Message();
                    msg.arg1 = HANDLER_TYPE_BUY_ITEM;
                    msg.obj = purchase;
                    _handler.sendMessage(msg);
                } else {
                    // The empty itemId means the delegate receives a null item with this message.
                    requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + response, "", null);
                }
            }
        });
    }

    @Override
    public void restoreTransaction() {
        // Pages through the purchases the service reports as owned and runs each one through
        // purchaseComplete, which sends its receipt to the server again. Unlike the other entry
        // points, a missing connection here only logs and does not rebind.
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (_mService == null) {
                    MRGSLog.error("Error:_mService is null! Can`t bind service");
                    return;
                }
                Bundle ownedItems = null;
                String token = null;
                try {
                    // A null token asks for the first page; the loop continues while the service
                    // returns a continuation token.
                    do {
                        synchronized (mServiceLock) {
                            ownedItems = _mService.getPurchases(3, MRGService.getAppContext().getPackageName(), "inapp", token);
                        }
                        if (ownedItems != null) {
                            int response = ownedItems.getInt("RESPONSE_CODE");
                            if (response == BILLING_RESPONSE_RESULT_OK) {
                                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                                if (purchaseDataList != null && signatureList != null) {
                                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                                        // Data and signature lists are paired by index.
                                        purchaseComplete(purchaseDataList.get(i), signatureList.get(i));
                                    }
                                }
                            }
                            MRGSPayLog.log("restoreTransaction", "token = " + token + " ownedItems = " + MRGSPayLog.convert(ownedItems));
                            // A null token ends the loop after this page.
                            token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        }
                    } while (token != null);
                } catch (RemoteException e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    MRGSPayLog.log("restoreTransaction", "RemoteExeption " + e);
                } catch (Throwable e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    MRGSPayLog.log("restoreTransaction", "Throwable " + e);
                }
            }
        });
    }

    /**
     * Consume purchase.
     * 
     * @param item
     *            configured MRGSPurchaseItem object
     * 
     */
    private void consumeBuyedItem(final MRGSPurchaseItem item) {
        // Checks the connection and the item on the caller's thread, then in the background reads
        // the first page of owned purchases, finds each entry whose sku matches, takes its
        // purchaseToken from the JSON data and consumes it.
        if (_mService == null) {
            MRGSLog.error("Error:_mService is null! Can`t bind service");
            return;
        }
        if (item == null) {
            MRGSLog.error("Error:can`t consume, item is null!");
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Bundle ownedItems = null;
                int response = -1;
                try {
                    synchronized (mServiceLock) {
                        // A null continuation token means only the first page of owned purchases
                        // is searched.
                        ownedItems = _mService.getPurchases(3, MRGService.getAppContext().getPackageName(), "inapp", null);
                    }
                } catch (RemoteException e) {
                    MRGSPayLog.log("consumeBuyedItem", "RemoteException on getPurchases " + e, item);
                    MRGSPayLog.setSendForce();
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    return;
                } catch (Throwable e) {
                    MRGSPayLog.log("consumeBuyedItem", "Throwable " + e);
                    MRGSPayLog.setSendForce();
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    return;
                }
                if (ownedItems != null) {
                    response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        if (ownedSkus != null && purchaseDataList != null) {
                            for (int i = 0; i < ownedSkus.size(); i++) {
                                // The sku list and the data list share indexes, so index i of both
                                // describes the same purchase.
                                if (ownedSkus.get(i).equals(item.sku)) {
                                    try {
                                        MRGSMap info = (MRGSMap) MRGSJson.mapWithString(purchaseDataList.get(i));
                                        String token = info.valueForKey("purchaseToken").toString();
                                        synchronized (mServiceLock) {
                                            // The consume result is only logged; nothing later in
                                            // this class depends on it.
                                            response = _mService.consumePurchase(3, MRGService.getAppContext().getPackageName(), token);
                                            MRGSPayLog.log("consumePurchase", "Response code: " + response);
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        MRGSPayLog.log("consumeBuyedItem", "RemoteException on consumePurchase " + e, item);
                                        MRGSPayLog.setSendForce();
                                    } catch (Throwable e) {
                                        MRGSPayLog.log("consumeBuyedItem", "Throwable " + e, item);
                                        MRGSPayLog.setSendForce();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Process data after Purchase Intent complete.
     * Call this method in Activity method onActivityResult(int requestCode, int resultCode, Intent data)
     * 
     * @param requestCode
     *            requestCode, passed into Activity onActivityResult(int requestCode, int resultCode,
     *            Intent data) method
     * @param resultCode
     *            resultCode, passed into Activity onActivityResult(int requestCode, int resultCode,
     *            Intent data) method
     * @param data
     *            data, passed into Activity onActivityResult(int requestCode, int resultCode,
     *            Intent data) method
     * */
    void purchaseComplete(int requestCode, int resultCode, Intent data) {
        // Example: requestCode RC_REQUEST, resultCode RESULT_OK and no RESPONSE_CODE extra gives
        // responseCode OK and takes the success path; null data takes the fatal-error branch.
        if (requestCode == RC_REQUEST && data != null) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A missing RESPONSE_CODE extra counts as OK.
            int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            // The same key the buy handler put on the activity intent; it is used only to find the
            // cached item for failure reports.
            String sku = data.getStringExtra("sku");

            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                purchaseComplete(purchaseData, dataSignature);
            } else {
                // Cache-only lookup, so an sku that is not cached gives the delegate a null item.
                MRGSPurchaseItem item = getProductInfo(sku);
                // RESULT_CANCELED with code 1 is reported as a user cancel and any other code as a
                // billing error; any other activity result is reported with both values.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                        requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED", item);
                    } else {
                        requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode, item);
                    }
                } else {
                    requestFail("[Billing] Ошибка при покупке Activity.resultCode = " + resultCode + " RESPONSE_CODE = " + responseCode, item);
                }
            }
        } else {
            // The empty itemId gives the delegate a null item.
            requestFail("[FatalInternalError] RequestCode is " + requestCode, "", null);
        }
    }

    /**
     * Sends purchase information to the server for statistics only.
     * 
     * @param purchaseData
     *            String data of the purchase
     * @param dataSignature
     *            String signature of the purchase
     */
    public void sendPaymentInfo(String purchaseData, String dataSignature) {
        // Takes the same path as a completed purchase; the true flag travels to the server as
        // PAYMENT_STAT_ONLY.
        purchaseComplete(purchaseData, dataSignature, true);
    }

    /**
     * Processes a completed purchase and sends its receipt to the server.
     * 
     * @param purchaseData
     *            String data from Intent
     * @param dataSignature
     *            String signature from Intent
     */
    private void purchaseComplete(final String purchaseData, final String dataSignature) {
        // statOnly false marks a real completion rather than statistics only.
        purchaseComplete(purchaseData, dataSignature, false);
    }

    /**
     * Processes a completed purchase and sends its receipt to the server, only stat if third argument is true
     * 
     * @param purchaseData
     *            String data from Intent
     * @param dataSignature
     *            String signature from Intent
     * @param statOnly
     *            send the payment for statistics only
     */
    private void purchaseComplete(final String purchaseData, final String dataSignature, final boolean statOnly) {
        // All work runs in the background because getProductInfoSync below may block on the
        // binder.
        MRGSLog.function(true);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log("purchaseComplete", "Data = " + purchaseData + " Signature = " + dataSignature);
                if (purchaseData == null || dataSignature == null) {
                    requestFail("[Billing] Ошибка при покупке data or signature is null", "", null);
                    return;
                }

                MRGSMap purchaseInfo = (MRGSMap) MRGSJson.mapWithString(purchaseData);

                MRGSPayLog.log("purchaseComplete", " Get purchaseInfo from " + purchaseData + " result " + purchaseInfo);
                if (purchaseInfo == null) {
                    requestFail("[Billing] Ошибка при покупке item is null", "", null);
                    return;
                }
                Object objectPurchaseState = purchaseInfo.valueForKey("purchaseState");
                // Any purchaseState that is present passes the check below; only a missing one,
                // left at -1, fails it. For example, purchaseState 0 gives resultCode 0 and the
                // flow goes on.
                int resultCode = -1;
                if (objectPurchaseState != null) {
                    resultCode = Integer.parseInt(objectPurchaseState.toString());
                }
                MRGSLog.vp("purchaseData = " + purchaseData);
                MRGSLog.vp("dataSignature = " + dataSignature);
                MRGSLog.vp("purchaseInfo = " + purchaseInfo);
                MRGSMap map = new MRGSMap();
                map.addObject("signature", dataSignature);
                map.addObject("data", purchaseData);
                // The receipt is a JSON object holding the raw signature and the raw purchase data
                // string.
                final String receipt = MRGSJson.stringWithMap(map);

                final String productId = purchaseInfo.valueForKey("productId").toString();

                // Looks in the cache first, then asks the service; a failure in both ends the flow
                // below.
                final MRGSPurchaseItem purchaseItem = getProductInfoSync(productId);
                MRGSPayLog.log("purchaseComplete", "ResultCode = " + resultCode + " receipt = " + receipt, purchaseItem);
                if (purchaseItem == null || receipt == null || resultCode == -1) {
                    requestFail("[Billing] Ошибка при покупке item is " + ((purchaseItem == null) ? "null for " + productId : "not null") + ", receipt is "
                            + ((receipt == null) ? "null" : "not null") + " result code is " + resultCode, purchaseItem);
                    return;
                }
                // For this sku the transaction id is built from MRGS.generateUniqueId() and
                // MRGS.timeUnix() rather than read from orderId.
                if (purchaseItem.sku.equals("android.test.purchased")) {
                    purchaseItem.transactionId = MRGS.generateUniqueId() + MRGS.timeUnix();
                } else {
                    purchaseItem.transactionId = purchaseInfo.valueForKey("orderId").toString();
                }
                // The purchase state is kept on the cached item, which requestSuccess later looks
                // up by sku.
                purchaseItem.resultCode = resultCode;

                // Called before the server request is built, with the raw data and signature.
                MRGService.instance().purchaseInfoMAT(purchaseItem, purchaseData, dataSignature);

                // transactionReceipt - Raw receipt from market
                // transactionIdentifier - SKU
                // transactionId - OrderId
                // localizedDescription
                // localizedTitle
                // price
                // productIdentifier
                // platform = "Android"

                MRGSMap productInfo = new MRGSMap();
                // Product details come from the cached item, so they are present only for items
                // that were loaded through getSkuDetails.
                productInfo.put("localizedDescription", purchaseItem.description);
                productInfo.put("localizedTitle", purchaseItem.title);
                productInfo.put("price", purchaseItem.price);
                productInfo.put("productIdentifier", purchaseItem.sku);

                MRGSMap params2Send = new MRGSMap();

                // The query part of the request: action "BankCheckReceipt" with the sku under
                // "sq".
                MRGSMap GETParams = new MRGSMap();
                GETParams.put("action", "BankCheckReceipt");
                GETParams.put("sq", purchaseItem.sku);
                params2Send.put("GET", GETParams);

                // The body holds the receipt, the sku, the transaction id, the product details and
                // the platform and billing labels.
                MRGSMap POSTParams = new MRGSMap();
                POSTParams.put("transactionReceipt", receipt);
                POSTParams.put("transactionIdentifier", purchaseItem.sku);
                POSTParams.put("transactionId", purchaseItem.transactionId);
                POSTParams.put("product", productInfo);
                POSTParams.put("platform", "Android");
                POSTParams.put("billing", "google");
                // For purchases started by buyItem, developerPayload is the user id passed to
                // getBuyIntent.
                if (purchaseInfo.containsKey("developerPayload")) {
                    POSTParams.put("userId", purchaseInfo.valueForKey("developerPayload"));
                }

                params2Send.put("POST", POSTParams);

                // Sending flags travel with the request under SENDING_PARAMS; only
                // PAYMENT_STAT_ONLY varies, taking statOnly.
                MRGSMap sendingParams = new MRGSMap();
                sendingParams.put("SEND_NOW", true);
                sendingParams.put("SECURE", true);
                sendingParams.put("PAYMENT_STAT_ONLY", statOnly);
                params2Send.put("SENDING_PARAMS", sendingParams);

                MRGSLog.vp("billing params2Send = " + params2Send);
                // The request is queued, not sent inline; the delegate is not notified here but in
                // requestSuccess or requestFail.
                MRGSTransferManager.addToSendingBuffer(params2Send);
                MRGSLog.v("информация о товаре отправлена");
            }
        });
    }

    /**
     * Process data after purchase intent of request to server successfully complete.
     * Save information about purchase, consume purchase to release track and call delegate methods.
     * This method consume purchase by MRGSGoogleBilling, track informs as STAT and call delegate method.
     * 
     * @param answer
     *            server answer
     */
    @Override
    void requestSuccess(final String answer, final String itemId, final MRGSMap originalParams) {

        MRGSLog.function(true);
        // A cached item is handled on the caller's thread; otherwise the lookup, which can block,
        // moves to a background thread first.
        final MRGSPurchaseItem item = getProductInfo(itemId);
        if (item != null) {
            requestSuccess(answer, item);
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPurchaseItem item = MRGSGoogleBilling.this.getProductInfoSync(itemId);
                requestSuccess(answer, item);
            }
        });
    }

    /**
     * Process data after purchase intent of request to server successfully complete.
     * Save information about purchase, consume purchase to release track and call delegate methods.
     * This method consume purchase by MRGSGoogleBilling, track informs as STAT and call delegate method.
     * 
     * @param answer
     *            server answer
     */
    private void requestSuccess(String answer, MRGSPurchaseItem item) {
        // Starts the asynchronous consume first, then records the purchase through MRGService,
        // clears the pay log and posts the completion. With a null item, consumeBuyedItem only
        // logs.
        consumeBuyedItem(item);
        MRGService.instance().purchaseInfo(item);

        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);
        Message msg = new Message();
        msg.arg1 = HANDLER_TYPE_PURCHASE_COMPLETE;
        msg.obj = item;
        msg.setData(bundle);
        MRGSPayLog.instance().clear();
        _handler.sendMessage(msg);
    }

    /**
     * Process data after purchase intent of request to server was fail and call delegate method purchaseFail(...);
     * 
     * @param answer
     *            server answer
     */
    @Override
    void requestFail(final String answer, final String itemId, final MRGSMap originalParams) {
        MRGSLog.function(true);
        // A null or empty itemId skips any lookup and reports a null item.
        if (itemId == null || itemId.length() == 0) {
            requestFail(answer, null);
            return;
        }
        // Same order as requestSuccess: cache first, then a background lookup that may block.
        final MRGSPurchaseItem item = getProductInfo(itemId);
        if (item != null) {
            requestFail(answer, item);
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPurchaseItem item = MRGSGoogleBilling.this.getProductInfoSync(itemId);
                requestFail(answer, item);
            }
        });
    }

    /**
     * Process data after purchase intent of request to server was fail and call delegate method purchaseFail(...);
     * 
     * @param answer
     *            server answer
     */
    private void requestFail(String answer, MRGSPurchaseItem item) {
        // Only logs, reports the answer through the pay log and posts a message, so any thread can
        // call it; the delegate runs on the handler's thread.
        MRGSLog.error("Billing " + answer);
        MRGSPayLog.log("uploadFinished", "Answer from server " + answer, item);
        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);
        MRGSPayLog.instance().sendToServer(answer);
        Message msg = new Message();
        msg.arg1 = HANDLER_TYPE_PURCHASE_FAIL;
        msg.obj = item;
        msg.setData(bundle);
        _handler.sendMessage(msg);
    }

    /**
     * Call when object restore.
     */
    @Override
    public void onResume() {
        // Rebinds when the connection was lost or never made.
        if (_mService == null) {
            serviceImplement();
        }
    }

    /**
     * Call when object pause.
     */
    @Override
    public void onPause() {
    }

    /**
     * Unbinds the connection and drops the singleton, so the next instance() builds a new object
     * with a new handler and a new connection.
     */
    void destroy() {
        if (_mServiceConn != null) {
            MRGService.getAppContext().unbindService(_mServiceConn);
        }
        _instance = null;
    }
}
