/*
 * Turns one challenge level line into a [column][row] grid of bubble types 0..7 or -1 and a scroll
 * speed taken from the text before the first space, logging the parsed speed; getters hand back
 * the results.
 */
package com.sylafen.challenges;

import android.util.Log;

public class ChallengeScrollLevel {
	private int columns = 8;
	private int height = 12;
	private float speed = 0.4f;
	private byte[][] level;

	// Line format: speed, a space, then 8 cells per row ('-' empty, '0'..'7' bubble type)
	public ChallengeScrollLevel(byte[] level) {
		
		// Rows come from the full line length divided by 8: a 4-byte speed prefix plus 96 cells
		// gives 100 / 8 = 12.
		height = level.length / columns;
		this.level = new byte[columns][height];
		for (int z = 0; z < height; z++) {
			for (int p = 0; p < columns; p++) {
				// Cells that hold neither '-' nor '0'..'7' keep this -1.
				this.level[p][z] = -1;
			}
		}

		int pos = 0;
		String speedString = "";
		for(int i = 0;i<level.length;i++){
			if(level[i] == ' '){
				pos = i+1;
				break;
			}
			else speedString += (char)level[i];
			
		}
		speed = Float.valueOf(speedString);
		// Logs the parsed speed at warning level under the "AutoScrollLevel" tag.
		Log.w("AutoScrollLevel", "string: "+speed);

		for (int z = 0; z < height; z++) {
			for (int p = 0; p < columns; p++) {

				if (level[pos] == '-')
					this.level[p][z] = -1;
				else if (level[pos] >= '0' && level[pos] <= '7') {
					this.level[p][z] = (byte) (level[pos] - '0');
				}
				pos++;

			}
		}
	}

	public byte[][] getOriginLevel() {
		return this.level;
	}

	public int getHeight() {
		return this.height;
	}
	
	public  float getSpeed(){
		return this.speed;
	}
}
