/*
 * Splits newline-separated level text into one AutoScrollLevel per line and tracks which one is
 * current. The index survives restarts through saveState and restoreState on a Bundle, and
 * goToNextLevel wraps to 0 after the last line. While the index is past the list, the getters fall
 * back to null, 12 rows and speed 0.04.
 */
package com.sylafen.arcade;

import android.os.Bundle;

import java.util.Vector;

public class AutoScrollLevelManager {
	private int currentLevel;
	private Vector<AutoScrollLevel> levels = null;
	
	public AutoScrollLevelManager(byte[] levelData, int currentLevel) {
		String str = new String(levelData);
		
		this.currentLevel = currentLevel;
		
		levels = new Vector<AutoScrollLevel>();
		
		// split drops trailing empty strings, so a final newline adds no level, but every other
		// line must start with a number or Float.valueOf throws.
		String[] strarray = str.split("\n");
		
		for(int i = 0;i<strarray.length;i++){
			// trim removes a trailing '\r' and surrounding spaces so they are not read as speed or
			// cells.
			levels.add(new AutoScrollLevel(strarray[i].trim().getBytes()));
		}
	}
	
	public void saveState(Bundle bundle){
		bundle.putInt("LevelManager-auto-currentLevel", currentLevel);
	}
	
	public void restoreState(Bundle bundle){
		// getInt gives 0 when the key is absent, so a bundle without a saved index starts at the
		// first level.
		currentLevel = bundle.getInt("LevelManager-auto-currentLevel");
	}
	
	public byte[][] getCurrentLevel(){
		
		// The constructor takes currentLevel as given, so an index at or beyond the list size
		// reaches here and yields null.
		if(currentLevel >= levels.size()) return null;
		
		return levels.elementAt(currentLevel).getOriginLevel();
		
	}
	
	public void goToNextLevel(){
		currentLevel++;
		
		// With 5 levels, index 4 advances to 5 and wraps back to 0.
		if(currentLevel >= levels.size()) currentLevel = 0;
	}
	
	public void goToFirstLevel(){
		currentLevel = 0;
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
