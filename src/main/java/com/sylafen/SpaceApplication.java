/*
 * Keeps the chosen game type in a static field, so the value lasts only while the process lives
 * and starts at 0 in a new process.
 */
package com.sylafen;

import android.app.Application;

/**
 * Holds the game type that the menu chose: 0 classic, 1 arcade, 2 challenge.
 */
public class SpaceApplication extends Application {
	private static int gameType = 0;

	public static int getGameType() {
		return gameType;
	}

	public static void setGameType(int type) {
		gameType = type;
	}
}
