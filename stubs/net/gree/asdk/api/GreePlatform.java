/*
 * Stand-in for GREE's platform SDK (net.gree.asdk), a sign-in, leaderboard and wallet service that
 * no registry serves. It keeps, in memory, the options that the app initializes it with and the
 * local user that Authorizer signs in.
 */
package net.gree.asdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GreePlatform {
	static volatile String sLocalUserId;
	static volatile Map<String, Object> sOptions = new HashMap<String, Object>();

	/**
	 * Keeps the options of the configuration resource, whose root holds one element per option
	 * (its name, and its text as the value), then those of options when it is not null.
	 */
	public static void initialize(Context context, int configurationResourceId, Map<String, Object> options) {
		Map<String, Object> held = new HashMap<String, Object>();
		XmlResourceParser parser = context.getResources().getXml(configurationResourceId);
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					held.put(parser.getName(), parser.nextText().trim());
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalArgumentException("Unreadable GREE configuration", e);
		} finally {
			parser.close();
		}
		if (options != null) {
			held.putAll(options);
		}
		sOptions = held;
	}

	public static void activityOnCreate(Activity activity, boolean isStart) {
	}

	/** The option that the platform was initialized with, or null for one that it does not hold. */
	public static String getOption(String key) {
		Object value = sOptions.get(key);
		return value == null ? null : value.toString();
	}

	public static String getLocalUserId() {
		return sLocalUserId;
	}

	/**
	 * The signed-in user, standing for GREE's user profile by its id; null before sign-in.
	 */
	public static String getLocalUser() {
		return sLocalUserId;
	}

	/** The page of at most count items from the 1-based startIndex. */
	static <T> List<T> page(List<T> items, int startIndex, int count) {
		int from = Math.min(Math.max(startIndex - 1, 0), items.size());
		return items.subList(from, Math.min(from + count, items.size()));
	}

	/** Signs in a new local user, once per process. Returns whether a user was signed in now. */
	public static synchronized boolean signIn() {
		if (sLocalUserId != null) {
			return false;
		}
		sLocalUserId = java.util.UUID.randomUUID().toString();
		return true;
	}
}
