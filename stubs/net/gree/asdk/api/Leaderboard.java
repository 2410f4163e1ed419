/*
 * Stand-in for GREE's leaderboards (see GreePlatform): each reported score is kept in memory under
 * its leaderboard, and read back ranked by score in pages. Every call needs a signed-in user.
 */
package net.gree.asdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gree.asdk.api.auth.Authorizer;

import org.apache.http.HeaderIterator;

public class Leaderboard {

	public interface SuccessListener {
		void onSuccess();

		void onFailure(int responseCode, HeaderIterator headers, String response);
	}

	public interface ScoreListener {
		void onSuccess(Score[] entry);

		void onFailure(int responseCode, HeaderIterator headers, String response);
	}

	public static class Score {
		private final String mUserId;
		private final long mScore;
		private int mRank;

		Score(String userId, long score) {
			mUserId = userId;
			mScore = score;
		}

		public String getId() {
			return mUserId;
		}

		/** The local user has no profile here, so the nickname is the user's id. */
		public String getNickname() {
			return mUserId;
		}

		/** No pictures here. */
		public String getThumbnailUrl() {
			return "";
		}

		public long getRank() {
			return mRank;
		}

		public long getScore() {
			return mScore;
		}
	}

	private static final Map<String, List<Score>> sScores = new HashMap<String, List<Score>>();

	public static void createScore(String leaderboardId, long score, SuccessListener listener) {
		if (!Authorizer.isAuthorized()) {
			listener.onFailure(Achievement.UNAUTHORIZED, null, Achievement.NOT_SIGNED_IN);
			return;
		}
		synchronized (sScores) {
			if (!sScores.containsKey(leaderboardId)) {
				sScores.put(leaderboardId, new ArrayList<Score>());
			}
			sScores.get(leaderboardId).add(new Score(GreePlatform.getLocalUserId(), score));
		}
		listener.onSuccess();
	}

	/**
	 * Gives at most count scores from the 1-based startIndex, highest first. There is only the
	 * local user here, so every selector and period gives the same list.
	 */
	public static void getScore(String leaderboardId, int selector, int period, int startIndex, int count,
			ScoreListener listener) {
		if (!Authorizer.isAuthorized()) {
			listener.onFailure(Achievement.UNAUTHORIZED, null, Achievement.NOT_SIGNED_IN);
			return;
		}
		Score[] page;
		synchronized (sScores) {
			List<Score> scores = sScores.containsKey(leaderboardId) ? sScores.get(leaderboardId) : new ArrayList<Score>();
			Collections.sort(scores, new Comparator<Score>() {
				@Override
				public int compare(Score a, Score b) {
					return Long.compare(b.mScore, a.mScore);
				}
			});
			for (int i = 0; i < scores.size(); i++) {
				scores.get(i).mRank = i + 1;
			}
			page = GreePlatform.page(scores, startIndex, count).toArray(new Score[0]);
		}
		listener.onSuccess(page);
	}
}
