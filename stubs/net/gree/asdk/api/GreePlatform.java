/*
 * Stand-in for GREE's platform SDK (net.gree.asdk), a sign-in, leaderboard and wallet service that
 * no registry serves. It keeps, in memory, the local user that Authorizer signs in.
 */
package net.gree.asdk.api;

import android.app.Activity;

import java.util.List;

public class GreePlatform {
	static volatile String sLocalUserId;

	public static void activityOnCreate(Activity activity, boolean isStart) {
	}

	/**
	 * Options come with the platform's initialization, which the app never calls: none is held.
	 */
	public static String getOption(String key) {
		return null;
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
