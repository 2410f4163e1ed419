/*
 * Runs JuggerActivity under Robolectric, then drives the app's classes the way the engine's
 * scripts would and prints each result: utilities, a file download, cut-scene video, Gree
 * requests, then Google and Amazon billing. Work that other threads hand back to the main looper
 * runs only while waitUntil idles that looper, so each step polls a condition before the next one
 * starts. Each billing step runs a BillingServer on the port named in the "billing-server" asset,
 * so the receipts that MRGSTransferManager posts reach it, and stops it afterwards. From the Gree
 * step on, engineMessages' stream stays installed as System.out.
 */
package ru.pelraro.games.juggernaut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import billingserver.BillingServer;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.GooglePlayStandIn;
import com.sun.net.httpserver.HttpServer;

import global.utility.AppUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import ru.pelraro.games.juggernaut.downloader.AsyncDownloadOperation;
import ru.pelraro.games.juggernaut.downloader.SimpleDownloader;
import ru.pelraro.mrgservice.MRGSAmazonBilling;
import ru.pelraro.mrgservice.MRGSBilling;
import ru.pelraro.mrgservice.MRGSBillingDelegate;
import ru.pelraro.mrgservice.MRGSGoogleBilling;
import ru.pelraro.mrgservice.MRGSGoogleBillingActivity;
import ru.pelraro.mrgservice.MRGSPurchaseItem;
import ru.pelraro.mrgservice.MRGSUsers;

/**
 * The README's start. Under Robolectric it launches JuggerActivity, then plays the engine's part:
 * it calls the app's classes as the engine's scripts would and prints what each returns.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Names for the download statuses, indexed by the status code that arrives in a message's
	 * what; a code outside 0 to 5 would throw in the download handler.
	 */
	static final String[] STATUS = { "FINISHED", "IN_PROGRESS", "FAILED", "CANCELED", "PAUSED", "RESUMED" };

	/**
	 * The real standard output, taken once when the class loads, so engineMessages always wraps
	 * this stream and a second call replaces the first wrapper instead of stacking on it.
	 */
	static final PrintStream OUT = System.out;

	/**
	 * Collects what UnitySendMessage prints from now on, the messages that the engine receives,
	 * while it is still printed.
	 */
	public static List<String> engineMessages() {
		// Synchronized, since println can run on whichever thread answers the engine while the
		// main thread reads the list in waitUntil.
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		// Only println(String) is overridden; print always passes one String, so every line it
		// makes goes through here, and autoflush keeps the output in order.
		System.setOut(new PrintStream(OUT, true) {
			@Override
			public void println(String line) {
				super.println(line);
				if (line.startsWith("UnitySendMessage ")) {
					// Keeps what follows the first ": ", e.g. "UnitySendMessage X: payload" gives
					// "payload".
					messages.add(line.substring(line.indexOf(": ") + 2));
				}
			}
		});
		return messages;
	}

	/**
	 * Makes Google Play's billing service resolve and bind to the stand-in, as an installed Play
	 * store would.
	 */
	public static void installGooglePlay(Application app, GooglePlayStandIn store) {
		// The bind action the billing looks for; the resolve info makes a query for it find a
		// service in com.android.vending.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = GooglePlayStandIn.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// Binding with the same action, limited to that package, then connects to store, so the
		// billing's service calls land in GooglePlayStandIn.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", GooglePlayStandIn.class.getName()), store);
	}

	/**
	 * Plays the system's part in a Google Play purchase: starts the MRGSGoogleBillingActivity
	 * that buyItem asked for, runs the buy page that it starts and hands it the page's result.
	 */
	public static void showBuyPage(Application app) throws InterruptedException {
		// buyItem may start the billing activity only after work on other threads, so the looper
		// runs until a started activity is queued.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent billingIntent = shadowOf(app).getNextStartedActivity();
		// setup runs onCreate, which hands the pending intent to startIntentSenderForResult; the
		// request code recorded there is the one onActivityResult must get back.
		Activity billingActivity = Robolectric.buildActivity(MRGSGoogleBillingActivity.class, billingIntent).setup().get();
		int requestCode = shadowOf(billingActivity).getLastIntentSenderRequest().requestCode;
		// The next queued activity is the buy page that the intent sender started.
		Intent buyIntent = shadowOf(app).getNextStartedActivity();
		// Only create runs on the page; its result code and intent are read right after and handed
		// to the billing activity, as the system would on return.
		Activity page = Robolectric.buildActivity(GooglePlayStandIn.BuyPage.class, buyIntent).create().get();
		shadowOf(billingActivity).callOnActivityResult(requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	static void print(String what, Object value) {
		System.out.println(what + ": " + value);
	}

	/** Runs the main looper until done holds, for work that other threads hand back to it. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up after ten seconds with an AssertionError, so a missing answer fails the run
		// instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any idling, so one that already holds returns at once
		// without running the looper.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The sleep gives background threads time to post; idle then runs whatever they posted
			// to the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		// setup takes the activity through create, start and resume, so onCreate has set the app
		// context and the engine view.
		ActivityController<JuggerActivity> controller = Robolectric.buildActivity(JuggerActivity.class).setup();
		JuggerActivity activity = controller.get();
		print("JuggerActivity shows", ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		// The steps share one activity and run in this order; engineMessages, installed by gree,
		// stays in place for both billing steps.
		appUtility(activity);
		download(activity);
		video(controller);
		gree(activity);
		googleBilling(activity);
		amazonBilling(activity);
	}

	void amazonBilling(JuggerActivity activity) throws Exception {
		// Products registered with PurchasingService before any request; crown is not registered,
		// so it stays unknown to the lookup.
		PurchasingService.addProduct("gold_100", "0.99", "USD", "100 gold", "A bag of gold");
		PurchasingService.addProduct("gems_50", "4.99", "USD", "50 gems", "A chest of gems");
		// Listens where MRGSTransferManager posts the receipts, so their answers come back to the
		// billing.
		BillingServer server = new BillingServer(billingServerPort(activity));
		try {
			print("MRGSAmazonBilling.isAvailable", MRGSAmazonBilling.isAvailable());
			MRGSAmazonBilling billing = MRGSAmazonBilling.instance();
			final PrintingDelegate delegate = new PrintingDelegate();
			billing.setDelegate(delegate);
			MRGSUsers.instance().setCurrentUser("42", 1);

			print("Amazon getProductsInfo", "gold_100, gems_50, crown (unknown)");
			billing.getProductsInfo(new ArrayList<String>(Arrays.asList("gold_100", "gems_50", "crown")));
			// The first delegate call, loadProductsDidFinished, ends the lookup; calls come from
			// other threads, so the count is polled.
			waitUntil(() -> delegate.calls.size() == 1);

			print("Amazon buyItem(gems_50)", "answered unpaid");
			billing.buyItem("gems_50");
			// The second delegate call is the purchase's outcome, after the billing server
			// answered.
			waitUntil(() -> delegate.calls.size() == 2);

			print("Amazon restoreTransaction", "no receipt is left unfulfilled");
			billing.restoreTransaction();
			// No delegate call is awaited here, so the looper is only idled once.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Stopped in finally so the port is free for the next billing step even when a wait
			// times out.
			server.stop();
		}
	}

	/** The engine's delegate: it prints each call. */
	public static class PrintingDelegate implements MRGSBillingDelegate {
		/**
		 * Synchronized, since billings call the delegate from background threads while waitUntil
		 * counts the entries on the main thread.
		 */
		public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		static String describe(MRGSPurchaseItem item) {
			// A null item, as purchaseFail may pass, prints as "no item".
			return item == null ? "no item" : item.sku + " (" + item.title + ", " + item.price + ")";
		}

		void call(String call) {
			calls.add(call);
			print("  delegate", call);
		}

		@Override
		public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> productList) {
			StringBuilder products = new StringBuilder();
			for (MRGSPurchaseItem item : productList) {
				products.append(" ").append(describe(item));
			}
			call("loadProductsDidFinished:" + products);
		}

		@Override
		public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
			call("purchaseComplete " + describe(item) + ": " + answer);
		}

		@Override
		public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
			call("purchaseFail " + describe(item) + ": " + answer);
		}
	}

	public static int billingServerPort(Context context) throws Exception {
		return Uri.parse(AppUtility.inputStreamToString(context.getAssets().open("billing-server")).toString()).getPort();
	}

	void googleBilling(JuggerActivity activity) throws Exception {
		Application app = activity.getApplication();
		// The store knows only the products added to it, so crown stays unknown to the lookup.
		GooglePlayStandIn store = new GooglePlayStandIn(app);
		store.addProduct("gold_100", "$0.99", "100 gold", "A bag of gold");
		store.addProduct("gems_50", "$4.99", "50 gems", "A chest of gems");
		// Installed before isBillingAvailable and instance, so both can find the store's service.
		installGooglePlay(app, store);
		BillingServer server = new BillingServer(billingServerPort(activity));
		try {
			print("MRGSGoogleBilling.isBillingAvailable", MRGSGoogleBilling.isBillingAvailable(activity));
			MRGSGoogleBilling billing = MRGSGoogleBilling.instance();
			// Runs what instance() left queued on the main looper before the first request is
			// made.
			shadowOf(Looper.getMainLooper()).idle();
			final PrintingDelegate delegate = new PrintingDelegate();
			billing.setDelegate(delegate);
			MRGSUsers.instance().setCurrentUser("42", 1);

			print("getProductsInfo", "gold_100, gems_50, crown (unknown)");
			billing.getProductsInfo(new ArrayList<String>(Arrays.asList("gold_100", "gems_50", "crown")));
			waitUntil(() -> delegate.calls.size() == 1);
			// Read after the lookup finished, so it returns the product that the lookup stored.
			print("getProductInfo(gems_50)", PrintingDelegate.describe(billing.getProductInfo("gems_50")));

			print("buyItem(gold_100)", "the buy page answers unpaid");
			billing.buyItem("gold_100");
			// Plays the system's part so the purchase can end, which brings the second delegate
			// call.
			showBuyPage(app);
			waitUntil(() -> delegate.calls.size() == 2);

			// Clears the current user; this purchase ends in the third delegate call without
			// showBuyPage.
			MRGSUsers.instance().setCurrentUser(null, 0);
			print("buyItem(gems_50) with no user", "");
			billing.buyItem("gems_50");
			waitUntil(() -> delegate.calls.size() == 3);

			// Asks the store itself for the in-app purchases it holds for this package, to print
			// what restoreTransaction has to send.
			print("restoreTransaction", "owned purchases: " + store.getPurchases(3, activity.getPackageName(), "inapp", null)
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
			billing.restoreTransaction();
			billing.onPause();
			billing.onResume();
			// Receipts go out on new threads, not through the main looper, so there is nothing to
			// idle; a fixed pause lets them reach the server before its requests are listed.
			Thread.sleep(300);
			for (String request : server.received) {
				// Prints only the text before the first space of each request the server got.
				print("the billing server got", request.substring(0, request.indexOf(' ')));
			}
		} finally {
			server.stop();
		}
	}

	void gree(JuggerActivity activity) throws Exception {
		// From here on System.out is the capturing stream; the Gree answers arrive as
		// UnitySendMessage lines.
		final List<String> messages = engineMessages();
		OpenFeintStub gree = new OpenFeintStub(activity);
		// Answers are addressed to the engine object GreeBridge and its method OnResponse.
		gree.setCallbackHandler("GreeBridge", "OnResponse");
		String[][] requests = {
				{ "Authenticate", "{}" },
				{ "ReportScore", "{\"leaderboardId\":\"arena\",\"score\":1200}" },
				{ "ReportScore", "{\"leaderboardId\":\"arena\",\"score\":3400}" },
				{ "LoadScores", "{\"leaderboardId\":\"arena\",\"filter\":0}" },
				{ "ReportProgress", "{\"achievmentId\":\"first_win\",\"percentCompleted\":100}" },
				{ "ReportProgress", "{\"achievmentId\":\"veteran\",\"percentCompleted\":50}" },
				{ "LoadAchievements", "{}" },
				{ "DoPayment", "{\"purchaseId\":\"gold_100\",\"purchaseName\":\"100 gold\",\"price\":99,"
						+ "\"quantity\":1,\"slot\":\"1\",\"userId\":\"42\"}" } };
		// Request ids run from 1 to 8, and each request waits until the engine messages number at
		// least its id, so each is answered before the next is sent.
		for (int i = 0; i < requests.length; i++) {
			print("makeRequest " + requests[i][0], requests[i][1]);
			gree.makeRequest(requests[i][0], i + 1, requests[i][1]);
			final int answers = i + 1;
			waitUntil(() -> messages.size() >= answers);
		}
		print("makeRequest FlyToTheMoon", "an unknown method: logged, not answered");
		// No wait follows, as this request brings no engine message.
		gree.makeRequest("FlyToTheMoon", 99, "{}");
		print("getLocalUserId", gree.getLocalUserId());
		gree.showLeaderboardUI("arena");
		gree.showAddFriendsUI();
	}

	/**
	 * One subtitle entry: the second at which it ends and its text; the TreeMap key is the second
	 * it starts.
	 */
	static HashMap subtitle(int timeEnd, String text) {
		HashMap subtitle = new HashMap();
		subtitle.put("timeEnd", timeEnd);
		subtitle.put("text", text);
		return subtitle;
	}

	static String videoName(Context context, VideoView view) {
		String uri = shadowOf(view).getVideoURIString();
		// The video URI's last path segment is a resource id, turned back into its entry name; a
		// segment that is no number throws NumberFormatException.
		return context.getResources().getResourceEntryName(Integer.parseInt(Uri.parse(uri).getLastPathSegment()));
	}

	static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1, 1) is enough, as both video views act on any touch event.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	void video(ActivityController<JuggerActivity> controller) {
		JuggerActivity activity = controller.get();
		TreeMap subtitles = new TreeMap();
		subtitles.put(1, subtitle(3, "Commander, the base is under attack!"));
		subtitles.put(4, subtitle(6, "Launch the Juggernaut."));
		// playVideo posts to the UI thread, so the dialog exists only after the looper is idled.
		activity.playVideo("1", subtitles);
		shadowOf(Looper.getMainLooper()).idle();
		VideoView view = activity.mVideoDialog.findViewById(AppUtility.getResourceIdentifier(activity, "video", "id"));
		TextView text = activity.mVideoDialog.findViewById(AppUtility.getResourceIdentifier(activity, "videosubtitle", "id"));
		print("playVideo(\"1\") plays", videoName(activity, view));
		// Seeks to each whole second from 0 to 6 and idles 100 ms so the subtitle update can run;
		// with entries 1 to 3 and 4 to 6, the output shows which entry covers each second.
		for (int second = 0; second <= 6; second++) {
			view.seekTo(second * 1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			print("  at " + second + " s the subtitle is", "\"" + text.getText() + "\"");
		}
		// Pausing and resuming the activity go through JuggerActivity.onPause and onResume, which
		// forward to the dialog.
		controller.pause();
		print("  the activity pauses, the video is playing", view.isPlaying());
		controller.resume();
		print("  the activity resumes, the video is playing", view.isPlaying());
		touch(view);
		// The touch goes to JuggerVideoView's listener; this prints whether mVideoDialog is still
		// set after it.
		print("  a touch ends it, the dialog is shown", activity.mVideoDialog != null);

		// VideoPlayer takes the video id and the rotation as extras.
		Intent intent = new Intent(activity, VideoPlayer.class).putExtra("videoId", "2").putExtra("rotation", 0);
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		VideoView playerView = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		print("VideoPlayer with videoId \"2\" plays", videoName(player, playerView));
		touch(playerView);
		print("  a touch finishes it", player.isFinishing());
	}

	void appUtility(JuggerActivity activity) throws Exception {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty message with a title; the count printed shows whether anything was posted.
		AppUtility.postNotification(activity, "", "Juggernaut", null);
		print("postNotification with an empty message, notifications", shadowOf(nm).size());
		AppUtility.postNotification(activity, "Your energy is full", null, null);
		// The first notification in the manager's list, read for its fields.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		print("postNotification, notifications", shadowOf(nm).size());
		print("  ticker", n.tickerText);
		print("  title", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		print("  icon is icon_1", n.icon == AppUtility.getResourceIdentifier(activity, "icon_1", "drawable"));
		print("  opens", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		print("getDeviceUniqueIdentifier", AppUtility.getDeviceUniqueIdentifier(activity));
		// Called twice so the output shows whether the identifier stays the same.
		print("getDeviceUniqueIdentifier again", AppUtility.getDeviceUniqueIdentifier(activity));
		print("getMacAdressGlobalUniqueIdentifier", AppUtility.getMacAdressGlobalUniqueIdentifier(activity));
		print("md5(\"juggernaut\")", AppUtility.md5("juggernaut"));
		print("generateUuid", AppUtility.generateUuid());
		print("getDeviceModel", AppUtility.getDeviceModel());

		print("getPackageVersionCode", AppUtility.getPackageVersionCode(activity));
		print("getPackageVersionName", AppUtility.getPackageVersionName(activity));
		// External storage is set mounted before the path queries, so they run as on a device with
		// storage present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		print("getApkFilePath", AppUtility.getApkFilePath(activity));
		print("getExpansionFilePath", AppUtility.getExpansionFilePath(activity));
		print("getMainObbPath", AppUtility.getMainObbPath(activity));
		print("getPatchObbPath", AppUtility.getPatchObbPath(activity));
		print("useSingleApk", AppUtility.useSingleApk(activity));
		print("useAmazonServices", AppUtility.useAmazonServices(activity));
		print("useGoogleServices", AppUtility.useGoogleServices(activity));
		print("useIDreamSky", AppUtility.useIDreamSky(activity));
		print("useGameClub", AppUtility.useGameClub(activity));
		print("billingType", "\"" + AppUtility.billingType(activity) + "\"");
		print("hasNetworkConnection", AppUtility.hasNetworkConnection(activity));
		print("getResourceIdentifier(icon_1, drawable)", Integer.toHexString(AppUtility.getResourceIdentifier(activity, "icon_1", "drawable")));
		PowerManager.WakeLock wakeLock = AppUtility.newFullWakeLock(activity, "Example");
		wakeLock.acquire();
		print("newFullWakeLock, held", wakeLock.isHeld());
		// Released right after the check so no wake lock stays held.
		wakeLock.release();
		AppUtility.gc();
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// A body with a line break inside, so the output shows how readResponseBody handles it.
		response.setEntity(new StringEntity("{\"status\":\n\"ok\"}"));
		print("readResponseBody", AppUtility.readResponseBody(response));
		print("inputStreamToString", AppUtility.inputStreamToString(new ByteArrayInputStream("line 1\nline 2".getBytes())));
	}

	void download(JuggerActivity activity) throws Exception {
		// 40000 zero bytes, served as the file for every path.
		byte[] body = new byte[40000];
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final List<Integer> statuses = new ArrayList<Integer>();
		// Bound to the main looper, so statuses is only touched there and needs no lock; messages
		// are handled while waitUntil idles.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				statuses.add(msg.what);
				print("download status", STATUS[msg.what] + " " + msg.arg1);
			}
		};
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb";
		File file = new File(activity.getCacheDir(), "main.obb");
		// The URL carries the port the server got.
		AsyncDownloadOperation download = SimpleDownloader.getInstance().newDownloadRequest(url, file.getPath(), handler);
		// Asked before startDownload, as a separate request for the size.
		print("peekRemoteFileSize", download.peekRemoteFileSize());
		download.startDownload();
		// Only FINISHED ends the wait; a FAILED status would instead time out after ten seconds.
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FINISHED));
		// Printed to compare with the 40000 bytes served.
		print("downloaded bytes", file.length());
		server.stop(0);
	}
}
