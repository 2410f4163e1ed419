/*
 * Static helpers for an Android game. They build device identifiers from telephony, settings or
 * Wi-Fi values hashed with MD5, look up the package version, and build expansion (OBB) file paths.
 * They also post status-bar notifications that reopen JuggerActivity, read HTTP bodies and
 * streams, and check network state. Several methods read the first line of a bundled asset to
 * choose the deployment mode, service provider or billing type. The class holds no mutable state;
 * getDeviceUniqueIdentifier is the only method that persists data, storing a random UUID in
 * SharedPreferences when no hardware identifier is available.
 */
package global.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.http.HttpResponse;

import ru.pelraro.games.juggernaut.JuggerActivity;

public class AppUtility {
	private static String TAG = "AppUtility";
	/**
	 * Used both as the SharedPreferences file name and as the key inside it.
	 */
	private static String	UNIQUE_ID = "DeviceUniqueIdentifier";

	/**
	 * A fixed ID, so each posted notification replaces the previous one instead of stacking.
	 */
	private static int		JUGGER_NOTIFICATION_ID = 1;

	public static void gc() {
		System.gc();
	}

	/**
	 * Returns "" for a null context. Otherwise it hashes the device ID, SIM serial and ANDROID_ID
	 * together. Only when all three are null does it fall back to a random UUID, which is
	 * generated once, committed, and returned unchanged on later calls.
	 */
	public static String getDeviceUniqueIdentifier(Context context) {
		String unique_id = null;
		if (context == null) {
			unique_id = "";
		}
		else {
			TelephonyManager	tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String tmDevice = tm.getDeviceId();
			String tmSerial = tm.getSimSerialNumber();
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			if (tmDevice == null && tmSerial == null && androidId == null) {
				SharedPreferences	prefences = context.getSharedPreferences(UNIQUE_ID, Context.MODE_PRIVATE);

				unique_id = prefences.getString(UNIQUE_ID, null);
				if (unique_id == null) {
					unique_id = generateUuid();

					SharedPreferences.Editor editor = prefences.edit();
					editor.putString(UNIQUE_ID, unique_id);
					editor.commit();
				}
			}
			else {
				// String concatenation writes a null part as the text "null", so with only
				// ANDROID_ID present the hashed input is "nullnull" followed by that ID.
				String devID = "" + tmDevice + tmSerial + androidId;
				unique_id = md5(devID);
			}
		}

		return unique_id;
	}

	/**
	 * Hashes the Wi-Fi MAC address with md5, so a null or empty address yields "".
	 */
	public static String getMacAdressGlobalUniqueIdentifier(Context context) {
		WifiManager	wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		Log.i(TAG, "getMacAdressGlobalUniqueIdentifier: " + wifiInf.getMacAddress());
		String mac = md5(wifiInf.getMacAddress());
		String wifidev =  mac.toLowerCase();
		return wifidev;
	}

	public static int getPackageVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String getPackageVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static String generateUuid() {
		return	UUID.randomUUID().toString();
	}

	/**
	 * Returns the lowercase hex MD5 of the string's default-charset bytes, or "" for null or empty
	 * input or when MD5 is unavailable.
	 */
	public static String md5(String string) {
		String result = "";
		if (!TextUtils.isEmpty(string)) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] digest = md.digest(string.getBytes());
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < digest.length; i++) {
					// OR-ing 0x100 forces three hex digits, so the slice keeps a leading zero:
					// byte 0x0a gives 0x10a, then "10a", then "0a"; byte -1 masks to 0xff, giving
					// "1ff" and then "ff".
					hexString.append(Integer.toHexString(0x100 | (digest[i] & 0xff)).subSequence(1, 3));
				}
				result = hexString.toString();
			}
			catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "md5 exception: " + e);
			}
		}
		return result;
	}

	/**
	 * The lock keeps the screen fully on while held, and ON_AFTER_RELEASE pokes the user-activity
	 * timer on release so the screen stays on a little longer. The lock is returned unacquired;
	 * the caller acquires and releases it.
	 */
	public static PowerManager.WakeLock newFullWakeLock(Context context, String tag) {
		return	((PowerManager) context.getSystemService(Context.POWER_SERVICE)).
				newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tag);
	}

	/**
	 * Returns null when the package manager reports this package name as not found; the version
	 * getters read fields from the result directly.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return	pi;
	}
	
	/**
	 * Does nothing for a null or empty message. An empty title falls back to a default, and an
	 * empty preview falls back to the message. Tapping the notification opens JuggerActivity.
	 */
	public static void postNotification(Context context, String message, String title, String preview) {
		long when = System.currentTimeMillis();
		Log.i(TAG, "Push notification received: " + message);
		
		if (message == null || message.length() == 0) {
			return;
		}
		
		if (title == null || title.length() == 0) {
			title = "Juggernaut";
		}
		
		if (preview == null || preview.length() == 0) {
			preview = message;
		}
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		// Looks the icon up by name; getIdentifier returns 0 when no drawable named icon_1 exists.
		int iconResource = AppUtility.getResourceIdentifier(context, "icon_1", "drawable");
		Notification notification = new Notification(iconResource, preview, when);
		Intent notificationIntent = new Intent(context, JuggerActivity.class);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context.getApplicationContext(), title, message, intent);
		notificationManager.notify(JUGGER_NOTIFICATION_ID, notification);
		
		Log.i(TAG, "Push notification posted to status bar");
	}

	/**
	 * Reads the whole entity body as text through inputStreamToString, so line breaks are not
	 * kept.
	 */
	public static String readResponseBody(HttpResponse response) throws IllegalStateException, IOException {
		return AppUtility.inputStreamToString(response.getEntity().getContent()).toString();
	}

	/**
	 * readLine strips line terminators and nothing is put back, so "a\nb" comes back as "ab". The
	 * stream is left open for the caller.
	 */
	public static StringBuilder inputStreamToString(InputStream inputStream) throws IOException {
		StringBuilder	total = new StringBuilder();
		BufferedReader	rd = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		while ((line = rd.readLine()) != null) {
			total.append(line);
		}
		return	total;
	}

	public static String getApkFilePath(Context context) {
		return	context.getApplicationInfo().sourceDir;
	}

	// Returns the directory containing OBB files for this package
	// or null if no external storage is available (ex. SDCard not mounted)
	public static String getExpansionFilePath(Context context) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		File externalStorage = Environment.getExternalStorageDirectory();
		String externalStoragePath = externalStorage.getPath();
		// For package com.example.game and storage root /sdcard, this gives
		// /sdcard/Android/obb/com.example.game.
		return String.format("%s/Android/obb/%s", externalStoragePath, context.getPackageName());
	}

	/**
	 * Builds the main expansion file name from the current version code; version 12 gives
	 * .../main.12.com.example.game.obb. Returns null when external storage is not mounted.
	 */
	public static String getMainObbPath(Context context) {
		String expansionFilePath = getExpansionFilePath(context);
		if (expansionFilePath == null) {
			return null;
		}

		String packageName = context.getPackageName();
		int versionCode = AppUtility.getPackageVersionCode(context);
		return String.format("%s/main.%s.%s.obb", expansionFilePath, versionCode, packageName);
	}

	/**
	 * Same layout as getMainObbPath, with the patch prefix instead of main.
	 */
	public static String getPatchObbPath(Context context) {
		String expansionFilePath = getExpansionFilePath(context);
		if (expansionFilePath == null) {
			return null;
		}

		String packageName = context.getPackageName();
		int versionCode = AppUtility.getPackageVersionCode(context);
		return String.format("%s/patch.%s.%s.obb", expansionFilePath, versionCode, packageName);
	}

	/**
	 * Reads the first line of the main-deployment asset. If the asset can't be opened, the default
	 * expansion-files is kept, and an empty asset yields null. Both cases return false, so only an
	 * exact single-apk line selects single-APK mode.
	 */
	public static boolean useSingleApk(Context context) {
		String deployment = "expansion-files";
		try {
			InputStream		inputStream = context.getAssets().open("main-deployment");
			BufferedReader	br = new BufferedReader(new InputStreamReader(inputStream));
			deployment = br.readLine();
			br.close();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get deployment metadata: " + e);
		}
		return "single-apk".equals(deployment);
	}

	/**
	 * Compares the first line of the main-service-provider asset with serviceProvider. A missing
	 * asset leaves "" and an empty one gives null, so neither matches a provider name. The asset
	 * is reopened on every call.
	 */
	private static boolean useServices(Context context, String serviceProvider) {
		String sp = "";
		try {
			InputStream		inputStream = context.getAssets().open("main-service-provider");
			BufferedReader	br = new BufferedReader(new InputStreamReader(inputStream));
			sp = br.readLine();
			br.close();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get service provider metadata: " + e);
		}
		return serviceProvider.equals(sp);
	}

	/**
	 * Returns the first line of the billing-type asset as it is: "" if the asset can't be opened,
	 * null if it is empty.
	 */
	public static String billingType(Context context) {
		String bt = "";
		try {
			InputStream		inputStream = context.getAssets().open("billing-type");
			BufferedReader	br = new BufferedReader(new InputStreamReader(inputStream));
			bt = br.readLine();
			br.close();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get billing type metadata: " + e);
		}
		return bt;
	}

	/**
	 * Each of these four checks compares the asset line against a fixed provider string through
	 * useServices.
	 */
	public static boolean useAmazonServices(Context context) {
		return useServices(context, "amazon");
	}
	public static boolean useGoogleServices(Context context) {
		return useServices(context, "google");
	}

	public static boolean useIDreamSky(Context context) {
		return useServices(context, "idreamsky");
	}

	public static boolean useGameClub(Context context) {
		return useServices(context, "gameclub");
	}

	/**
	 * Tries Wi-Fi, then mobile, then the active network, and returns true at the first one that is
	 * connected. getNetworkInfo returns null for a type the device doesn't support, which counts
	 * as not connected.
	 */
	public static boolean hasNetworkConnection(Context context) {
		boolean result;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			result = true;
		}
		else {
			NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileNetwork != null && mobileNetwork.isConnected()) {
				result = true;
			}
			else {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					result = true;
				}
				else {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Resolves a resource ID by name and type within this package; 0 means no match.
	 */
	public static int getResourceIdentifier(Context context, String name, String type) {
		Resources resources = context.getResources();
		return resources.getIdentifier(name, type, context.getPackageName());
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}
}
