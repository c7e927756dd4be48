/*
 * Robolectric tests that drive the game activities the way a player would, through the main menu's
 * buttons, options-menu items, confirmation dialogs and the settings screen, and then check the
 * game thread's current level, the saved preferences or the window flags. Each test goes through
 * start(), which sets SpaceApplication's game type before the activity is built, so the activity
 * is created under that type. Preferences the activity reads, such as the skip count or the
 * completed levels, are written with commit() before start() so they are already in place during
 * creation. The menu and dialog helpers idle the main looper after each click so posted work has
 * run before the next assertion.
 */
package com.sylafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.sylafen.classic.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassicActivityTest {
	/**
	 * The application's default preferences, the same store that the activities and the settings
	 * screen write to, so tests can seed values before a start and read them afterwards.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Returns the controller rather than the activity so tests can also pause, destroy or recreate
	 * it; setup() takes the activity through create, start and resume.
	 */
	private ActivityController<? extends ClassicActivity> start(Class<? extends ClassicActivity> activity, int gameType) {
		SpaceApplication.setGameType(gameType);
		return Robolectric.buildActivity(activity).setup();
	}

	/**
	 * The game thread is reached through the view with id game; tests read its level index from
	 * here.
	 */
	private GameView.GameThread game(ClassicActivity activity) {
		return ((GameView) activity.findViewById(R.id.game)).getThread();
	}

	/**
	 * Ids used below, as the tests show: 1 new game, 2 level select, 3 skip, 5 settings. Idling
	 * afterwards lets a dialog or toast that the click posts appear before anyone looks for it.
	 */
	private void clickMenu(ClassicActivity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Confirms whichever AlertDialog was shown last; with no dialog shown, getLatestDialog gives
	 * null and this throws. The idle runs what the positive button posts.
	 */
	private void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuStartsEachModeWithItsGameType() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		int[] buttons = { R.id.classic_button, R.id.arcade_button, R.id.challenge_button };
		Class<?>[] modes = { ClassicActivity.class, ArcadeActivity.class, ChallengeActivity.class };
		// The same menu is clicked three times; getNextStartedActivity removes each intent it
		// returns, so each pass sees only the activity its own click started, and buttons[type]
		// must start modes[type].
		for (int type = 0; type < 3; type++) {
			menu.findViewById(buttons[type]).performClick();
			assertEquals(modes[type].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
			assertEquals(type, SpaceApplication.getGameType());
		}
	}

	@Test
	public void newGameRestartsFromTheFirstLevelAfterYes() {
		ClassicActivity activity = start(ClassicActivity.class, 0).get();
		// Move to index 5 first so that a restart to 0 is visible.
		game(activity).startGame(5);
		clickMenu(activity, 1);
		yes();
		assertEquals(0, game(activity).getCurrentLevelIndex());
	}

	@Test
	public void skipCountsItsChancesUntilTheFortiethIsUsed() {
		// 39 of 40 chances used: the first skip moves from index 0 to 1 and raises the count to
		// 40, and the second finds none left, shows a toast instead of a dialog and leaves the
		// level at 1.
		prefs.edit().putInt("skip_count", 39).commit();
		ClassicActivity activity = start(ClassicActivity.class, 0).get();
		clickMenu(activity, 3);
		yes();
		assertEquals(1, game(activity).getCurrentLevelIndex());
		assertEquals(40, prefs.getInt("skip_count", 0));
		clickMenu(activity, 3);
		assertEquals("Sorry no more skip chances available!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, game(activity).getCurrentLevelIndex());
	}

	@Test
	public void levelSelectorLocksPagesAndStartsTheChosenLevel() {
		// The key is spelled as the activity reads it; 20 is the furthest level index reached.
		prefs.edit().putInt("classic-completed-leves", 20).commit();
		ClassicActivity activity = start(ClassicActivity.class, 0).get();
		clickMenu(activity, 2);
		TextView level = (TextView) activity.findViewById(R.id.level);
		assertEquals("Level: 1 - 16", level.getText().toString());
		// Pages hold 16 levels: the first shows indices 0 to 15, the second 16 to 31.
		activity.findViewById(R.id.right_button).performClick();
		assertEquals("Level: 17 - 32", level.getText().toString());
		// Index 20 is the furthest reached; 21 (the 6th cell of this page) is locked.
		assertTrue(activity.findViewById(R.id.l5).hasOnClickListeners());
		assertFalse(activity.findViewById(R.id.l6).hasOnClickListeners());
		// The fifth cell of page two is 16 + 4 = index 20, so it is the last one that opens;
		// clicking it asks for confirmation.
		activity.findViewById(R.id.l5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		yes();
		assertEquals(20, game(activity).getCurrentLevelIndex());
	}

	@Test
	public void levelSavedOnPauseIsWhereTheModeStartsNextTime() {
		Class<?>[] modes = { ClassicActivity.class, ArcadeActivity.class };
		// Type 0 pairs with the classic class and type 1 with the arcade class, at the same index.
		for (int type = 0; type < 2; type++) {
			@SuppressWarnings("unchecked")
			ActivityController<? extends ClassicActivity> controller = start((Class<? extends ClassicActivity>) modes[type], type);
			// Two nextGame calls move from index 0 to 2.
			game(controller.get()).nextGame();
			game(controller.get()).nextGame();
			// Pausing is what writes the level; the full teardown runs before a second activity of
			// the same mode is built, and that activity must then start at 2.
			controller.pause().stop().destroy();
			assertEquals(2, game(start((Class<? extends ClassicActivity>) modes[type], type).get()).getCurrentLevelIndex());
		}
	}

	@Test
	public void levelSurvivesRecreation() {
		// Challenge progress is not saved on pause: only the saved state carries it.
		ActivityController<? extends ClassicActivity> controller = start(ChallengeActivity.class, 2);
		game(controller.get()).nextGame();
		// recreate() saves the instance state, destroys the activity and builds a new one from
		// that bundle, so index 1 can only come from the bundle.
		controller.recreate();
		assertEquals(1, game(controller.get()).getCurrentLevelIndex());
	}

	@Test
	public void settingsScreenTurnsFullscreenAndSoundOff() {
		ClassicActivity activity = start(ClassicActivity.class, 0).get();
		// A fresh start is fullscreen.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		clickMenu(activity, 5);
		// Robolectric records the settings intent instead of opening it, so the test builds
		// SettingsActivity from that intent itself.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Clicking list positions 0 and 1 toggles the fullscreen and sound preferences; because
		// the reads below default to true, a key that was never written would fail the check.
		settings.getListView().performItemClick(null, 0, 0);
		settings.getListView().performItemClick(null, 1, 0);
		assertFalse(prefs.getBoolean("fullscreen", true));
		assertFalse(prefs.getBoolean("sound", true));
		// A newly built activity picks up the changed preference, so its fullscreen bit must be
		// clear.
		activity = start(ClassicActivity.class, 0).get();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void arcadeAndChallengeMenusHaveNoLevelSelect() {
		// Types 1 and 2 are arcade and challenge; classic's menu is not checked here.
		for (int type = 1; type < 3; type++) {
			RoboMenu menu = new RoboMenu();
			// onCreateOptionsMenu is called on a RoboMenu directly so its items can be looked up
			// by id: 2, the level selector, must be absent, while 3, skip, must be present.
			start(type == 1 ? ArcadeActivity.class : ChallengeActivity.class, type).get().onCreateOptionsMenu(menu);
			assertNull(menu.findItem(2));
			assertNotNull(menu.findItem(3));
		}
	}
}
