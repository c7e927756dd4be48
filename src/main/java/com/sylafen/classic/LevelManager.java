/*
 * Tracks the current classic level index and builds its grid on demand through getLevel.
 * goToNextLevel, the Bundle methods and getLevelIndex deal only with the index.
 */
package com.sylafen.classic;

import android.os.Bundle;

import java.util.Random;

/**
 * The classic game's 1214 levels, each made from its index, so the same index always gives the
 * same grid. Later levels fill more rows with more colours.
 */
public class LevelManager {
	public static final int LEVEL_COUNT = 1214;
	private int currentLevel;

	public LevelManager(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	/**
	 * A new grid indexed [column][row], 8 by 12: -1 is empty and 0..7 a bubble type.
	 */
	public byte[][] getLevel(int index) {
		// Seeding with the index is what makes every call for the same level return the same
		// bubbles.
		Random random = new Random(index);
		// Rows filled, and colours used: 3 at the first level, 8 at the last.
		int size = 3 + index * 6 / LEVEL_COUNT;
		byte[][] level = new byte[8][12];
		for (int z = 0; z < 12; z++) {
			for (int p = 0; p < 8; p++) {
				level[p][z] = (byte) (z < size ? random.nextInt(size) : -1);
			}
		}
		return level;
	}

	public void saveState(Bundle bundle) {
		bundle.putInt("LevelManager-classic-currentLevel", currentLevel);
	}

	public void restoreState(Bundle bundle) {
		// getInt gives 0 when the key is missing, so a bundle without it restarts at level 0.
		currentLevel = bundle.getInt("LevelManager-classic-currentLevel");
	}

	public byte[][] getCurrentLevel() {
		return getLevel(currentLevel);
	}

	public void goToNextLevel() {
		currentLevel++;

		// Moving past the last level wraps back to the first.
		if (currentLevel >= LEVEL_COUNT) currentLevel = 0;
	}

	public int getLevelIndex() {
		return currentLevel;
	}
}
