/*
 * A View that previews one classic level: it paints the activity's background, then either the
 * level's bubbles on a staggered grid or a centered "Coming Soon!" or "Locked" message, and always
 * the 1-based level number near the bottom. setLevel picks what is shown through status,
 * onSizeChanged derives all geometry from the width, and onDraw paints nothing until that has run.
 * Bitmaps are read from the hosting ClassicActivity at draw time.
 */
package com.sylafen.classic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.sylafen.ClassicActivity;

public class LevelSelector extends View {
	private final Paint paint = new Paint();
	byte[][] level = null;
	/**
	 * Positive draws the level grid, -1 and -2 draw messages, and 0 shows only the level number.
	 */
	int status = 0;
	int levelIndex = 0;
	public Bitmap background = null;
	float offsetX = 0, offsetY = 0, cellSize = 0, textSize = 0;
	int width = 0, height = 0;
	boolean sized = false;
	private ClassicActivity activity;
	

	public LevelSelector(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The cast ties this view to ClassicActivity; any other context throws ClassCastException.
		activity = (ClassicActivity)context;

	}

	public LevelSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		activity = (ClassicActivity)context;
	}

	/**
	 * Clears the grid, so a positive status here leaves onDraw with no grid to draw.
	 */
	public void setLevel(int levelIndex, int status){
		this.level = null;
		this.status = status;
		this.levelIndex = levelIndex;
	}
	
	public void setLevel(int levelIndex, byte[][] level){
		// Supplying a grid always sets status 1 so onDraw renders it; the array is kept by
		// reference, not copied.
		this.status = 1;
		this.level = level;
		this.levelIndex = levelIndex;
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.width = w;
		this.height = h;
		Log.w("LevelSelectorActivity", "Width: "+width);
		// Text and cells scale with width: a 720-pixel view gets textSize 720 / 160 * 20 = 90 and
		// cellSize 720 / 9 = 80, the latter by integer division.
		textSize = (width/160.0f)*20;
		cellSize = width / 9;

		// The grid starts one cell in from the left and top; with the half-cell odd-row shift, 8
		// columns then end within the 9-cell width.
		offsetX = width/9;
		offsetY = width/9;
		// Geometry is zero before the first layout, which is why onDraw waits for this flag.
		sized = true;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(sized){
			canvas.drawBitmap(activity.backgroundBitmap, null, new RectF(0,0,width,height), paint);
			if(status > 0){
				// The loop bounds are fixed at 8 columns by 12 rows, so the grid must be at least
				// that large.
				for (int z = 0; z < 12; z++) {
					for (int p = 0; p < 8; p++) {
	
						if (level[p][z] != -1) {
							float lx = offsetX;
							float ly = offsetY;
		
							int tx = 0;
		
							// Odd rows are shifted left by half a cell
							if (z % 2 == 0) {
								tx = (int) (lx + cellSize * p);
								ly = (int) (ly + cellSize * z);
							} else {
								// With cellSize 80, column 2 starts at x = 80 + 160 = 240 on row 0
								// and at 200 on row 1, and row z starts at y = 80 + 80z.
								tx = (int) (lx - cellSize / 2 + cellSize * p);
								ly = (int) (ly + cellSize * z);
							}
		
							// Types 0..7 pick bubble1..bubble8 bitmaps, each drawn as a cellSize
							// square at (tx, ly); other values draw nothing.
							int cellType = level[p][z];
		
							if (cellType == 0) {
								float right = tx + cellSize;
								float bottom = ly + cellSize;
								canvas.drawBitmap(activity.bubble1Bitmap, null,
										new RectF(tx, ly, right, bottom), paint);
		
							} else if (cellType == 1) {
								float right = tx + cellSize;
								float bottom = ly + cellSize;
								canvas.drawBitmap(activity.bubble2Bitmap, null,
										new RectF(tx, ly, right, bottom), paint);
		
							} else if (cellType == 2) {
								float right = tx + cellSize;
								float bottom = ly + cellSize;
								canvas.drawBitmap(activity.bubble3Bitmap, null,
										new RectF(tx, ly, right, bottom), paint);
		
							} else if (cellType == 3) {
								float right = tx + cellSize;
								float bottom = ly + cellSize;
								canvas.drawBitmap(activity.bubble4Bitmap, null,
										new RectF(tx, ly, right, bottom), paint);
		
							} else if (cellType == 4) {
								float right = tx + cellSize;
								float bottom = ly + cellSize;
								canvas.drawBitmap(activity.bubble5Bitmap, null,
										new RectF(tx, ly, right, bottom), paint);
		
							} else if (cellType == 5) {
								float right = tx + cellSize;
								float bottom = ly + cellSize;
								canvas.drawBitmap(activity.bubble6Bitmap, null,
										new RectF(tx, ly, right, bottom), paint);
		
							} else if (cellType == 6) {
								float right = tx + cellSize;
								float bottom = ly + cellSize;
								canvas.drawBitmap(activity.bubble7Bitmap, null,
										new RectF(tx, ly, right, bottom), paint);
		
							} else if (cellType == 7) {
								float right = tx + cellSize;
								float bottom = ly + cellSize;
								canvas.drawBitmap(activity.bubble8Bitmap, null,
										new RectF(tx, ly, right, bottom), paint);
		
							}
	
						}
	
					}
				}
			}
			else if(status == -1){
				Paint p = new Paint();
				p.setColor(Color.WHITE);
				p.setTextSize(textSize);
				p.setAntiAlias(true);
				
				float tsize = p.measureText("Coming Soon!");
				
				// Centered by subtracting half the measured width; the y value is the text
				// baseline at mid-height.
				canvas.drawText("Coming Soon!", width/2-tsize/2, height/2, p);
			}
			else if(status == -2){
				Paint p = new Paint();
				p.setColor(Color.WHITE);
				p.setTextSize(textSize);
				p.setAntiAlias(true);
				
				float tsize = p.measureText("Locked");
				
				canvas.drawText("Locked", width/2-tsize/2, height/2, p);
			}
			
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			p.setTextSize(textSize);
			p.setAntiAlias(true);
			
			float tsize = p.measureText(String.valueOf(levelIndex+1));
			
			// The baseline sits one text height above the bottom edge.
			canvas.drawText(String.valueOf(levelIndex+1), width/2-tsize/2, height-textSize, p);
		}
	}

}
