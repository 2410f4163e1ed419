/*
 * Connects the in-app billing service to the Unity game by forwarding purchase outcomes as Unity
 * messages. The constructor hands the activity to BillingService and registers a
 * BillingPurchaseObserver with ResponseHandler, and unbind undoes both. Purchases go out through
 * requestPurchase. Results come back through the observer callbacks, which send either
 * BankBuyDoneSuccessful with product and slot data or BankBuyDoneFail to the class and function
 * set by setCallbackHandler. The start, pause, resume and stop methods do nothing.
 */
package google.market_billing;

import android.app.Activity;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import ru.pelraro.games.juggernaut.GenericBillingController;
import ru.pelraro.games.juggernaut.market_billing.Consts;

public class BillingController implements GenericBillingController {

	/**
	 * Turns billing callbacks into Unity messages, mapping billing product IDs back to app IDs
	 * through Consts.
	 */
	public class BillingPurchaseObserver extends PurchaseObserver {
		private String	mHandlerClassName;
		private String	mHandlerFunctionName;

		public BillingPurchaseObserver (Activity activity, Handler handler) {
			super(activity, handler);
		}

		public void setCallbackHandler(String handlerClassName, String handlerFunctionName) {
			mHandlerClassName = handlerClassName;
			mHandlerFunctionName = handlerFunctionName;
		}

		/**
		 * Messages are dropped until setCallbackHandler has supplied both a class name and a
		 * function name.
		 */
		public void callCallbackHandler(String message) {
			if (mHandlerClassName != null && mHandlerFunctionName != null) {
				UnityPlayer.UnitySendMessage(mHandlerClassName, mHandlerFunctionName, message);
			}
		}

		public void onBillingSupported(boolean supported) {
		}

		public void onPurchaseStateChange(String productId, long orderTime, Consts.PurchaseState purchaseState, String slotId, String slotUUID) {
			// Only PURCHASED and REFUNDED produce a message; other states are ignored. With app ID
			// gold_pack, slot 7 and UUID abc, Unity receives "BankBuyDoneSuccessful
			// gold_pack|7|abc".
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				String appProductId = Consts.getAppProductIdByBillingProductId(false, productId);
				assert appProductId != null;
				
				callCallbackHandler(String.format("BankBuyDoneSuccessful %s|%s|%s", appProductId, slotId, slotUUID));
			}

			if (purchaseState == Consts.PurchaseState.REFUNDED) {
				callCallbackHandler("BankBuyDoneFail");
			}
		}

		public void onPurchaseVerificationFailed() {
			callCallbackHandler("BankBuyDoneFail");
		}

		public void onPurchaseDataCheckFailed() {
			callCallbackHandler("BankBuyDoneFail");
		}

		public void onRequestPurchaseResponse(String productId, Consts.ResponseCode responseCode) {
			// Any non-OK code, user cancel included, reports failure. An OK response sends nothing
			// here, because this class sends success only from onPurchaseStateChange.
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
					callCallbackHandler("BankBuyDoneFail");
				}
				else {
					callCallbackHandler("BankBuyDoneFail");
				}
			}
		}


		@Override
		public void onRestoreTransactionsResponse(Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
			}
		}
	}

	private static final String					TAG = "BillingService";

	private BillingService						mBillingService = new BillingService();

	private BillingPurchaseObserver				mPurchaseObserver;

	public BillingController(Activity activity, Handler handler) {
		mBillingService.setContext(activity);

		mPurchaseObserver = new BillingPurchaseObserver(activity, handler);
		ResponseHandler.register(mPurchaseObserver);
	}

	public void start() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void stop() {
	}

	public void unbind() {
		ResponseHandler.unregister(mPurchaseObserver);
		mBillingService.unbind();
	}

	public void setCallbackHandler(String handlerClassName, String handlerFunctionName) {
		mPurchaseObserver.setCallbackHandler(handlerClassName, handlerFunctionName);
	}

	/**
	 * Turns on purchase verification in the billing service.
	 */
	public void onPresentationInitialized() {
		mBillingService.enablePurchaseVerification();
	}

	/**
	 * Maps the app item ID to a billing product ID before requesting. BankBuyDoneFail is sent at
	 * once when billing is unsupported or the request returns false; otherwise the outcome arrives
	 * through the observer.
	 */
	public void requestPurchase(String itemId) {
		boolean	result = mBillingService.checkBillingSupported();
		if (result) {
			String billingItemId = Consts.getBillingProductIdByAppProductId(false, itemId);
			assert billingItemId != null;
			result = mBillingService.requestPurchase(billingItemId);
		}

		if (!result) {
			mPurchaseObserver.callCallbackHandler("BankBuyDoneFail");
		}
	}
	
	public void setSlotInfo(String web_id, String web_signature) {
		mBillingService.setSlotInfo(web_id, web_signature);
	}
}
