/*
 * Runs a bubble-shooting game on its own thread and draws it on this view. GameView forwards size
 * changes, drawing and touches to its GameThread. The thread's methods are synchronized, so the
 * loop's step, the UI thread's touch and draw, and the activity's calls never see a half-updated
 * grid. The thread chooses one of three level managers by the game type in SpaceApplication and
 * copies the current level into a grid. Each step then scrolls the grid, moves a shot in short
 * hops until it sticks, clears groups of three or more and whatever no longer hangs from row 0,
 * and checks for a win or a loss.
 */
package com.sylafen.classic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixnotro.utils.Utils;
import com.sylafen.ClassicActivity;
import com.sylafen.R;
import com.sylafen.SpaceApplication;
import com.sylafen.arcade.AutoScrollLevelManager;
import com.sylafen.challenges.ChallengeScrollLevelManager;
import com.sylafen.helpers.Score;
import com.sylafen.helpers.SoundManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Draws the level that its GameThread plays, and hands it the touches. The activity's handler gets
 * message 0 when a level is played, 1 when the game pauses and 2 when a level is over.
 */
public class GameView extends View {
	private final Paint paint = new Paint();
	private final GameThread thread;
	/**
	 * The activity sets this after construction; until then send drops its messages.
	 */
	private Handler handler;

	/**
	 * The thread starts at once, but its steps do nothing until onSizeChanged gives it a cell
	 * size.
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		thread = new GameThread(context);
		thread.start();
	}

	public GameThread getThread() {
		return thread;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Ends the thread and releases its sounds.
	 */
	public void cleanUp() {
		thread.end();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		thread.setSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		thread.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		thread.touch(event);
		// Returning true keeps the gesture's later events coming to this view, including the
		// ACTION_UP that fires the shot.
		return true;
	}

	public class GameThread extends Thread {
		/**
		 * WON and LOST both send message 2; draw and touch tell them apart by state.
		 */
		static final int PLAYING = 0, PAUSED = 1, WON = 2, LOST = 3;
		// One frame of the 30-frames-a-second loop, in milliseconds.
		static final long FRAME = 1000 / 30;
		// How far a shot moves in one frame, in cells.
		static final float SHOT_SPEED = 0.6f;

		private final ClassicActivity activity;
		final SoundManager sounds;
		private final Random random = new Random();
		/**
		 * This is volatile because end() clears it from another thread while the loop in run reads
		 * it.
		 */
		private volatile boolean running = true;
		/**
		 * createLevels copies this from SpaceApplication. Only the manager that matches it is
		 * non-null, so every dispatch below must test this same value.
		 */
		private int gameType;
		private LevelManager classicLevels;
		private AutoScrollLevelManager arcadeLevels;
		private ChallengeScrollLevelManager challengeLevels;

		// The level being played, [column][row] with -1 for empty, and one more row than the
		// level, where a bubble that sticks below the level's last row lands.
		byte[][] grid;
		/**
		 * rows includes the grid's extra row; levelIndex is kept for draw; state holds one of the
		 * constants above.
		 */
		int rows, levelIndex, state;
		// How far the grid has moved down, in cells. A level taller than 12 rows starts with its
		// last row in the 12th row, the rows above it still above the top.
		float scroll;
		// Cell size and the play field: the walls, the top of row 0 and the launcher's centre.
		float cell, left, right, top, launcherX, launcherY;
		/**
		 * A unit vector for the aim, pointing straight up until the first touch.
		 */
		float aimX = 0, aimY = -1;
		/**
		 * The bubble type waiting in the launcher. While flying is set, shotType, shotX/shotY and
		 * the unit vector shotDX/shotDY describe the shot.
		 */
		int loaded;
		boolean flying;
		int shotType;
		float shotX, shotY, shotDX, shotDY;

		GameThread(Context context) {
			// The view must be created by a ClassicActivity or a subclass, since draw takes its
			// background and bubble bitmaps from there.
			activity = (ClassicActivity) context;
			sounds = new SoundManager(context);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int type = SpaceApplication.getGameType();
			// Classic and arcade go on from the level that ClassicActivity.onPause saved.
			createLevels(type == 0 ? prefs.getInt("level-classic", 0)
					: type == 1 ? prefs.getInt("level-acarde", 0) : 0);
			// The handler is still null during construction, so this first loadLevel's message 0
			// is not delivered.
			loadLevel();
		}

		@Override
		public void run() {
			long last = SystemClock.uptimeMillis();
			while (running) {
				long now = SystemClock.uptimeMillis();
				// The view is redrawn only when step reports a change; state changes outside the
				// loop call postInvalidate themselves.
				if (step(now - last)) {
					postInvalidate();
				}
				// last moves on even when step returns false, so the time spent paused is never
				// counted as elapsed after a resume.
				last = now;
				try {
					// end() interrupts this sleep, so the thread ends at once instead of after
					// another frame.
					sleep(FRAME);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * Because end() is synchronized, it waits for a running step to finish before the sounds
		 * are released.
		 */
		synchronized void end() {
			running = false;
			interrupt();
			sounds.cleanUp();
		}

		public synchronized void newGame() {
			// Recreates the manager for the current game type at level 0, dropping the progress it
			// held.
			startGame(0);
		}

		public synchronized void nextGame() {
			// Moves the manager one level on before loading, so the level shown is the one after
			// the manager's current level.
			goToNextLevel();
			loadLevel();
		}

		public synchronized void startGame(int level) {
			createLevels(level);
			loadLevel();
		}

		public synchronized int getCurrentLevelIndex() {
			return gameType == 1 ? arcadeLevels.getLevelIndex()
					: gameType == 2 ? challengeLevels.getLevelIndex() : classicLevels.getLevelIndex();
		}

		public synchronized void saveState(Bundle bundle) {
			// Only the manager's level index goes into the bundle; the grid and the shot are not
			// saved.
			if (gameType == 1) arcadeLevels.saveState(bundle);
			else if (gameType == 2) challengeLevels.saveState(bundle);
			else classicLevels.saveState(bundle);
		}

		public synchronized void restoreState(Bundle bundle) {
			if (gameType == 1) arcadeLevels.restoreState(bundle);
			else if (gameType == 2) challengeLevels.restoreState(bundle);
			else classicLevels.restoreState(bundle);
			// The grid is rebuilt from the restored index, so the level starts over.
			loadLevel();
		}

		public synchronized void pause() {
			// Only a game in play can pause, so a pause after a win or a loss keeps that overlay
			// and its tap behaviour.
			if (state == PLAYING) {
				state = PAUSED;
				send(1);
				postInvalidate();
			}
		}

		private void createLevels(int index) {
			// The type is read again here, so a newGame after the menu chose another type switches
			// managers.
			gameType = SpaceApplication.getGameType();
			if (gameType == 1) {
				arcadeLevels = new AutoScrollLevelManager(readRaw(R.raw.arcade_levels), index);
			} else if (gameType == 2) {
				challengeLevels = new ChallengeScrollLevelManager(readRaw(R.raw.challenge_levels), index);
			} else {
				classicLevels = new LevelManager(index);
			}
		}

		private byte[] readRaw(int id) {
			try {
				// The resource is read as UTF-8 text and turned back into bytes with the
				// platform's default charset.
				return Utils.convertStreamToString(getResources().openRawResource(id)).getBytes();
			} catch (IOException e) {
				// A missing or unreadable level file cannot be played, so the IOException becomes
				// an unchecked exception.
				throw new IllegalStateException(e);
			}
		}

		private void goToNextLevel() {
			if (gameType == 1) arcadeLevels.goToNextLevel();
			else if (gameType == 2) challengeLevels.goToNextLevel();
			else classicLevels.goToNextLevel();
		}

		private void loadLevel() {
			byte[][] level = gameType == 1 ? arcadeLevels.getCurrentLevel()
					: gameType == 2 ? challengeLevels.getCurrentLevel() : classicLevels.getCurrentLevel();
			// level is indexed [column][row], so level[0].length is its row count; 8 columns are
			// assumed.
			int height = level[0].length;
			// The extra row stays empty to give a shot that sticks below the last row a cell to
			// land in; step then finds it past the 12th row.
			rows = height + 1;
			grid = new byte[8][rows];
			for (int p = 0; p < 8; p++) {
				System.arraycopy(level[p], 0, grid[p], 0, height);
				grid[p][height] = -1;
			}
			// Example: a 20-row level gives scroll -8, which puts row 19 in screen row 11; a
			// 12-row classic level gives 0.
			scroll = Math.min(0, 12 - height);
			levelIndex = getCurrentLevelIndex();
			flying = false;
			// The type is drawn after the grid is filled, so the launcher only offers types that
			// are on the board.
			loaded = randomType();
			state = PLAYING;
			send(0);
			postInvalidate();
		}

		synchronized void setSize(int width, int height) {
			// Cells are width/9 as in LevelSelector, and smaller on a short screen, so that the
			// launcher fits between the 12th row and the banner; the field is then centred.
			cell = Math.min(width / 9, height / 18);
			// Example: 720 by 1280 pixels gives cell min(80, 71) = 71 after integer division, left
			// (720 - 568) / 2 = 76, and right 76 + 603.5 = 679.5. The field is 8.5 cells wide
			// because alternate rows are offset by half a cell.
			left = (width - cell * 8) / 2;
			right = left + cell * 8.5f;
			top = cell;
			launcherX = (left + right) / 2;
			// The launcher's centre is 1.5 cells below the line at 12 cells that step uses to
			// decide a loss.
			launcherY = top + cell * 13.5f;
		}

		/**
		 * Gives the centre x of column p in row z. Even rows run from left + cell and odd rows
		 * from left + cell / 2, so column 7 of an even row ends exactly at right.
		 */
		float cellX(int p, int z) {
			// Odd rows sit half a cell to the left, as LevelSelector draws them.
			return left + cell * (p + (z % 2 == 0 ? 1 : 0.5f));
		}

		float cellY(int z) {
			// The centre y is shifted by scroll. With a negative scroll, rows above the top get a
			// y less than top, and draw clips them.
			return top + cell * (z + scroll + 0.5f);
		}

		synchronized void touch(MotionEvent event) {
			int action = event.getAction();
			if (state == PLAYING) {
				// The launcher aims upward only.
				if (event.getY() < launcherY) {
					// The division is safe because a touch above the launcher always gives a
					// length above zero. Dividing makes aimX and aimY a unit vector that move
					// scales by each hop's distance.
					float dx = event.getX() - launcherX, dy = event.getY() - launcherY;
					float length = (float) Math.sqrt(dx * dx + dy * dy);
					aimX = dx / length;
					aimY = dy / length;
				}
				// The shot leaves when the finger lifts, in the last direction aimed during the
				// gesture, and only when no shot is already flying.
				if (action == MotionEvent.ACTION_UP && !flying) {
					flying = true;
					shotType = loaded;
					shotX = launcherX;
					shotY = launcherY;
					shotDX = aimX;
					shotDY = aimY;
					sounds.playSound(sounds.launch);
				}
			} else if (action == MotionEvent.ACTION_UP) {
				// A tap after a pause plays on; after a win it plays the level that the manager
				// has moved on to, and after a loss the same level again.
				if (state == PAUSED) {
					state = PLAYING;
					send(0);
				} else {
					loadLevel();
				}
			}
			postInvalidate();
		}

		/**
		 * Moves the game on by the given time. Returns false when nothing moves.
		 */
		synchronized boolean step(long elapsed) {
			// Returns early while paused or ended, and before the first onSizeChanged, while cell
			// is still 0.
			if (!running || state != PLAYING || cell == 0 || elapsed <= 0) {
				return false;
			}
			// Example: FRAME is 1000 / 30 = 33 ms after integer division, so 66 ms elapsed gives 2
			// frames.
			float frames = elapsed / (float) FRAME;
			// The arcade and challenge levels' speed is in pixels per frame of the 30-frames-a-second
			// loop, scaled here by the time that passed.
			float speed = gameType == 1 ? arcadeLevels.getCurrentSpeed()
					: gameType == 2 ? challengeLevels.getCurrentSpeed() : 0;
			// Example: a speed of 2 pixels per frame with cell 71 adds about 0.028 cells per
			// frame. Classic levels get speed 0 and never scroll.
			scroll += speed * frames / cell;
			// Example: one frame with cell 71 gives 42.6 pixels, moved in hops of 17.75, 17.75 and
			// 7.1.
			float distance = SHOT_SPEED * cell * frames;
			// Short moves, so that a shot cannot pass through a bubble.
			while (flying && distance > 0) {
				move(Math.min(cell / 4, distance));
				// Once the shot sticks the loop ends, and the rest of the distance is dropped.
				distance -= cell / 4;
			}
			// The scan runs from the bottom row up. break leaves only the inner loop; the state
			// test in the outer loop then stops the scan after the first loss. A win that stick
			// set during this step also skips the scan.
			for (int z = rows - 1; z >= 0 && state == PLAYING; z--) {
				for (int p = 0; p < 8; p++) {
					// A bubble below the 12th row loses the level.
					if (grid[p][z] != -1 && z + 1 + scroll > 12) {
						// Example: with scroll 0, a bubble in row 11 gives 12 and stays, while one
						// in the extra row 12 gives 13 and loses. So a shot that sticks in the
						// extra row ends the level.
						sounds.playSound(sounds.lose);
						state = LOST;
						send(2);
						break;
					}
				}
			}
			return true;
		}

		private void move(float distance) {
			shotX += shotDX * distance;
			shotY += shotDY * distance;
			// This reflects the shot off the wall: a shot 10 pixels past the left limit is put 10
			// pixels inside it, and its x direction flips.
			if (shotX < left + cell / 2 || shotX > right - cell / 2) {
				shotX = shotX < left + cell / 2 ? 2 * (left + cell / 2) - shotX : 2 * (right - cell / 2) - shotX;
				shotDX = -shotDX;
				sounds.playSound(sounds.rebound);
			}
			// Reaching the centre line of row 0 also counts as touching, so a shot into an empty
			// top area still sticks.
			boolean touching = shotY <= cellY(0);
			for (int z = 0; z < rows && !touching; z++) {
				for (int p = 0; p < 8; p++) {
					// The shot sticks once its centre comes within 0.9 cell of any bubble's
					// centre.
					if (grid[p][z] != -1 && Math.hypot(shotX - cellX(p, z), shotY - cellY(z)) < cell * 0.9f) {
						touching = true;
					}
				}
			}
			if (touching) {
				stick();
			}
		}

		private void stick() {
			flying = false;
			// The shot takes the nearest free cell.
			int sp = 0, sz = 0;
			// Every free cell is a candidate, including cells next to no bubble, so the nearest
			// centre wins. Ties keep the first one found, scanning from row 0.
			double best = Double.MAX_VALUE;
			for (int z = 0; z < rows; z++) {
				for (int p = 0; p < 8; p++) {
					double d = Math.hypot(shotX - cellX(p, z), shotY - cellY(z));
					if (grid[p][z] == -1 && d < best) {
						best = d;
						sp = p;
						sz = z;
					}
				}
			}
			grid[sp][sz] = (byte) shotType;
			sounds.playSound(sounds.stick);

			List<int[]> start = new ArrayList<int[]>();
			start.add(new int[] { sp, sz });
			// connect spreads from the new bubble over neighbours of the same type, and cells
			// keeps the marked ones, the new bubble included.
			List<int[]> group = cells(connect(start, shotType), true);
			// Example: a new bubble that joins two of its type makes a group of 3, which clears.
			if (group.size() >= 3) {
				sounds.playSound(sounds.destroyGroup);
				clear(group);
				// Whatever no longer hangs from the top row falls.
				List<int[]> topRow = new ArrayList<int[]>();
				for (int p = 0; p < 8; p++) {
					if (grid[p][0] != -1) topRow.add(new int[] { p, 0 });
				}
				// With -1, connect spreads over any type from every bubble in row 0, and the
				// bubbles it does not reach fall. If row 0 is empty, every remaining bubble falls.
				List<int[]> falling = cells(connect(topRow, -1), false);
				clear(falling);
				// addScore adds to the cached score, which getScore reads in first.
				Score.getScore(activity);
				// Example: a group of 3 and 2 fallen bubbles add 50 points.
				Score.addScore(activity, (group.size() + falling.size()) * 10);
			}

			// A fresh all-false mark array makes cells list every bubble, so an empty list means
			// the grid is clear.
			if (cells(new boolean[8][rows], false).isEmpty()) {
				sounds.playSound(sounds.applause);
				Score.submit(activity);
				// The manager moves on at once, so that the progress saved on pause counts the win.
				goToNextLevel();
				state = WON;
				send(2);
			} else {
				// Only a level still in play gets a new loaded type; after a win, loadLevel draws
				// one.
				loaded = randomType();
			}
		}

		/**
		 * Marks the bubbles connected to the start cells, of the given type or, with -1, of any.
		 */
		private boolean[][] connect(List<int[]> start, int type) {
			boolean[][] seen = new boolean[8][rows];
			ArrayDeque<int[]> todo = new ArrayDeque<int[]>(start);
			// Start cells are marked without the type test, which lets every bubble in row 0 seed
			// the search when called from stick.
			for (int[] c : start) seen[c[0]][c[1]] = true;
			while (!todo.isEmpty()) {
				int[] c = todo.pop();
				// Odd rows sit half a cell to the left of even rows.
				int shift = c[1] % 2 == 0 ? 0 : -1;
				// Example: from column 3 of even row 4, the rows above and below give columns 3
				// and 4; from column 3 of odd row 5, they give columns 2 and 3.
				int[][] next = { { c[0] - 1, c[1] }, { c[0] + 1, c[1] },
						{ c[0] + shift, c[1] - 1 }, { c[0] + shift + 1, c[1] - 1 },
						{ c[0] + shift, c[1] + 1 }, { c[0] + shift + 1, c[1] + 1 } };
				for (int[] n : next) {
					if (n[0] >= 0 && n[0] < 8 && n[1] >= 0 && n[1] < rows && !seen[n[0]][n[1]]
							&& grid[n[0]][n[1]] != -1 && (type == -1 || grid[n[0]][n[1]] == type)) {
						seen[n[0]][n[1]] = true;
						// The deque is used as a stack; the visiting order does not change which
						// cells end up marked.
						todo.push(n);
					}
				}
			}
			return seen;
		}

		/**
		 * The bubbles whose mark is the given value.
		 */
		private List<int[]> cells(boolean[][] marks, boolean value) {
			List<int[]> found = new ArrayList<int[]>();
			for (int z = 0; z < rows; z++) {
				for (int p = 0; p < 8; p++) {
					if (grid[p][z] != -1 && marks[p][z] == value) found.add(new int[] { p, z });
				}
			}
			return found;
		}

		private void clear(List<int[]> bubbles) {
			for (int[] c : bubbles) grid[c[0]][c[1]] = -1;
		}

		/**
		 * A type drawn at random from the types still on the grid.
		 */
		private int randomType() {
			// Example: 6 bubbles of type 2 and 2 of type 5 give type 2 three times in four, since
			// each bubble is equally likely to be picked.
			List<int[]> bubbles = cells(new boolean[8][rows], false);
			// An empty grid gives type 0, so bubbles[loaded] in draw stays in range.
			if (bubbles.isEmpty()) return 0;
			int[] c = bubbles.get(random.nextInt(bubbles.size()));
			return grid[c[0]][c[1]];
		}

		private void send(int what) {
			// Messages are dropped while no handler is set.
			if (handler != null) handler.sendEmptyMessage(what);
		}

		synchronized void draw(Canvas canvas) {
			// Nothing is drawn before the first onSizeChanged.
			if (cell == 0) return;
			// Bubble types 0 to 7 index these eight bitmaps from the activity.
			Bitmap[] bubbles = { activity.bubble1Bitmap, activity.bubble2Bitmap, activity.bubble3Bitmap,
					activity.bubble4Bitmap, activity.bubble5Bitmap, activity.bubble6Bitmap,
					activity.bubble7Bitmap, activity.bubble8Bitmap };
			canvas.drawBitmap(activity.backgroundBitmap, null, new RectF(0, 0, getWidth(), getHeight()), paint);
			// Rows still above the top are not shown.
			canvas.save();
			canvas.clipRect(0, top, getWidth(), getHeight());
			for (int z = 0; z < rows; z++) {
				for (int p = 0; p < 8; p++) {
					if (grid[p][z] != -1) drawBubble(canvas, bubbles[grid[p][z]], cellX(p, z), cellY(z));
				}
			}
			// The clip is removed before the header, which is drawn at top * 0.75 and so lies
			// above it.
			canvas.restore();
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);
			paint.setTextSize(cell * 0.6f);
			// The line that no bubble may pass, and the launcher's aim.
			canvas.drawLine(left, top + cell * 12, right, top + cell * 12, paint);
			// The aim line is two cells long, drawn from the launcher along the unit aim vector.
			canvas.drawLine(launcherX, launcherY, launcherX + aimX * cell * 2, launcherY + aimY * cell * 2, paint);
			if (flying) {
				drawBubble(canvas, bubbles[shotType], shotX, shotY);
			} else {
				drawBubble(canvas, bubbles[loaded], launcherX, launcherY);
			}
			canvas.drawText("Level " + (levelIndex + 1), left, top * 0.75f, paint);
			// The score is read again on every frame.
			String score = "Score " + Score.getScore(activity);
			canvas.drawText(score, right - paint.measureText(score), top * 0.75f, paint);

			// A dark band from 3 to 6 cells down holds the state's title and a prompt; touch
			// handles the tap that follows.
			if (state != PLAYING) {
				String title = state == WON ? "Level complete!" : state == LOST ? "Try again" : "Paused";
				paint.setColor(0xC0000000);
				canvas.drawRect(left, top + cell * 3, right, top + cell * 6, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(title, launcherX - paint.measureText(title) / 2, top + cell * 4.3f, paint);
				canvas.drawText("Tap to go on", launcherX - paint.measureText("Tap to go on") / 2,
						top + cell * 5.3f, paint);
			}
		}

		private void drawBubble(Canvas canvas, Bitmap bubble, float x, float y) {
			// Scales the bitmap into a one-cell square centred on x, y.
			canvas.drawBitmap(bubble, null, new RectF(x - cell / 2, y - cell / 2, x + cell / 2, y + cell / 2), paint);
		}
	}
}
