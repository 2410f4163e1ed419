/*
 * Robolectric tests for AppUtility's static helpers, called with the test Application as context
 * and checked against the framework shadows. They cover posted notifications, a device id either
 * stored in preferences or hashed from the telephony id, md5 strings, expansion-file paths that
 * depend on the storage state, deployment flags, network state and reading an HTTP body.
 */
package global.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import ru.pelraro.games.juggernaut.JuggerActivity;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest {
	static final String PACKAGE = "ru.pelraro.games.juggernaut";
	final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void notificationOpensTheGameAndAnEmptyMessagePostsNothing() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty message and a null message are both dropped before anything is posted, while
		// the later call with a null title and an empty preview still posts.
		AppUtility.postNotification(context, "", "Title", "Preview");
		AppUtility.postNotification(context, null, "Title", "Preview");
		assertEquals(0, shadowOf(nm).size());

		AppUtility.postNotification(context, "Energy is full", null, "");
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(AppUtility.getResourceIdentifier(context, "icon_1", "drawable"), n.icon);
		assertTrue(n.icon != 0);
		assertEquals("Energy is full", n.tickerText);
		// With no title given, the title shown is the app's name.
		assertEquals("Juggernaut", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(JuggerActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		AppUtility.postNotification(context, "Second", "T", "P");
		// A second post still leaves one notification, so each post replaces the last instead of
		// adding to it.
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void withoutDeviceIdsAStoredUuidIsReturnedAgain() {
		// No device ids are set in the shadow telephony, so a random UUID is made, stored in the
		// DeviceUniqueIdentifier preferences and returned again on the next call.
		String id = AppUtility.getDeviceUniqueIdentifier(context);
		assertTrue(id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(id, AppUtility.getDeviceUniqueIdentifier(context));
		assertEquals(id, context.getSharedPreferences("DeviceUniqueIdentifier", 0).getString("DeviceUniqueIdentifier", null));
		// A null context answers an empty string instead of failing.
		assertEquals("", AppUtility.getDeviceUniqueIdentifier(null));
	}

	@Test
	public void aDeviceIdIsHashedWithTheMissingIdsAsNull() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		// Once a device id is present, the answer is 32 hex digits instead of a UUID, and the
		// expected value pins how the ids that are still missing enter the hash.
		assertEquals("c89abef31265eb4d52739d6a2e49f5d4", AppUtility.getDeviceUniqueIdentifier(context));
	}

	@Test
	public void md5KeepsLeadingZerosAndAnswersEmptyForNoInput() {
		// The expected digest begins with a zero digit, which the answer must keep; empty and null
		// input both answer "".
		assertEquals("0cc175b9c0f1b6a831c399e269772661", AppUtility.md5("a"));
		assertEquals("", AppUtility.md5(""));
		assertEquals("", AppUtility.md5(null));
		// The pattern also accepts an empty answer.
		assertTrue(AppUtility.getMacAdressGlobalUniqueIdentifier(context).matches("[0-9a-f]{32}|"));
	}

	@Test
	public void obbPathsNeedMountedStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(AppUtility.getExpansionFilePath(context));
		assertNull(AppUtility.getMainObbPath(context));
		assertNull(AppUtility.getPatchObbPath(context));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Expected paths are the storage root, then Android/obb, then the package name; with
		// storage removed, all three helpers answered null above.
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + PACKAGE;
		assertEquals(dir, AppUtility.getExpansionFilePath(context));
		assertEquals(dir + "/main.1." + PACKAGE + ".obb", AppUtility.getMainObbPath(context));
		assertEquals(dir + "/patch.1." + PACKAGE + ".obb", AppUtility.getPatchObbPath(context));
		assertEquals("1.0", AppUtility.getPackageVersionName(context));
	}

	@Test
	public void deploymentAssetsAnswer() {
		// These answers come from the deployment assets in the test build: a single APK, Google
		// services and "google" billing, with the other stores off.
		assertTrue(AppUtility.useSingleApk(context));
		assertTrue(AppUtility.useGoogleServices(context));
		assertFalse(AppUtility.useAmazonServices(context));
		assertFalse(AppUtility.useIDreamSky(context));
		assertFalse(AppUtility.useGameClub(context));
		assertEquals("google", AppUtility.billingType(context));
		// An unknown resource answers 0, the value the notification test rules out for its icon.
		assertEquals(0, AppUtility.getResourceIdentifier(context, "no_such_icon", "drawable"));
	}

	@Test
	public void noConnectedNetworkMeansNoConnection() {
		// The default shadow reports a connected network; only clearing the wifi, mobile and
		// active network info makes the check fail.
		assertTrue(AppUtility.hasNetworkConnection(context));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(AppUtility.hasNetworkConnection(context));
	}

	@Test
	public void responseBodyLosesLineTerminators() throws Exception {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity("a\nb\r\nc"));
		// Lines are joined without their terminators, so both \n and \r\n vanish; an empty stream
		// gives an empty string.
		assertEquals("abc", AppUtility.readResponseBody(response));
		assertEquals("", AppUtility.inputStreamToString(new ByteArrayInputStream(new byte[0])).toString());
	}
}
