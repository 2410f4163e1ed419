/*
 * Tests MRGSAmazonBilling against the stub PurchasingService and a local BillingServer on the port
 * that Example.billingServerPort reads. Setup starts the activity, adds products a1 to a3, sets
 * user 42 in slot 1 and loads the product info. Example.PrintingDelegate records each delegate
 * call as one line of text, and receiptUsers maps each receipt not yet accepted by the server to
 * the user who bought it.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.games.juggernaut.Example.waitUntil;

import android.app.Application;
import android.content.SharedPreferences;

import billingserver.BillingServer;

import com.amazon.device.iap.PurchasingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.games.juggernaut.Example;
import ru.pelraro.games.juggernaut.JuggerActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSAmazonBillingTest {
	Application app;
	BillingServer server;
	MRGSAmazonBilling billing = MRGSAmazonBilling.instance();
	Example.PrintingDelegate delegate = new Example.PrintingDelegate();
	SharedPreferences receiptUsers;

	@Before
	public void start() throws Exception {
		app = Robolectric.buildActivity(JuggerActivity.class).setup().get().getApplication();
		// Read only after the activity has started, since MRGService.getSharedPreferences needs
		// the stored context.
		receiptUsers = MRGService.getSharedPreferences("amazon.receipt.preferences");
		for (int i = 1; i <= 3; i++) {
			PurchasingService.addProduct("a" + i, i + ".99", "USD", "Amazon " + i, "");
		}
		server = new BillingServer(Example.billingServerPort(app));
		billing.setDelegate(delegate);
		MRGSUsers.instance().setCurrentUser("42", 1);
		billing.getProductsInfo(new ArrayList<String>(Arrays.asList("a1", "a2", "a3", "unknown")));
		// The single delegate call from loading products is awaited and cleared, so each test
		// counts its calls from zero.
		waitUntil(() -> delegate.calls.size() == 1);
		delegate.calls.clear();
	}

	@After
	public void stop() {
		server.stop();
		// setPaid is static, so it is reset after every test.
		PurchasingService.setPaid(false);
	}

	String buy(String sku) throws Exception {
		// The answer is the first delegate call after buyItem, found by the count taken before it.
		final int calls = delegate.calls.size();
		billing.buyItem(sku);
		waitUntil(() -> delegate.calls.size() > calls);
		return delegate.calls.get(calls);
	}

	@Test
	public void aPaidPurchaseIsCheckedByTheServerAndCompleted() throws Exception {
		PurchasingService.setPaid(true);
		assertEquals("purchaseComplete a1 (Amazon 1, 1.99 USD): {\"status\":\"ok\"}", buy("a1"));
		assertTrue(server.received.get(0).startsWith("BankCheckReceipt {"));
		assertTrue(server.received.get(0).contains("\"userId\":\"42\""));
		assertTrue(receiptUsers.getAll().isEmpty());
	}

	@Test
	public void loadedProductsAnswerAndOthersAreNull() {
		assertEquals("2.99 USD", billing.getProductInfo("a2").price);
		assertEquals("CONSUMABLE", billing.getProductInfo("a3").type);
		// Both the unknown sku and an empty one answer null, even though "unknown" was requested
		// in setup.
		assertNull(billing.getProductInfo("unknown"));
		assertNull(billing.getProductInfo(""));
	}

	@Test
	public void unpaidAndUnknownPurchasesFail() throws Exception {
		assertEquals("purchaseFail no item: [Billing] Произошла ошибка при покупке товара", buy("a1"));
		assertEquals("purchaseFail no item: [Billing] Неправильный идентификатор торвара", buy("nothing"));
		assertTrue(server.received.isEmpty());
	}

	@Test
	public void unansweredReceiptsAreKeptAndARestoreResendsThemForTheirUser() throws Exception {
		PurchasingService.setPaid(true);
		// With the server stopped, each paid purchase fails with a network error, and its receipt
		// keeps user 42.
		server.stop();
		assertTrue(buy("a1").startsWith("purchaseFail a1 (Amazon 1, 1.99 USD): [Network] "));
		assertTrue(buy("a2").startsWith("purchaseFail a2 (Amazon 2, 2.99 USD): [Network] "));
		assertEquals(2, receiptUsers.getAll().size());
		assertEquals("[42, 42]", receiptUsers.getAll().values().toString());

		MRGSUsers.instance().setCurrentUser("77", 1);
		server = new BillingServer(Example.billingServerPort(app));
		// The restore runs under user 77, yet the resent receipts carry 42, the user stored with
		// them; both purchases complete and the store empties.
		billing.restoreTransaction();
		waitUntil(() -> delegate.calls.size() == 4);
		assertTrue(delegate.calls.subList(2, 4).toString().contains("purchaseComplete a1 "));
		assertTrue(delegate.calls.subList(2, 4).toString().contains("purchaseComplete a2 "));
		assertTrue(server.received.toString().contains("\"userId\":\"42\""));
		assertTrue(receiptUsers.getAll().isEmpty());
	}

	@Test
	public void aRefusedReceiptLosesItsUser() throws Exception {
		receiptUsers.edit().putString("forged", "42").commit();
		MRGSMap GETParams = new MRGSMap();
		GETParams.put("action", "BankCheckReceipt");
		GETParams.put("sq", "a3");
		MRGSMap POSTParams = new MRGSMap();
		POSTParams.put("transactionReceipt", "forged");
		POSTParams.put("billing", "amazon");
		MRGSMap params = new MRGSMap();
		params.put("GET", GETParams);
		params.put("POST", POSTParams);
		// A receipt check is queued by hand in the GET and POST shape the buffer takes; the server
		// answers an error, and the user stored for "forged" is removed.
		MRGSTransferManager.addToSendingBuffer(params);
		waitUntil(() -> delegate.calls.size() == 1);
		assertTrue(delegate.calls.get(0).startsWith("purchaseFail a3 (Amazon 3, 3.99 USD): [SrvAns] {\"status\":\"error\""));
		assertTrue(receiptUsers.getAll().isEmpty());
	}
}
