package com.google.android.gms.games;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games services (a sign-in and leaderboard service, not rebuilt here). Its
 * leaderboards keep, in memory, the best score submitted to each leaderboard id.
 */
public final class Games {
	public static final LeaderboardsClient Leaderboards = new LeaderboardsClient();

	public static class LeaderboardsClient {
		private final Map<String, Long> best = new HashMap<String, Long>();

		/**
		 * No signed-in player is needed here, unlike Play Games.
		 */
		public synchronized void submitScore(String leaderboardId, long score) {
			Long old = best.get(leaderboardId);
			if (old == null || score > old) best.put(leaderboardId, score);
		}

		public synchronized long getBestScore(String leaderboardId) {
			Long score = best.get(leaderboardId);
			return score == null ? -1 : score;
		}
	}
}
