/*
 * Connects the billing interface to the Amazon in-app purchasing service, with every service reply
 * coming through one listener that is registered when the singleton is first created. Product
 * lookups fill mProducts, which the purchase flow needs to turn a SKU into an item. A purchase
 * stores which app user owns the receipt in shared preferences, then a background thread builds a
 * receipt-check request and queues it, or reports success at once in sandbox mode. Restore takes
 * two steps: purchase updates are grouped by SKU, then a product lookup marked by
 * mRestoreRequestId sends its reply down the restore path. Delegate callbacks are moved onto the
 * main thread.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MRGSAmazonBilling extends MRGSBilling {
    static final String PAYLOG_TAG = "AmazonBilling ";
    /** store product info */
    private final Map<String, MRGSPurchaseItem> mProducts = new ConcurrentHashMap<String, MRGSPurchaseItem>();
    /** store info about purchases for restore in next onResponseForRestore call */
    private final Map<String, List<RestoreInfo>> mRestoreInfo = new ConcurrentHashMap<String, List<RestoreInfo>>();
    /**
     * Id of the product data request issued by a restore; the listener compares incoming replies
     * with it. It is null when no restore is pending and is reset after the restore reply is
     * handled.
     */
    private RequestId mRestoreRequestId;

    private static MRGSAmazonBilling mInstance = null;
    /**
     * Holds a UIDelegate once setDelegate has run; callbacks call it without a null check, so a
     * delegate must be set before any request is made.
     */
    private MRGSBillingDelegate mDelegate;

    /**
     * Name of the preferences file that maps a receipt id to the app user id that made the
     * purchase.
     */
    private static final String RECEIPT_PREFERENCES = "amazon.receipt.preferences";

    private MRGSAmazonBilling() {

    }

    /**
     * Synchronized so that concurrent first calls create one instance and register the listener
     * only once.
     */
    public static synchronized MRGSAmazonBilling instance() {
        if (mInstance == null) {
            mInstance = new MRGSAmazonBilling();

            mInstance.initListener();
        }

        return mInstance;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {

        // A null delegate is accepted; the wrapper then skips every callback.
        mDelegate = new UIDelegate(delegate);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String id) {

        // Returns an item only from the last successful product lookup; a null or empty id, or a
        // SKU that lookup did not include, gives null.
        if (id != null && id.length() != 0 && mProducts.containsKey(id)) {

            return mProducts.get(id);
        }
        else {

            return null;
        }
    }

    @Override
    public void getProductsInfo(ArrayList<String> idList) {
        // Duplicate ids collapse in the set; the reply arrives later in onProductDataResponse and
        // takes the normal lookup path because its request id differs from mRestoreRequestId.
        PurchasingService.getProductData(new HashSet<String>(idList));
    }

    @Override
    public void buyItem(String id) {

        PurchasingService.purchase(id);
    }
    

    @Override
	public void buyItem(String id, String type) {

        // The type argument is ignored; only the SKU is passed to the service.
        buyItem(id);
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchase) {

        buyItem(purchase.sku);
    }

    @Override
    public void restoreTransaction() {

        // Passing true asks for the full purchase history, not just the changes since the previous
        // call.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void onResume() {
        //stub
    }

    @Override
    public void onPause() {
        //stub
    }

    @Override
    void requestSuccess(String answer, String itemId, MRGSMap originalParams) {

        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);

        //remove request from amazon buffer
        Object oReceiptId = originalParams.getFromPath("POST", "transactionReceipt");
        // The receipt id is read back from the POST map built by validatePurchaseOnServer. Marking
        // it fulfilled and removing its stored owner means a later restore finds an empty owner
        // and does not validate it again.
        if (oReceiptId != null) {
            String receiptId = oReceiptId.toString();
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            removeReceiptUserInfo(receiptId);
        }

        MRGSPurchaseItem item = this.getProductInfo(itemId);
        // The pay log is cleared on success, while requestFail sends it to the server.
        MRGSPayLog.instance().clear();

        mDelegate.purchaseComplete(this, item, answer);
    }

    @Override
    void requestFail(String answer, String itemId, MRGSMap originalParams) {

        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);

        Object oReceiptId = null;
        if (originalParams != null) {
            oReceiptId = originalParams.getFromPath("POST", "transactionReceipt");
        }
        // Only answers tagged "[SrvAns]" remove the stored owner; after any other failure the
        // owner stays, so a later restore validates the receipt again.
        if (answer.startsWith("[SrvAns]") && oReceiptId != null) {

            String receiptId = oReceiptId.toString();
            removeReceiptUserInfo(receiptId);
        }

        MRGSPurchaseItem item = this.getProductInfo(itemId);

        MRGSPayLog.instance().sendToServer(answer);

        mDelegate.purchaseFail(this, item, answer);
    }

    private void initListener() {

        PurchasingService.registerListener(getContext(), new PurchasingListener() {

            @Override
            public void onUserDataResponse(UserDataResponse response) {
            }

            @Override
            public void onProductDataResponse(ProductDataResponse response) {

                // A product reply counts as a restore reply only if its id matches the stored one;
                // when mRestoreRequestId is null the comparison is false and the normal lookup
                // path runs.
                if (response.getRequestId().equals(mRestoreRequestId)) {

                    onResponseForRestore(response);
                }
                else {

                    onResponseForProductsInfo(response);
                }
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse response) {

                switch (response.getRequestStatus()) {

                    case SUCCESSFUL: {

                        // The owner is saved before validation starts, so the receipt can still be
                        // matched to its user by a restore if the server answer never arrives.
                        saveReceiptUserInfo(response.getReceipt());
                        MRGSPurchaseItem purchaseItem = MRGSAmazonBilling.this.getProductInfo(response.getReceipt().getSku());
                        // The SKU must have been loaded by an earlier getProductsInfo; if it was
                        // not, the purchase is reported as failed, but the saved owner remains.
                        if (purchaseItem != null) {
                        
                        validatePurchaseOnServer(purchaseItem, response.getReceipt(),
                                response.getUserData(), MRGSUsers.instance().getCurrentUserId());
                        } else {
                            mDelegate.purchaseFail(MRGSAmazonBilling.this, null,
                                    "[Billing] Не удалось найти MRGSPurchaseItem с itemId=" + response.getReceipt().getSku());
                        }
                        break;
                    }
                    // Every status other than SUCCESSFUL is reported as a failure with a null
                    // item.
                    case ALREADY_PURCHASED: {

                        mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Товар уже куплен");
                        break;
                    }
                    case INVALID_SKU: {

                        mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Неправильный идентификатор торвара");
                        break;
                    }
                    default: {

                        mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Произошла ошибка при покупке товара");
                        break;
                    }
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                switch (response.getRequestStatus()) {

                    case SUCCESSFUL: {

                        // One SKU can have several receipts, so they are grouped into lists.
                        // Clearing first drops data left by an earlier restore whose product reply
                        // never came.
                        Set<String> skuSet = new HashSet<String>(response.getReceipts().size());
                        mRestoreInfo.clear();
                        for (Receipt receipt : response.getReceipts()) {

                            skuSet.add(receipt.getSku());
                            if (!mRestoreInfo.containsKey(receipt.getSku())) {

                                mRestoreInfo.put(receipt.getSku(), new ArrayList<RestoreInfo>());
                            }
                            mRestoreInfo.get(receipt.getSku()).add(new RestoreInfo(receipt, response.getUserData()));
                        }
                        // Product details are needed to build the validation request, so a single
                        // lookup covers all restored SKUs. With an empty history the id is set to
                        // null, so no later product reply is taken for a restore reply.
                        if (!skuSet.isEmpty()) {

                            mRestoreRequestId = PurchasingService.getProductData(skuSet);
                        }
                        else {

                            mRestoreRequestId = null;
                        }
                        // no break
                    }
                    // SUCCESSFUL falls through to here. Other statuses leave the restore state as
                    // it was and produce no delegate callback.
                    default: {

                        break;
                    }
                }
            }
        });
    }

    /**
     * Each call starts its own thread. The request puts the action and SKU under GET and the
     * receipt, store user id and product details under POST, and requestSuccess and requestFail
     * later read POST/transactionReceipt from it.
     */
    private void validatePurchaseOnServer(final MRGSPurchaseItem purchaseItem, final Receipt receipt, final UserData userData, final String mrgsUserId) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

                MRGSMap productInfo = new MRGSMap();
                productInfo.put("localizedDescription", purchaseItem.description);
                productInfo.put("localizedTitle", purchaseItem.title);
                productInfo.put("price", purchaseItem.price);
                productInfo.put("productIdentifier", purchaseItem.sku);

                MRGSMap params2Send = new MRGSMap();

                MRGSMap GETParams = new MRGSMap();
                GETParams.put("action", "BankCheckReceipt");
                GETParams.put("sq", purchaseItem.sku);
                params2Send.put("GET", GETParams);

                MRGSMap params = new MRGSMap();
                params.put("transactionReceipt", receipt.getReceiptId());
                params.put("transactionIdentifier", purchaseItem.sku);
                params.put("transactionId", userData.getUserId());
                params.put("product", productInfo);
                params.put("platform", "Android");
                params.put("billing", "amazon");
                params.put("userId", mrgsUserId);
                params.put("sandbox", PurchasingService.IS_SANDBOX_MODE);
                params2Send.put("POST", params);

                MRGSMap setting = new MRGSMap();
                setting.put("SEND_NOW", true);
                setting.put("SECURE", true);
               
                params2Send.put("SENDING_PARAMS", setting);

                // In sandbox mode nothing is sent; success is reported straight away, which still
                // sends the fulfillment notice and removes the stored owner.
                if (PurchasingService.IS_SANDBOX_MODE) {

                    MRGSAmazonBilling.this.requestSuccess("[SANDBOX_MODE] Everything is OK", purchaseItem.sku, params2Send);
                }
                else {

                    MRGSTransferManager.addToSendingBuffer(params2Send);
                }  
            }
        }).start();
    }

    private void onResponseForProductsInfo(ProductDataResponse response) {

        switch (response.getRequestStatus()) {

            case SUCCESSFUL: {

                final Map<String, Product> products = response.getProductData();
                ArrayList<MRGSPurchaseItem> retProducts = new ArrayList<MRGSPurchaseItem>(products.size());

                // Clearing first means that SKUs missing from this reply stop resolving, and
                // getProductInfo returns null for them.
                mProducts.clear();
                for (String key : products.keySet()) {
                    MRGSPurchaseItem item = productToPurchaseItem(products.get(key));
                    retProducts.add(item);
                    mProducts.put(item.sku, item);
                }

                mDelegate.loadProductsDidFinished(this, retProducts);
                break;
            }
            default:
            {
                // Any status other than SUCCESSFUL gives the delegate a null list rather than an
                // empty one.
                mDelegate.loadProductsDidFinished(this, null);
                break;
            }
        }
    }

    /**
     * Restore replies do not update mProducts. Each receipt is validated with the owner stored for
     * it on this device rather than the current user, and receipts with no stored owner are
     * skipped.
     */
    private void onResponseForRestore(ProductDataResponse response) {

        switch (response.getRequestStatus()) {
            case SUCCESSFUL: {

                final Map<String, Product> products = response.getProductData();

                for (String key : products.keySet()) {

                    final MRGSPurchaseItem item = productToPurchaseItem(products.get(key));
                    if (mRestoreInfo.containsKey(item.sku)) {

                        for (RestoreInfo restoreInfo : mRestoreInfo.get(item.sku)) {

                            final String mrgsUserId = getReceiptUserInfo(restoreInfo.receipt);
                            if (mrgsUserId.length() > 0) {

                                validatePurchaseOnServer(item, restoreInfo.receipt, restoreInfo.userData, mrgsUserId);
                            }
                        }
                    }
                }
            }
            // no break
            default: {

                break;
            }
        }

        // The state is cleared on every status, so the next product reply takes the normal lookup
        // path.
        mRestoreInfo.clear();
        mRestoreRequestId = null;
    }

    private static Context getContext() {
        return MRGService.getAppContext();
    }

    private static MRGSPurchaseItem productToPurchaseItem(Product product) {

        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = product.getSku();
        // The price is the value text, a space, and then the currency text.
        item.price = product.getPrice().getValue().toString() + " " + product.getPrice().getCurrency().toString();
        item.title = product.getTitle();
        // The type is stored as the enum constant's name.
        item.type = product.getProductType().name();
        item.description = product.getDescription();

        return item;
    }

    private static void saveReceiptUserInfo(Receipt receipt) {
        SharedPreferences prefs = MRGService.getSharedPreferences(RECEIPT_PREFERENCES);
        SharedPreferences.Editor editor = prefs.edit();
        String userId = MRGSUsers.instance().getCurrentUserId();
        editor.putString(receipt.getReceiptId(), userId);
        // commit() writes synchronously, so the owner is on disk before validation begins.
        editor.commit();
    }

    private static void removeReceiptUserInfo(String receiptId) {
        SharedPreferences prefs = MRGService.getSharedPreferences(RECEIPT_PREFERENCES);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(receiptId);
        editor.commit();
    }

    private static String getReceiptUserInfo(Receipt receipt) {
        SharedPreferences prefs = getContext().getSharedPreferences(RECEIPT_PREFERENCES, Context.MODE_PRIVATE);
        // A receipt with no entry gives an empty string, which onResponseForRestore treats as
        // having no owner.
        return prefs.getString(receipt.getReceiptId(), "");
    }

    /**
     * Reports only whether the service class can be loaded; it does not contact the service.
     */
    public static boolean isAvailable() {

        boolean result = false;
        try {

            Class.forName("com.amazon.device.iap.PurchasingService");
            result = true;
        }
        catch (ClassNotFoundException e) {

            // ignore
        }
        return result;
    }

    /**
     * Pairs a receipt with the user data from the same purchase updates reply and keeps it until
     * the restore product reply arrives.
     */
    private static class RestoreInfo {

        Receipt receipt;
        UserData userData;

        RestoreInfo(Receipt receipt, UserData userData) {

            this.receipt = receipt;
            this.userData = userData;
        }
    }

    /**
     * Sends each callback to the wrapped delegate on the main thread; all three callbacks do
     * nothing when the wrapped delegate is null.
     */
    private static class UIDelegate implements MRGSBillingDelegate {

        private final MRGSBillingDelegate mDelegate;
        private final Handler mMainHandler;

        UIDelegate(MRGSBillingDelegate delegate) {

            mDelegate = delegate;
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void loadProductsDidFinished(final MRGSBilling billing, final ArrayList<MRGSPurchaseItem> productList) {

            if (mDelegate != null) {

                invokeInUiIfNeeded(new Runnable() {

                    @Override
                    public void run() {

                        mDelegate.loadProductsDidFinished(billing, productList);
                    }
                });
            }
        }

        @Override
        public void purchaseComplete(final MRGSBilling billing, final MRGSPurchaseItem item, final String answer) {

            if (mDelegate != null) {

                invokeInUiIfNeeded(new Runnable() {

                    @Override
                    public void run() {

                        mDelegate.purchaseComplete(billing, item, answer);
                    }
                });
            }
        }

        @Override
        public void purchaseFail(final MRGSBilling billing, final MRGSPurchaseItem item, final String answer) {

            if (mDelegate != null) {

                invokeInUiIfNeeded(new Runnable() {

                    @Override
                    public void run() {

                        mDelegate.purchaseFail(billing, item, answer);
                    }
                });
            }
        }

        /**
         * On the main thread the callback runs at once, inside the caller's call; from any other
         * thread it is posted to the main looper and runs later.
         */
        private void invokeInUiIfNeeded(Runnable r) {

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

                r.run();
            }
            else {

                mMainHandler.post(r);
            }
        }
    }
}
