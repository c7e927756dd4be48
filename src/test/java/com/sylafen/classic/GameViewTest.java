/*
 * Robolectric tests of the game's rules that work on GameView's thread directly instead of letting
 * it run on its own. A test lays out the grid and the next shot type through package-private
 * fields, fires by dispatching touch events to the view, and advances the shot with step(FRAME)
 * until it stops flying. The activity's handler is wrapped so that every message the game sends is
 * recorded before it is passed on; the tests expect 0 on playing, 1 on pause and 2 on a win or
 * loss. Sounds are checked through the private soundPool of the game's SoundManager, scores
 * through Score and the leaderboard, and levels through LevelManager and LevelSelector.
 */
package com.sylafen.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.google.android.gms.games.Games;
import com.sylafen.ArcadeActivity;
import com.sylafen.ClassicActivity;
import com.sylafen.R;
import com.sylafen.SpaceApplication;
import com.sylafen.helpers.Score;
import com.sylafen.helpers.SoundManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	private ActivityController<? extends ClassicActivity> controller;
	private GameView view;
	private GameView.GameThread game;
	/**
	 * Message codes in order of arrival; the list keeps its entries across a second start() in the
	 * same test.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();

	@Before
	public void setUp() {
		// Every test begins in classic mode, type 0.
		start(ClassicActivity.class, 0);
	}

	private void start(Class<? extends ClassicActivity> activity, int gameType) {
		SpaceApplication.setGameType(gameType);
		controller = Robolectric.buildActivity(activity).setup();
		// Runs what setup posted before the view and its thread are read.
		shadowOf(Looper.getMainLooper()).idle();
		view = (GameView) controller.get().findViewById(R.id.game);
		game = view.getThread();
		// Records the messages, then hands them on to the activity's handler as the game does.
		view.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
				// Called directly, so the activity reacts in the same looper turn as the
				// recording.
				controller.get().getHandler().handleMessage(msg);
			}
		});
	}

	/** Empties the grid, then places bubbles given as {column, row, type}; the next shot has the given type. */
	private void grid(int loaded, int[]... bubbles) {
		// -1 marks an empty cell; the grid is indexed [column][row], so {3, 0, 0} puts type 0 in
		// column 3 of the top row.
		for (byte[] column : game.grid) java.util.Arrays.fill(column, (byte) -1);
		for (int[] b : bubbles) game.grid[b[0]][b[1]] = (byte) b[2];
		// loaded is the type of the bubble that the next shot fires.
		game.loaded = loaded;
	}

	private void touch(int action, float x, float y) {
		// A single-pointer event at view coordinates, sent through the view's normal touch
		// dispatch.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Aims at the point, fires, and plays frames until the shot sticks. */
	private void shoot(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// At most 200 frames of FRAME milliseconds each; a shot still flying after that fails the
		// test instead of looping forever.
		for (int i = 0; i < 200 && game.flying; i++) game.step(GameView.GameThread.FRAME);
		assertFalse(game.flying);
		// Delivers the handler messages that the landing posted before the test looks at them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads SoundManager's private field soundPool by reflection and asks Robolectric's shadow
	 * whether that raw resource was ever played on it; renaming the field breaks every sound
	 * check.
	 */
	private boolean played(int rawId) throws Exception {
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(game.sounds)).wasResourcePlayed(rawId);
	}

	/** The point where the shot heads for cell (4, 1), just right of the launcher. */
	private void shootAtCell41() {
		// cellX takes the row as well as the column, while cellY needs only the row.
		shoot(game.cellX(4, 1), game.cellY(1));
	}

	@Test
	public void groupOfThreePopsAndWhatHungFromItFalls() throws Exception {
		int before = Score.getScore(controller.get());
		// Type 0 at (3,0) and (4,0), type 1 at (5,1) and type 2 at (0,0); the type-0 shot lands at
		// (4,1).
		grid(0, new int[] { 3, 0, 0 }, new int[] { 4, 0, 0 }, new int[] { 5, 1, 1 }, new int[] { 0, 0, 2 });
		shootAtCell41();
		// The three type-0 bubbles pop and (5,1), which hung from them, falls too: four cells
		// empty and a gain of exactly 40, while (0,0) stays in the top row.
		for (int[] c : new int[][] { { 3, 0 }, { 4, 0 }, { 4, 1 }, { 5, 1 } }) assertEquals(-1, game.grid[c[0]][c[1]]);
		assertEquals(2, game.grid[0][0]);
		assertEquals(before + 40, Score.getScore(controller.get()));
		assertTrue(played(R.raw.destroy_group));
		// Type 2, the only type left on the grid, is loaded next.
		assertEquals(2, game.loaded);
	}

	@Test
	public void shotThatMatchesNothingSticks() throws Exception {
		int before = Score.getScore(controller.get());
		// The type-0 shot touches only types 1 and 2, so it stays at (4,1), scores nothing, and
		// play goes on.
		grid(0, new int[] { 3, 0, 1 }, new int[] { 4, 0, 2 });
		shootAtCell41();
		assertEquals(0, game.grid[4][1]);
		assertEquals(before, Score.getScore(controller.get()));
		assertTrue(played(R.raw.launch) && played(R.raw.stick));
		assertEquals(GameView.GameThread.PLAYING, game.state);
	}

	@Test
	public void shotBouncesOffTheWall() throws Exception {
		grid(3);
		// One cell in from the left edge and six cells above the launcher: a steep leftward aim
		// that meets the left wall before the top row.
		float x = game.left + game.cell, y = game.launcherY - 6 * game.cell;
		shoot(x, y);
		assertTrue(played(R.raw.rebound));
		// The shot crosses to the top row mirrored at the left wall's line of centres.
		float wall = game.left + game.cell / 2;
		float straight = game.launcherX + (x - game.launcherX) * (game.cellY(0) - game.launcherY) / (y - game.launcherY);
		int column = -1;
		// Finds the top-row column holding the type-3 shot; column stays -1 if the shot did not
		// stick there.
		for (int p = 0; p < 8; p++) if (game.grid[p][0] == 3) column = p;
		assertEquals(2 * wall - straight, game.cellX(column, 0), game.cell);
	}

	@Test
	public void clearingTheGridWinsAndTheNextLevelIsSaved() throws Exception {
		// Starting at index 4 makes the next level saved on pause 5.
		game.startGame(4);
		// Only two type-0 bubbles; the type-0 shot makes three, and popping them empties the grid.
		grid(0, new int[] { 3, 0, 0 }, new int[] { 4, 0, 0 });
		shootAtCell41();
		assertEquals(GameView.GameThread.WON, game.state);
		assertTrue(played(R.raw.applause));
		int score = Score.getScore(controller.get());
		assertEquals(score, PreferenceManager.getDefaultSharedPreferences(controller.get()).getInt("score_classic", -1));
		// The leaderboard gives -1 when nothing was submitted, so a match also proves that a score
		// was submitted.
		assertEquals(score, Games.Leaderboards.getBestScore(controller.get().getString(R.string.leaderboard_puzzle)));
		assertEquals(Integer.valueOf(2), messages.get(messages.size() - 1));
		// Pausing writes the level, and the level written is the one after the won level 4.
		controller.pause();
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(controller.get()).getInt("level-classic", -1));
	}

	@Test
	public void bubbleBelowTheTwelfthRowLosesAndATapRetries() throws Exception {
		game.startGame(6);
		grid(2);
		// Rows 0 to 11 of all 8 columns are type 1, so the type-2 shot matches nothing and can
		// stick only below the twelfth row.
		for (int z = 0; z < 12; z++) for (int p = 0; p < 8; p++) game.grid[p][z] = 1;
		// Aimed straight up from the launcher.
		shoot(game.launcherX, game.cellY(5));
		assertEquals(GameView.GameThread.LOST, game.state);
		assertTrue(played(R.raw.lose));
		assertEquals(Integer.valueOf(2), messages.get(messages.size() - 1));
		// After a loss a tap anywhere, here at (10,10), restarts the same level 6 and reports 0.
		touch(MotionEvent.ACTION_UP, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameView.GameThread.PLAYING, game.state);
		assertEquals(6, game.getCurrentLevelIndex());
		assertEquals(Integer.valueOf(0), messages.get(messages.size() - 1));
	}

	@Test
	public void withSoundOffNothingPlays() throws Exception {
		// Turned off after the activity was created; since nothing plays, the setting is read when
		// each sound would play.
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("sound", false).commit();
		grid(0, new int[] { 3, 0, 0 }, new int[] { 4, 0, 0 }, new int[] { 0, 0, 1 });
		shootAtCell41();
		// The group still pops; only the sounds are silent.
		assertEquals(-1, game.grid[4][1]);
		assertFalse(played(R.raw.launch) || played(R.raw.stick) || played(R.raw.destroy_group));
	}

	@Test
	public void pauseStopsTheGameAndATapResumes() {
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameView.GameThread.PAUSED, game.state);
		assertEquals(Integer.valueOf(1), messages.get(messages.size() - 1));
		// step reports false while paused, even over a span of 1000 ms.
		assertFalse(game.step(1000));
		touch(MotionEvent.ACTION_UP, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameView.GameThread.PLAYING, game.state);
		assertEquals(Integer.valueOf(0), messages.get(messages.size() - 1));
	}

	@Test
	public void arcadeGridMovesDownAsTimePasses() {
		// Restarts in arcade, type 1, replacing controller, view and game; messages keeps its
		// earlier entries.
		start(ArcadeActivity.class, 1);
		// Holding the game's lock keeps its own thread from moving the grid meanwhile.
		synchronized (game) {
			game.startGame(1);
			// Level 1 is 16 rows tall: its last row starts in the 12th row.
			assertEquals(-4, game.scroll, 0.001);
			game.step(1000);
			// Speed 0.4 pixels a frame, 30 frames a second.
			assertEquals(-4 + 0.4f * 1000 / GameView.GameThread.FRAME / game.cell, game.scroll, 0.001);
		}
	}

	@Test
	public void levelsAreTheSameEachTimeHarderLaterAndWrap() {
		LevelManager levels = new LevelManager(1213);
		// Two separate builds of index 700 must match cell for cell, so a level is the same each
		// time it is built.
		assertTrue(java.util.Arrays.deepEquals(levels.getLevel(700), levels.getLevel(700)));
		// getCurrentLevel is the last level here, since one goToNextLevel from it wraps to index
		// 0.
		int[] first = filledRowsAndTypes(levels.getLevel(0)), last = filledRowsAndTypes(levels.getCurrentLevel());
		// Level 0 fills 3 rows with at most 3 types; the last level fills 8 rows with more than 3.
		assertTrue(first[0] == 3 && first[1] <= 3 && last[0] == 8 && last[1] > 3);
		levels.goToNextLevel();
		assertEquals(0, levels.getLevelIndex());
	}

	/**
	 * rows ends as one more than the lowest row holding a bubble, and types as one more than the
	 * highest type seen; empty cells add nothing, since -1 + 1 is 0.
	 */
	private int[] filledRowsAndTypes(byte[][] level) {
		int rows = 0, types = 0;
		for (int z = 0; z < 12; z++) {
			for (int p = 0; p < 8; p++) {
				if (level[p][z] != -1) rows = z + 1;
				types = Math.max(types, level[p][z] + 1);
			}
		}
		return new int[] { rows, types };
	}

	@Test
	public void levelSelectorCentresTheTextThatItDraws() {
		final List<String> texts = new ArrayList<String>();
		final List<Float> xs = new ArrayList<Float>();
		Canvas canvas = new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				// Records the horizontal centre as x plus half the measured width, which is the
				// centre only for left-aligned paint, so the selector must work out x itself.
				xs.add(x + paint.measureText(text) / 2);
			}
		};
		LevelSelector cell = new LevelSelector(controller.get(), null);
		// 160 pixels wide, so the centre is at 80.
		cell.layout(0, 0, 160, 240);
		for (int status : new int[] { -1, -2 }) {
			// Level index 9 is drawn as 10; status -1 draws Coming Soon! and -2 draws Locked, each
			// before the number.
			cell.setLevel(9, status);
			cell.draw(canvas);
		}
		assertEquals(java.util.Arrays.asList("Coming Soon!", "10", "Locked", "10"), texts);
		for (float x : xs) assertEquals(80, x, 0.01);
	}
}
