/*
 * Builds one ChallengeScrollLevel per newline-separated line and keeps the current index, saved
 * and restored under its own Bundle key so it is kept apart from the arcade index. goToNextLevel
 * wraps to the first level after the last, and an out-of-range index makes the getters return
 * null, 12 rows and speed 0.04.
 */
package com.sylafen.challenges;

import android.os.Bundle;

import java.util.Vector;

public class ChallengeScrollLevelManager {
	private int currentLevel;
	private Vector<ChallengeScrollLevel> levels = null;
	
	public ChallengeScrollLevelManager(byte[] levelData, int currentLevel) {
		String str = new String(levelData);
		
		this.currentLevel = currentLevel;
		
		levels = new Vector<ChallengeScrollLevel>();
		
		// Trailing empty strings are dropped by split, but any other blank line would reach
		// Float.valueOf with an empty speed and throw.
		String[] strarray = str.split("\n");
		
		for(int i = 0;i<strarray.length;i++){
			// Trimming strips '\r' and spaces around the line before its bytes are parsed.
			levels.add(new ChallengeScrollLevel(strarray[i].trim().getBytes()));
		}
	}
	
	public void saveState(Bundle bundle){
		bundle.putInt("LevelManager-challenge-currentLevel", currentLevel);
	}
	
	public void restoreState(Bundle bundle){
		// A missing key reads as 0, the first level.
		currentLevel = bundle.getInt("LevelManager-challenge-currentLevel");
	}
	
	public byte[][] getCurrentLevel(){
		
		if(currentLevel >= levels.size()) return null;
		
		return levels.elementAt(currentLevel).getOriginLevel();
		
	}
	
	public void goToNextLevel(){
		currentLevel++;
		
		// For example, with 3 levels index 2 advances to 3 and resets to 0.
		if(currentLevel >= levels.size()) currentLevel = 0;
	}
	
	public int getLevelIndex(){
		return currentLevel;
	}
	
	public int getCurrentLevelHeight(){
		if(currentLevel >= levels.size()) return 12;
		return levels.elementAt(currentLevel).getHeight();
	}
	
	public float getCurrentSpeed(){
		if(currentLevel >= levels.size()) return 0.04f;
		return levels.elementAt(currentLevel).getSpeed();
	}
}
