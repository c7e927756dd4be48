/*
 * Keeps one running score per game type (0 classic, 1 arcade, 2 challenge) in static fields, each
 * loaded lazily from the default SharedPreferences on its first read. addScore adds to the score
 * of the type reported by SpaceApplication.getGameType, and submit writes that score back; for
 * types 0 and 1 it also posts it to a leaderboard through MenuActivity.submitScore on the UI
 * thread. The context given to submit is cast to the activity of the current type, so it must be
 * that activity.
 */
package com.sylafen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylafen.ArcadeActivity;
import com.sylafen.ChallengeActivity;
import com.sylafen.ClassicActivity;
import com.sylafen.MenuActivity;
import com.sylafen.R;
import com.sylafen.SpaceApplication;

public class Score {
	/**
	 * -1 marks a score not yet loaded; call getScore before addScore, or the sum starts from -1
	 * (adding 10 gives 9) and the stored value is never read.
	 */
	private static Integer classicScore = -1;
	private static Integer arcadeScore = -1;

	private static Integer challengeScore = -1;

	/**
	 * Takes the type explicitly but handles only 0 and 1; type 2 or any other value returns 0
	 * without loading anything.
	 */
	public static int getScore(Context context, int gameType) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (gameType == 0) {
			if (classicScore == -1) {
				classicScore = prefs.getInt("score_classic", 0);
			}
			return classicScore;
		} else if (gameType == 1) {
			if (arcadeScore == -1) {
				arcadeScore = prefs.getInt("score_arcade", 0);
			}
			return arcadeScore;
		}

		return 0;
	}

	public static int getScore(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (SpaceApplication.getGameType() == 0) {
			if (classicScore == -1) {
				classicScore = prefs.getInt("score_classic", 0);
			}
			return classicScore;
		} else if (SpaceApplication.getGameType() == 1) {
			if (arcadeScore == -1) {
				arcadeScore = prefs.getInt("score_arcade", 0);
			}
			return arcadeScore;
		} else if (SpaceApplication.getGameType() == 2) {
			if (challengeScore == -1) {
				challengeScore = prefs.getInt("score_challenge", 0);
			}
			return challengeScore;
		}

		return 0;
	}

	public static void submit(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (SpaceApplication.getGameType() == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			// commit writes to storage synchronously before the leaderboard call is queued.
			editor.putInt("score_classic", classicScore).commit();

			final ClassicActivity activity = (ClassicActivity) context;

			final String leaderboardId = activity
					.getString(R.string.leaderboard_puzzle);

			// The Runnable captures the final activity and leaderboardId, but reads classicScore
			// only when it runs on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MenuActivity.submitScore(classicScore, leaderboardId);
				}
			});

		}

		if (SpaceApplication.getGameType() == 1) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("score_arcade", arcadeScore).commit();

			final ArcadeActivity activity = (ArcadeActivity) context;
			final String leaderboardId = activity
					.getString(R.string.leaderboard_arcade);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MenuActivity.submitScore(arcadeScore, leaderboardId);
				}
			});
		}

		if (SpaceApplication.getGameType() == 2) {
			SharedPreferences.Editor editor = prefs.edit();
			// The challenge score is stored in preferences but not sent to any leaderboard here.
			editor.putInt("score_challenge", challengeScore).commit();

			final ChallengeActivity activity = (ChallengeActivity) context;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	/**
	 * The target score is chosen by SpaceApplication.getGameType(), not by context; types other
	 * than 0..2 change nothing.
	 */
	public static void addScore(Context context, int toAdd) {
		if (SpaceApplication.getGameType() == 0) {
			classicScore += toAdd;
		}

		if (SpaceApplication.getGameType() == 1) {
			arcadeScore += toAdd;
		}

		if (SpaceApplication.getGameType() == 2) {
			challengeScore += toAdd;
		}
	}
}
