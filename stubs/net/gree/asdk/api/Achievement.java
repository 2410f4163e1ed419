/*
 * Stand-in for GREE's achievements (see GreePlatform): unlocked achievements are kept in memory
 * and listed back in pages. Every call needs a signed-in user.
 */
package net.gree.asdk.api;

import java.util.ArrayList;
import java.util.List;

import net.gree.asdk.api.auth.Authorizer;

import org.apache.http.HeaderIterator;

public class Achievement {

	public interface AchievementChangeListener {
		void onSuccess();

		void onFailure(int responseCode, HeaderIterator headers, String response);
	}

	public interface AchievementListUpdateListener {
		void onSuccess(int index, int totalListSize, Achievement[] achievements);

		void onFailure(int responseCode, HeaderIterator headers, String response);
	}

	static final int UNAUTHORIZED = 401;
	static final String NOT_SIGNED_IN = "No user is signed in";

	private static final List<Achievement> sUnlocked = new ArrayList<Achievement>();

	private final String mId;
	private volatile boolean mUnlocked;

	public Achievement(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public boolean isUnlocked() {
		return mUnlocked;
	}

	/**
	 * Calls the listener before unlock returns and sends nothing to a server, whereas GREE's SDK
	 * calls it only after an HTTP round trip.
	 */
	public void unlock(AchievementChangeListener listener) {
		if (!Authorizer.isAuthorized()) {
			listener.onFailure(UNAUTHORIZED, null, NOT_SIGNED_IN);
			return;
		}
		synchronized (sUnlocked) {
			for (Achievement achievement : sUnlocked) {
				if (achievement.mId.equals(mId)) {
					listener.onSuccess();
					return;
				}
			}
			mUnlocked = true;
			sUnlocked.add(this);
		}
		listener.onSuccess();
	}

	/**
	 * Gives at most count achievements from the 1-based startIndex.
	 */
	public static void loadAchievements(int startIndex, int count, AchievementListUpdateListener listener) {
		if (!Authorizer.isAuthorized()) {
			listener.onFailure(UNAUTHORIZED, null, NOT_SIGNED_IN);
			return;
		}
		Achievement[] page;
		int total;
		synchronized (sUnlocked) {
			total = sUnlocked.size();
			page = GreePlatform.page(sUnlocked, startIndex, count).toArray(new Achievement[0]);
		}
		listener.onSuccess(startIndex, total, page);
	}
}
