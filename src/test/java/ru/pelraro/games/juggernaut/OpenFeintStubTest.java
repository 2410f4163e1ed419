/*
 * Drives OpenFeintStub the way the engine does. Each request carries a method, a request id and
 * JSON arguments, and its answer comes back as a JSON message to the callback set in start, which
 * Example.engineMessages collects. The request helper waits for one new message and checks its
 * requestId; every test authenticates first.
 */
package ru.pelraro.games.juggernaut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.games.juggernaut.Example.waitUntil;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.gree.asdk.api.wallet.Payment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenFeintStubTest {
	JuggerActivity activity;
	OpenFeintStub gree;
	List<String> messages;
	/**
	 * Incremented before each request, so ids start at 101 and never repeat within a test.
	 */
	long requestId = 100;

	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(JuggerActivity.class).setup().get();
		messages = Example.engineMessages();
		gree = new OpenFeintStub(activity);
		gree.setCallbackHandler("GreeBridge", "OnResponse");
		assertFalse(request("Authenticate", "{}").has("error"));
	}

	JSONObject request(String method, String arguments) throws Exception {
		// Counted before the call, so the answer is the first message added after it, even when
		// earlier messages are still in the list.
		final int answered = messages.size();
		gree.makeRequest(method, ++requestId, arguments);
		waitUntil(() -> messages.size() > answered);
		JSONObject answer = new JSONObject(messages.get(answered));
		assertEquals(requestId, answer.getLong("requestId"));
		return answer;
	}

	static String score(String leaderboardId, long score) {
		return "{\"leaderboardId\":\"" + leaderboardId + "\",\"score\":" + score + "}";
	}

	JSONArray loadScores(String leaderboardId) throws Exception {
		return request("LoadScores", "{\"leaderboardId\":\"" + leaderboardId + "\",\"filter\":0}")
				.getJSONObject("data").getJSONArray("scores");
	}

	@Test
	public void reportedScoresLoadRanked() throws Exception {
		// A reported score answers an empty data object; the two scores come back highest first,
		// ranked from 1, and the second carries the local user's id.
		assertEquals(0, request("ReportScore", score("ranked", 70)).getJSONObject("data").length());
		request("ReportScore", score("ranked", 90));
		JSONArray scores = loadScores("ranked");
		assertEquals(2, scores.length());
		assertEquals(90, scores.getJSONObject(0).getLong("score"));
		assertEquals(1, scores.getJSONObject(0).getInt("rank"));
		assertEquals(gree.getLocalUserId(), scores.getJSONObject(1).getString("userId"));
	}

	@Test
	public void onlyFullProgressUnlocksAnAchievement() throws Exception {
		// A progress below 100, such as 99.5, is accepted but never listed, while exactly 100 is.
		assertTrue(request("ReportProgress", "{\"achievmentId\":\"half\",\"percentCompleted\":99.5}").has("data"));
		assertTrue(request("ReportProgress", "{\"achievmentId\":\"full\",\"percentCompleted\":100}").has("data"));
		JSONArray achievements = request("LoadAchievements", "{}").getJSONObject("data").getJSONArray("achievements");
		String listed = achievements.toString();
		assertTrue(listed.contains("{\"id\":\"full\",\"percentCompleted\":100}"));
		assertFalse(listed.contains("half"));
	}

	@Test
	public void moreThanAPageOfScoresArrivesWholeInOneAnswer() throws Exception {
		final int answered = messages.size();
		// Requests go out without waiting, with ids 1 to 250 doubling as the scores, and all 250
		// answers are awaited before the load.
		for (int i = 1; i <= 250; i++) {
			gree.makeRequest("ReportScore", i, score("crowded", i));
		}
		waitUntil(() -> messages.size() == answered + 250);
		JSONArray scores = loadScores("crowded");
		assertEquals(250, scores.length());
		for (int i = 0; i < 250; i++) {
			// One answer holds all 250 scores: index 0 has score 250 with rank 1, and index 249
			// has score 1 with rank 250.
			assertEquals(250 - i, scores.getJSONObject(i).getLong("score"));
			assertEquals(i + 1, scores.getJSONObject(i).getInt("rank"));
		}
	}

	@Test
	public void theLeaderboardDashboardIsForTheConfiguredGame() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The dashboard is checked through what it prints, so standard output is captured and
		// restored in finally, even if the call throws.
		System.setOut(new PrintStream(printed, true));
		try {
			gree.showLeaderboardUI("arena");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("{app_id=10000, leaderboard_id=arena, user_id="));
	}

	static final String PAYMENT = "{\"purchaseId\":\"gold\",\"purchaseName\":\"Gold\",\"price\":2.5,\"quantity\":1,"
			+ "\"slot\":\"1\",\"userId\":\"42\"}";

	@Test
	public void aPaidPaymentSucceedsAndAnUnpaidOneIsAnError() throws Exception {
		// Payments start unpaid, which answers this error; setPaid is static, so it is reset in
		// finally to leave the other tests unpaid.
		assertEquals("Payment cancelled.", request("DoPayment", PAYMENT).getString("error"));
		Payment.setPaid(true);
		try {
			assertTrue(request("DoPayment", PAYMENT).has("data"));
		} finally {
			Payment.setPaid(false);
		}
	}

	@Test
	public void withoutANetworkEveryRequestIsAnError() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(null);
		String[] methods = { "Authenticate", "LoadAchievements", "LoadScores", "ReportProgress", "ReportScore", "DoPayment" };
		for (String method : methods) {
			// The same "{}" goes to every method, so the network error comes before any argument
			// is read.
			assertEquals("No network connection", request(method, "{}").getString("error"));
		}
	}
}
