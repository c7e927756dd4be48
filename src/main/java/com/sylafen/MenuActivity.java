/*
 * Starts a game mode from the launcher screen. Each button stores its game type in
 * SpaceApplication and then opens the matching activity, whose GameView reads that type when it is
 * built. Back is handed to Ixnotro, and submitScore sends a score to a Play Games leaderboard.
 */
package com.sylafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.games.Games;
import com.ixnotro.Ixnotro;

/**
 * The launcher screen: one button per game mode, and the featured app's icon.
 */
public class MenuActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		setModeButton(R.id.classic_button, 0, ClassicActivity.class);
		setModeButton(R.id.arcade_button, 1, ArcadeActivity.class);
		setModeButton(R.id.challenge_button, 2, ChallengeActivity.class);
	}

	private void setModeButton(int id, final int gameType, final Class<?> activity) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The type must be set before startActivity, because the game thread reads it in
				// its constructor.
				SpaceApplication.setGameType(gameType);
				startActivity(new Intent(MenuActivity.this, activity));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// This finishes the menu itself, after the rate dialog or with More Apps.
		Ixnotro.rateOrShowMoreApps(this);
	}

	public static void submitScore(int score, String leaderboardId) {
		Games.Leaderboards.submitScore(leaderboardId, score);
	}
}
