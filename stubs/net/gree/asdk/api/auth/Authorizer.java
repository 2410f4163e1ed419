/*
 * Stand-in for GREE's Authorizer (see GreePlatform): sign-in of the local user, here with no
 * dialog.
 */
package net.gree.asdk.api.auth;

import android.app.Activity;

import net.gree.asdk.api.GreePlatform;

public class Authorizer {

	public interface AuthorizeListener {
		void onAuthorized();

		void onCancel();

		void onError();
	}

	public interface UpdatedLocalUserListener {
		void onUpdateLocalUser();
	}

	public static boolean isAuthorized() {
		return GreePlatform.getLocalUserId() != null;
	}

	public static void authorize(Activity activity, AuthorizeListener listener, UpdatedLocalUserListener userListener) {
		if (GreePlatform.signIn()) {
			userListener.onUpdateLocalUser();
		}
		listener.onAuthorized();
	}
}
