/*
 * Stand-in for GREE's wallet (see GreePlatform): a payment request. Nobody pays here, so a request
 * is answered as cancelled, unless a test's own call to setPaid has set it to pay.
 */
package net.gree.asdk.api.wallet;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HeaderIterator;

public class Payment {

	public interface PaymentListener {
		void onSuccess(int responseCode, HeaderIterator headers, String paymentId);

		void onCancel(int responseCode, HeaderIterator headers, String paymentId);

		void onFailure(int responseCode, HeaderIterator headers, String paymentId, String response);
	}

	private static volatile boolean sPaid = false;

	private final String mMessage;
	private final ArrayList<PaymentItem> mItems;
	private String mCallbackUrl;

	public Payment(String message, ArrayList<PaymentItem> items) {
		mMessage = message;
		mItems = items;
	}

	/** For tests only: whether the next requests are paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public void setCallbackUrl(String callbackUrl) {
		mCallbackUrl = callbackUrl;
	}

	public void request(Context context, PaymentListener listener) {
		String paymentId = UUID.randomUUID().toString();
		if (sPaid) {
			listener.onSuccess(200, null, paymentId);
		} else {
			listener.onCancel(200, null, paymentId);
		}
	}
}
