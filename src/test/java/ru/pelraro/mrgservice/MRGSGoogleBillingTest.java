/*
 * Drives MRGSGoogleBilling under Robolectric, with GooglePlayStandIn as the Play store and a local
 * BillingServer that checks receipts. Outcomes are read from the strings that
 * Example.PrintingDelegate records in calls, and from the store's owned purchases. start builds a
 * fresh billing singleton over a store of 32 products (sku0 to sku31, priced "$0" to "$31", titled
 * "Product 0" to "Product 31") and makes "42" the current user. stop shuts the server and resets
 * the static paid flag, so one test's paid setting cannot carry into the next.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.games.juggernaut.Example.waitUntil;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import billingserver.BillingServer;

import com.android.vending.billing.GooglePlayStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.games.juggernaut.Example;
import ru.pelraro.games.juggernaut.JuggerActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSGoogleBillingTest {
	Application app;
	GooglePlayStandIn store;
	BillingServer server;
	MRGSGoogleBilling billing;
	Example.PrintingDelegate delegate = new Example.PrintingDelegate();

	@Before
	public void start() throws Exception {
		app = Robolectric.buildActivity(JuggerActivity.class).setup().get().getApplication();
		store = new GooglePlayStandIn(app);
		for (int i = 0; i < 32; i++) {
			store.addProduct("sku" + i, "$" + i, "Product " + i, "");
		}
		Example.installGooglePlay(app, store);
		server = new BillingServer(Example.billingServerPort(app));
		// Clearing the singleton makes instance() build a new billing object for this test's store
		// and server rather than reuse the previous test's.
		MRGSGoogleBilling._instance = null;
		billing = MRGSGoogleBilling.instance();
		// Running the main looper's queued tasks lets any work that instance() posted finish
		// before the delegate and user are set.
		shadowOf(Looper.getMainLooper()).idle();
		billing.setDelegate(delegate);
		MRGSUsers.instance().setCurrentUser("42", 1);
	}

	@After
	public void stop() {
		server.stop();
		GooglePlayStandIn.setPaid(false);
	}

	List<String> owned() {
		// Only the sku list is read: a sku still in it is a purchase that was not consumed.
		return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	String buy(String sku) throws Exception {
		// The count taken before buying marks which delegate call answers this purchase, so
		// earlier calls from the same test are skipped.
		final int calls = delegate.calls.size();
		billing.buyItem(sku);
		Example.showBuyPage(app);
		waitUntil(() -> delegate.calls.size() > calls);
		return delegate.calls.get(calls);
	}

	@Test
	public void aPaidPurchaseIsCheckedByTheServerThenConsumedAndCompleted() throws Exception {
		GooglePlayStandIn.setPaid(true);
		assertTrue(buy("sku3").startsWith("purchaseComplete sku3 (Product 3, $3): {\"status\":\"ok\"}"));
		// An empty owned list shows that the purchase was consumed after the server's ok.
		waitUntil(() -> owned().isEmpty());
		// The first request the server got must be the receipt check, and it must carry the user
		// id "42" set in start.
		String check = server.received.get(0);
		assertTrue(check.startsWith("BankCheckReceipt {"));
		assertTrue(check.contains("\"userId\":\"42\""));
	}

	@Test
	public void moreThan15SkusLoadWhole() throws Exception {
		ArrayList<String> skus = new ArrayList<String>();
		for (int i = 0; i < 32; i++) {
			skus.add("sku" + i);
		}
		// That makes 33 skus. The store takes at most 20 per getSkuDetails call, so the 32 known
		// ones need more than one query, and "unknown" is in no catalogue.
		skus.add("unknown");
		billing.getProductsInfo(skus);
		// All the queries must add up to a single delegate call that runs from sku0 to sku31 and
		// leaves out "unknown".
		waitUntil(() -> delegate.calls.size() == 1);
		assertTrue(delegate.calls.get(0).contains(" sku0 (Product 0, $0)"));
		assertTrue(delegate.calls.get(0).endsWith(" sku31 (Product 31, $31)"));
		assertEquals("Product 17", billing.getProductInfo("sku17").title);
		assertNull(billing.getProductInfo("unknown"));
	}

	@Test
	public void anUnpaidPurchaseFails() throws Exception {
		// setPaid was not called, so the buy page cancels: the failure names no item and nothing
		// stays owned.
		assertTrue(buy("sku4").startsWith("purchaseFail no item: [User] "));
		assertTrue(owned().isEmpty());
	}

	@Test
	public void aReceiptThatTheServerRefusesFails() throws Exception {
		// Purchase data with a signature that the store's key did not make goes straight to
		// purchaseComplete, skipping the buy page. The server's check refuses it, so the result is
		// a [SrvAns] failure for sku5.
		Intent forged = new Intent().putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk").putExtra("INAPP_PURCHASE_DATA",
				"{\"productId\":\"sku5\",\"purchaseState\":0,\"orderId\":\"1\",\"purchaseToken\":\"t\",\"developerPayload\":\"42\"}");
		billing.purchaseComplete(MRGSGoogleBilling.RC_REQUEST, Activity.RESULT_OK, forged);
		waitUntil(() -> delegate.calls.size() == 1);
		assertTrue(delegate.calls.get(0).startsWith("purchaseFail sku5 (Product 5, $5): [SrvAns] {\"status\":\"error\""));
	}

	@Test
	public void noCurrentUserOrAnotherRequestCodeFails() throws Exception {
		// With this second argument the user counts as unknown: buyItem fails at once and starts
		// no buy page activity.
		MRGSUsers.instance().setCurrentUser("42", 0);
		billing.buyItem("sku6");
		waitUntil(() -> delegate.calls.size() == 1);
		assertTrue(delegate.calls.get(0).startsWith("purchaseFail no item: [MRGS] BuyItem: Current user is unknown!"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Request code 7 is not RC_REQUEST, and the failure quotes it. The empty intent carries no
		// purchase.
		billing.purchaseComplete(7, Activity.RESULT_OK, new Intent());
		waitUntil(() -> delegate.calls.size() == 2);
		assertEquals("purchaseFail no item: [FatalInternalError] RequestCode is 7", delegate.calls.get(1));
	}

	@Test
	public void restoreResendsEachOwnedPurchase() throws Exception {
		GooglePlayStandIn.setPaid(true);
		// With the server down, both paid purchases fail as [Network] errors yet stay owned,
		// because nothing consumes them.
		server.stop();
		assertTrue(buy("sku7").startsWith("purchaseFail sku7 (Product 7, $7): [Network] "));
		assertTrue(buy("sku8").startsWith("purchaseFail sku8 (Product 8, $8): [Network] "));
		assertEquals(2, owned().size());

		// A new server on the same port stands for the server coming back. restoreTransaction must
		// then resend both owned purchases, completing and consuming each one.
		server = new BillingServer(Example.billingServerPort(app));
		billing.restoreTransaction();
		waitUntil(() -> delegate.calls.size() == 4 && owned().isEmpty());
		// The order of the two completions is not asserted, so only the joined text of calls 2 and
		// 3 is searched.
		assertTrue(delegate.calls.subList(2, 4).toString().contains("purchaseComplete sku7 "));
		assertTrue(delegate.calls.subList(2, 4).toString().contains("purchaseComplete sku8 "));
	}
}
