/*
 * Stand-in for GREE's wallet (see GreePlatform): one item of a payment.
 */
package net.gree.asdk.api.wallet;

public class PaymentItem {
	final String mItemId;
	final String mItemName;
	final double mUnitPrice;
	final int mQuantity;

	public PaymentItem(String itemId, String itemName, double unitPrice, int quantity) {
		mItemId = itemId;
		mItemName = itemName;
		mUnitPrice = unitPrice;
		mQuantity = quantity;
	}
}
