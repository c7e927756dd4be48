/*
 * Runs the classic game mode's screen. It hosts the game view and its thread, a banner ad, an
 * options menu, and a paged grid of level buttons laid over the game. onCreate wires the game view
 * to uiHandler, so the game can move the banner between its two containers. Progress lives in the
 * default SharedPreferences: onPause writes the current level and raises the completed-level mark.
 * setoffset reads that mark to choose which of the 16 buttons on a page can be tapped. A tap
 * records selectedLevel and opens dialog 100, whose Yes button hides the grid and starts that
 * level on the game thread.
 */
package com.sylafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotro.EarnCoinsListActivity;
import com.ixnotro.utils.UtilsMopub;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.mopub.mobileads.MoPubView;
import com.sylafen.classic.GameView;
import com.sylafen.classic.LevelManager;
import com.sylafen.classic.LevelSelector;
import com.sylafen.helpers.AnalyticsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Every UI callback here runs on the main thread, including both Handler fields, which are built
 * during construction with no explicit Looper. Game-thread state is reached only through
 * gameThread, which is null after onDestroy.
 */
public class ClassicActivity extends Activity {

	/**
	 * Menu item id for the "More Apps" entry; onCreateOptionsMenu and onOptionsItemSelected must
	 * agree on it.
	 */
	private static final int MORE_APPS_ID = 10;
	public static String RATED_PREF_KEY = "rated_pref";
	public static String TIMES_USED_PREF_KEY = "times_used_pref";
	
	private SharedPreferences prefs;
	private MoPubView adView;
	private GameView.GameThread gameThread;
	private GameView gameView;
	/**
	 * Preference key counting how many level skips have been used; case 3 of onOptionsItemSelected
	 * checks it against a cap of 40.
	 */
	public final String skipCountKey = "skip_count";

	LinearLayout adContainer;
	RelativeLayout secondAdContainer;
	LevelManager levelManager;
	/**
	 * Opening the grid goes through a message rather than a direct call, so showLevelSelector runs
	 * in a later turn of the main loop, after the menu callback has returned.
	 */
	Handler menuHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			showLevelSelector();

		}
	};

	/**
	 * The eight bubble images and the background are decoded once in onCreate with dithering and
	 * kept for the life of the activity.
	 */
	public Bitmap bubble1Bitmap = null;
	public Bitmap bubble2Bitmap = null;
	public Bitmap bubble3Bitmap = null;
	public Bitmap bubble4Bitmap = null;
	public Bitmap bubble5Bitmap = null;
	public Bitmap bubble6Bitmap = null;
	public Bitmap bubble7Bitmap = null;
	public Bitmap bubble8Bitmap = null;
	public Bitmap backgroundBitmap = null;

	Button leftButton = null;
	Button rightButton = null;
	LevelSelector levelSelector1 = null;
	LevelSelector levelSelector2 = null;
	LevelSelector levelSelector3 = null;
	LevelSelector levelSelector4 = null;
	LevelSelector levelSelector5 = null;
	LevelSelector levelSelector6 = null;
	LevelSelector levelSelector7 = null;
	LevelSelector levelSelector8 = null;
	LevelSelector levelSelector9 = null;
	LevelSelector levelSelector10 = null;
	LevelSelector levelSelector11 = null;
	LevelSelector levelSelector12 = null;
	LevelSelector levelSelector13 = null;
	LevelSelector levelSelector14 = null;
	LevelSelector levelSelector15 = null;
	LevelSelector levelSelector16 = null;
	/**
	 * Inflated lazily by the first showLevelSelector call and then only toggled between VISIBLE
	 * and GONE; it is never removed or re-inflated.
	 */
	RelativeLayout levelSelectorView = null;
	TextView levelText = null;
	/**
	 * Set by showLevelSelector and cleared by hideLevelSelector; onKeyDown uses it to decide
	 * whether Back closes the grid or goes to the platform.
	 */
	boolean levelSelectorVisible = false;
	/**
	 * Zero-based index of the first level on the current grid page, always a multiple of 16 (page
	 * 2 gives 32).
	 */
	int levelOffset = 0;
	/**
	 * Zero-based level index chosen in the grid; the dialog shows it plus one and passes it
	 * unchanged to startGame.
	 */
	int selectedLevel = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// prefs must be assigned before setFullscreen and setupAd run, because setFullscreen reads
		// the "fullscreen" flag from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Hardware volume keys change the music stream while this activity is in front, rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// XML-based Views
		setContentView(R.layout.main);
		// The game thread comes from the view inflated from the layout, so setContentView must run
		// first. Every later gameThread call depends on this assignment.
		gameView = (GameView) findViewById(R.id.game);
		gameThread = gameView.getThread();
		// Pairs with onSaveInstanceState: after a process or activity restart, the thread gets
		// back whatever saveState wrote into the bundle.
		if (savedInstanceState != null) {
			gameThread.restoreState(savedInstanceState);
		}
		gameView.requestFocus();
		// Gives the game view the handler that moves the banner, so the game can send it what
		// values 0, 1 or 2.
		gameView.setHandler(uiHandler);
		// Runs after gameView is assigned, so the requestLayout branch in setFullscreen takes
		// effect on the first call.
		setFullscreen();
		setupAd();

		// One shared Options with dithering on is reused for all nine decodes below.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = true;

		// Each block recycles a previously decoded, still-live bitmap before replacing it, so the
		// old native pixel memory is freed at once rather than at garbage collection.
		if ((bubble1Bitmap != null) && !(bubble1Bitmap.isRecycled())) {
			bubble1Bitmap.recycle();
			bubble1Bitmap = null;
		}
		bubble1Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_1, options);

		if ((bubble2Bitmap != null) && !(bubble2Bitmap.isRecycled())) {
			bubble2Bitmap.recycle();
			bubble2Bitmap = null;
		}
		bubble2Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_2, options);

		if ((bubble3Bitmap != null) && !(bubble3Bitmap.isRecycled())) {
			bubble3Bitmap.recycle();
			bubble3Bitmap = null;
		}
		bubble3Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_3, options);

		if ((bubble4Bitmap != null) && !(bubble4Bitmap.isRecycled())) {
			bubble4Bitmap.recycle();
			bubble4Bitmap = null;
		}
		bubble4Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_4, options);

		if ((bubble5Bitmap != null) && !(bubble5Bitmap.isRecycled())) {
			bubble5Bitmap.recycle();
			bubble5Bitmap = null;
		}
		bubble5Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_5, options);

		if ((bubble6Bitmap != null) && !(bubble6Bitmap.isRecycled())) {
			bubble6Bitmap.recycle();
			bubble6Bitmap = null;
		}
		bubble6Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_6, options);

		if ((bubble7Bitmap != null) && !(bubble7Bitmap.isRecycled())) {
			bubble7Bitmap.recycle();
			bubble7Bitmap = null;
		}
		bubble7Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_7, options);

		if ((bubble8Bitmap != null) && !(bubble8Bitmap.isRecycled())) {
			bubble8Bitmap.recycle();
			bubble8Bitmap = null;
		}
		bubble8Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble_8, options);

		if ((backgroundBitmap != null) && !(backgroundBitmap.isRecycled())) {

			backgroundBitmap.recycle();
			backgroundBitmap = null;

		}

		// The background is decoded last, with the same dithering options as the bubbles.
		backgroundBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_s, options);
	}

	/**
	 * Builds one banner view, starts its request, and places it in the bottom container. uiHandler
	 * later moves this same view between adContainer and secondAdContainer.
	 */
	public void setupAd() {
		// Create the adView

		adContainer = (LinearLayout) findViewById(R.id.adView);
		secondAdContainer = (RelativeLayout) findViewById(R.id.ads2);
		adView = new MoPubView(this);
		adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID"); // Enter your Ad
															// Unit ID from
															// www.mopub.com
		adView.loadAd();
		// Screen density turns the dp height into pixels; for example, 50 dp at density 1.5 gives
		// 75 px, and 90 dp on a tablet at 2.0 gives 180 px.
		final float scale = getResources().getDisplayMetrics().density;

		int adHeight = 50;
		if (UtilsMopub.isTablet(getApplicationContext()))
			adHeight = 90;

		// Add the AdView to it
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, (int) (adHeight * scale),
				Gravity.CENTER_VERTICAL);
		// The fixed pixel height set here goes with the view wherever uiHandler re-adds it later.
		adView.setLayoutParams(params);
		adContainer.addView(adView);
		adContainer.setGravity(Gravity.CENTER);

	}

	/**
	 * Builds the menu on the platform's options-menu callback; returning true makes the menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// These item ids must match the cases in onOptionsItemSelected. Id 4 is not used, and 10
		// is MORE_APPS_ID.
		menu.add(0, 1, 0, R.string.menu_new_game).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, 2, 0, R.string.menu_level_select).setIcon(
				android.R.drawable.ic_menu_view);
		menu.add(0, 3, 0, R.string.menu_level_skip).setIcon(
				android.R.drawable.ic_menu_directions);
		menu.add(0, 5, 0, R.string.settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		// The title is a literal string rather than a string resource, so it is not localized like
		// the other entries.
		menu.add(0, MORE_APPS_ID, 0, "More Apps").setIcon(
				android.R.drawable.ic_menu_more);

		return true;
	}

	/**
	 * Returns true for any id it handles, and false otherwise so the platform can try its own
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Restart asks for confirmation first; only Yes calls newGame on the game thread, and the
		// dialog cannot be dismissed by tapping outside.
		case 1:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Restart Game");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage("Are you sure you want to restart the game from LEVEL 1?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									gameThread.newGame();

								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

			break;
		case 2:
			// Goes through menuHandler, so the grid opens after this callback returns, not inside
			// it.
			menuHandler.sendEmptyMessage(0);
			break;
		case 3:

			// The count is read once, when the item is tapped, and the Yes handler writes that
			// value plus one. With 39 used, the dialog offers 1 chance, Yes stores 40, and the
			// next tap shows the toast.
			final int skipCount = prefs.getInt(skipCountKey, 0);
			final SharedPreferences.Editor editor = prefs.edit();

			if (skipCount < 40) {

				builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure to use one chance to skip this level?"
						+ "\nYou have "
						+ (40 - skipCount)
						+ " skip chances left.");
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The count is saved with commit before the game advances, so a
								// crash inside nextGame still counts the skip.
								editor.putInt(skipCountKey, skipCount + 1);
								editor.commit();
								gameThread.nextGame();
							}
						});
				builder.setNeutralButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}

						});
				alert = builder.create();
				alert.show();

			} else {
				Toast.makeText(this, "Sorry no more skip chances available!",
						Toast.LENGTH_LONG).show();
			}
			break;

		// Opens a separate activity; nothing from it comes back to this screen.
		case MORE_APPS_ID:
			Intent intent = new Intent(this, EarnCoinsListActivity.class);
			startActivity(intent);
			break;
		// Opens the settings screen. A changed fullscreen preference is applied only when
		// setFullscreen runs again, which the shown code does only in onCreate.
		case 5:

			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);

			break;
		// Ids the menu does not own return false.
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Applies the "fullscreen" preference, which defaults to true, by setting one window flag and
	 * clearing its opposite. Both flags are always written, so switching either way leaves no
	 * stale state.
	 */
	public void setFullscreen() {
		if (prefs.getBoolean("fullscreen", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		// A re-layout lets the game view resize to the new window area; the call is skipped when
		// the view is not yet assigned.
		if (gameView != null) {
			gameView.requestLayout();
		}
	}

	/**
	 * Pauses the game thread, then saves the current level under a key chosen by the game type
	 * from SpaceApplication. Type 0 writes "level-classic" and also raises the completed mark;
	 * type 1 writes "level-acarde". Any other type writes nothing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		gameView.getThread().pause();

		final SharedPreferences.Editor editor = prefs.edit();
		// game type 0: classic
		if (SpaceApplication.getGameType() == 0) {
			
			editor.putInt("level-classic",
					gameThread.getCurrentLevelIndex());
			// Runs its own edit and commit, separate from the editor above, so the completed mark
			// is saved even before this method's commit.
			updateCompletedLevelsIndex(gameThread
					.getCurrentLevelIndex());
		}
		// game type 1: arcade
		if (SpaceApplication.getGameType() == 1) {
			editor.putInt("level-acarde",
					gameThread.getCurrentLevelIndex());
		}
		// commit writes synchronously, so the level is on disk before the activity can be killed
		// after pausing.
		editor.commit();
	}

	/**
	 * Tears down the banner and the game view, then nulls gameThread. uiHandler's null checks
	 * depend on that: a late message then no longer re-adds the destroyed banner.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from destroying the banner is swallowed, so the game view clean-up below
		// still runs.
		try {
			if (adView != null) {

				adView.destroy();
				adView = null;
			}
		} catch (Exception exe) {
		}

		if (gameView != null) {
			gameView.cleanUp();
		}
		gameView = null;
		gameThread = null;

	}

	/**
	 * Lets the game thread write its own state into the bundle, which onCreate hands back through
	 * restoreState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		gameThread.saveState(bundle);
	}

	/**
	 * Only the base behaviour runs; the platform calls this only for configuration changes the
	 * manifest declares as handled.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Keeps "classic-completed-leves" from ever going down. It writes only when value is at least
	 * the stored number (default 1): with 5 stored, value 3 is ignored and value 7 stores 7.
	 * setoffset reads this key to unlock buttons.
	 */
	public void updateCompletedLevelsIndex(int value) {
		String tag = "classic-completed-leves";
		// The >= comparison also rewrites an equal value, which changes nothing.
		if (value >= prefs.getInt(tag, 1)) {
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(tag, value);
			editor.commit();
		}
	}

	/**
	 * Builds the level-confirmation dialog for id 100. The platform creates it once and caches it,
	 * which is why onPrepareDialog refreshes the message on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 100:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You Selected Level " + (selectedLevel + 1));
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Map<String, String> level = new HashMap<String, String>();
							level.put("level", String.valueOf(selectedLevel));

							// The grid is hidden before the game starts, so the board is uncovered
							// and Back returns to normal handling.
							hideLevelSelector();
							gameThread.startGame(selectedLevel);
						}
					});
			builder.setNeutralButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		// Unknown ids go to the platform default.
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs before every showDialog(100), including when the cached dialog is reused, so the
	 * message always names the level most recently tapped, not the first one.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 100:
			AlertDialog alert = (AlertDialog) dialog;
			alert.setMessage("You Selected Level " + (selectedLevel + 1));
			break;
		}
	}

	/**
	 * When the grid is open, Back only closes it and returns true, so the activity does not
	 * finish; every other key goes to the platform.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean result = true;
		if ((keycode == KeyEvent.KEYCODE_BACK) && (levelSelectorVisible)) {
			hideLevelSelector();
		} else {
			result = super.onKeyDown(keycode, event);
		}
		return result;
	}

	/**
	 * Opens the level grid, always at page 0. The first call inflates and attaches the layout;
	 * later calls reuse it.
	 */
	public void showLevelSelector() {

		// addContentView stacks the grid over the existing layout at full size, which is why it
		// can cover the game view.
		if (levelSelectorView == null) {
			levelSelectorView = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.level_selector, null);
			addContentView(levelSelectorView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		}
		
		// The LevelManager is built once, on first open, and reused for every page; only its
		// getLevel results are used here.
		if (levelManager == null) {
			levelManager = new LevelManager(0);
		}
		
		// The button references are looked up again on every open. It costs little, and they
		// always match the attached layout.
		levelSelector1 = (LevelSelector) levelSelectorView.findViewById(R.id.l1);
		levelSelector2 = (LevelSelector) levelSelectorView.findViewById(R.id.l2);
		levelSelector3 = (LevelSelector) levelSelectorView.findViewById(R.id.l3);
		levelSelector4 = (LevelSelector) levelSelectorView.findViewById(R.id.l4);
		levelSelector5 = (LevelSelector) levelSelectorView.findViewById(R.id.l5);
		levelSelector6 = (LevelSelector) levelSelectorView.findViewById(R.id.l6);
		levelSelector7 = (LevelSelector) levelSelectorView.findViewById(R.id.l7);
		levelSelector8 = (LevelSelector) levelSelectorView.findViewById(R.id.l8);
		levelSelector9 = (LevelSelector) levelSelectorView.findViewById(R.id.l9);
		levelSelector10 = (LevelSelector) levelSelectorView
				.findViewById(R.id.l10);
		levelSelector11 = (LevelSelector) levelSelectorView
				.findViewById(R.id.l11);
		levelSelector12 = (LevelSelector) levelSelectorView
				.findViewById(R.id.l12);
		levelSelector13 = (LevelSelector) levelSelectorView
				.findViewById(R.id.l13);
		levelSelector14 = (LevelSelector) levelSelectorView
				.findViewById(R.id.l14);
		levelSelector15 = (LevelSelector) levelSelectorView
				.findViewById(R.id.l15);
		levelSelector16 = (LevelSelector) levelSelectorView
				.findViewById(R.id.l16);
		leftButton = (Button) levelSelectorView.findViewById(R.id.left_button);

		rightButton = (Button) levelSelectorView
				.findViewById(R.id.right_button);

		if (levelSelectorView != null) {
			levelSelectorView.setVisibility(View.VISIBLE);
		}

		// Resetting to page 0 also sets both arrow buttons and all sixteen cells before the grid
		// is marked visible.
		setoffset(0);

		levelSelectorVisible = true;

	}

	/**
	 * Clears the flag first, so Back stops being captured even if the view was never inflated.
	 */
	public void hideLevelSelector() {
		levelSelectorVisible = false;
		if (levelSelectorView != null) {
			levelSelectorView.setVisibility(View.GONE);
		}
	}

	// Level status passed to setLevel: -1 = beyond the last level (1214 levels), -2 = locked
	public void setoffset(final int offset) {
		// Page number times 16 gives the first level index; page 3 gives 48, so the cells show
		// levels 48 to 63 (zero-based).
		levelOffset = offset * 16;

		// On page 0 the left arrow is only disabled; on other pages it gets a listener that
		// reloads the page before, through a recursive call.
		if (offset == 0) {
			leftButton.setEnabled(false);
		} else {
			leftButton.setEnabled(true);
			leftButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					setoffset(offset - 1);
				}
			});
		}

		// The right arrow turns off when the next page would start at or past LEVEL_COUNT; for
		// example, with offset 32 it is disabled if LEVEL_COUNT is 48 or less.
		if ((levelOffset + 16) >= LevelManager.LEVEL_COUNT) {
			rightButton.setEnabled(false);
		} else {
			rightButton.setEnabled(true);
			rightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					setoffset(offset + 1);
				}
			});
		}

		
		// Read once per page load, so a level finished while the grid is open shows only on the
		// next page change or open.
		final int completedLevels = prefs.getInt(
				"classic-completed-leves", 1);

		// Each cell's listener is cleared before the checks, so a cell that is now out of range or
		// locked cannot keep a listener from an earlier page.
		levelSelector1.setOnClickListener(null);
		// The cells are checked in order: past LEVEL_COUNT, then above the completed mark, then
		// playable. With the default mark of 1, only indices 0 and 1 are playable.
		if ((levelOffset + 0) >= LevelManager.LEVEL_COUNT) {
			levelSelector1.setLevel((levelOffset + 0), -1);
		} else if ((levelOffset + 0) > completedLevels) {
			levelSelector1.setLevel((levelOffset + 0), -2);
		} else {
			levelSelector1.setLevel((levelOffset + 0),
					levelManager.getLevel(levelOffset + 0));
			levelSelector1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// levelOffset is read when the cell is tapped, not captured. That is correct
					// because every page change rebuilds these listeners together with
					// levelOffset.
					selectedLevel = levelOffset + 0;

					showDialog(100);
				}
			});
		}

		levelSelector2.setOnClickListener(null);
		if ((levelOffset + 1) >= LevelManager.LEVEL_COUNT) {
			levelSelector2.setLevel((levelOffset + 1), -1);
		} else if ((levelOffset + 1) > completedLevels) {
			levelSelector2.setLevel((levelOffset + 1), -2);
		} else {
			levelSelector2.setLevel((levelOffset + 1),
					levelManager.getLevel(levelOffset + 1));
			levelSelector2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 1;

					showDialog(100);
				}
			});
		}

		levelSelector3.setOnClickListener(null);
		if ((levelOffset + 2) >= LevelManager.LEVEL_COUNT) {
			levelSelector3.setLevel((levelOffset + 2), -1);
		} else if ((levelOffset + 2) > completedLevels) {
			levelSelector3.setLevel((levelOffset + 2), -2);
		} else {
			levelSelector3.setLevel((levelOffset + 2),
					levelManager.getLevel(levelOffset + 2));
			levelSelector3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 2;

					showDialog(100);
				}
			});
		}

		levelSelector4.setOnClickListener(null);
		if ((levelOffset + 3) >= LevelManager.LEVEL_COUNT) {
			levelSelector4.setLevel((levelOffset + 3), -1);
		} else if ((levelOffset + 3) > completedLevels) {
			levelSelector4.setLevel((levelOffset + 3), -2);
		} else {
			levelSelector4.setLevel((levelOffset + 3),
					levelManager.getLevel(levelOffset + 3));
			levelSelector4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 3;

					showDialog(100);
				}
			});
		}

		levelSelector5.setOnClickListener(null);
		if ((levelOffset + 4) >= LevelManager.LEVEL_COUNT) {
			levelSelector5.setLevel((levelOffset + 4), -1);
		} else if ((levelOffset + 4) > completedLevels) {
			levelSelector5.setLevel((levelOffset + 4), -2);
		} else {
			levelSelector5.setLevel((levelOffset + 4),
					levelManager.getLevel(levelOffset + 4));
			levelSelector5.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 4;

					showDialog(100);
				}
			});
		}

		levelSelector6.setOnClickListener(null);
		if ((levelOffset + 5) >= LevelManager.LEVEL_COUNT) {
			levelSelector6.setLevel((levelOffset + 5), -1);
		} else if ((levelOffset + 5) > completedLevels) {
			levelSelector6.setLevel((levelOffset + 5), -2);
		} else {
			levelSelector6.setLevel((levelOffset + 5),
					levelManager.getLevel(levelOffset + 5));
			levelSelector6.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 5;

					showDialog(100);
				}
			});
		}

		levelSelector7.setOnClickListener(null);
		if ((levelOffset + 6) >= LevelManager.LEVEL_COUNT) {
			levelSelector7.setLevel((levelOffset + 6), -1);
		} else if ((levelOffset + 6) > completedLevels) {
			levelSelector7.setLevel((levelOffset + 6), -2);
		} else {
			levelSelector7.setLevel((levelOffset + 6),
					levelManager.getLevel(levelOffset + 6));
			levelSelector7.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 6;

					showDialog(100);
				}
			});
		}

		levelSelector8.setOnClickListener(null);
		if ((levelOffset + 7) >= LevelManager.LEVEL_COUNT) {
			levelSelector8.setLevel((levelOffset + 7), -1);
		} else if ((levelOffset + 7) > completedLevels) {
			levelSelector8.setLevel((levelOffset + 7), -2);
		} else {
			levelSelector8.setLevel((levelOffset + 7),
					levelManager.getLevel(levelOffset + 7));
			levelSelector8.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 7;

					showDialog(100);
				}
			});
		}

		levelSelector9.setOnClickListener(null);
		if ((levelOffset + 8) >= LevelManager.LEVEL_COUNT) {
			levelSelector9.setLevel((levelOffset + 8), -1);
		} else if ((levelOffset + 8) > completedLevels) {
			levelSelector9.setLevel((levelOffset + 8), -2);
		} else {
			levelSelector9.setLevel((levelOffset + 8),
					levelManager.getLevel(levelOffset + 8));
			levelSelector9.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 8;

					showDialog(100);
				}
			});
		}

		levelSelector10.setOnClickListener(null);
		if ((levelOffset + 9) >= LevelManager.LEVEL_COUNT) {
			levelSelector10.setLevel((levelOffset + 9), -1);
		} else if ((levelOffset + 9) > completedLevels) {
			levelSelector10.setLevel((levelOffset + 9), -2);
		} else {
			levelSelector10.setLevel((levelOffset + 9),
					levelManager.getLevel(levelOffset + 9));
			levelSelector10.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 9;

					showDialog(100);
				}
			});
		}

		levelSelector11.setOnClickListener(null);
		if ((levelOffset + 10) >= LevelManager.LEVEL_COUNT) {
			levelSelector11.setLevel((levelOffset + 10), -1);
		} else if ((levelOffset + 10) > completedLevels) {
			levelSelector11.setLevel((levelOffset + 10), -2);
		} else {
			levelSelector11.setLevel((levelOffset + 10),
					levelManager.getLevel(levelOffset + 10));
			levelSelector11.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 10;

					showDialog(100);
				}
			});
		}

		levelSelector12.setOnClickListener(null);
		if ((levelOffset + 11) >= LevelManager.LEVEL_COUNT) {
			levelSelector12.setLevel((levelOffset + 11), -1);
		} else if ((levelOffset + 11) > completedLevels) {
			levelSelector12.setLevel((levelOffset + 11), -2);
		} else {
			levelSelector12.setLevel((levelOffset + 11),
					levelManager.getLevel(levelOffset + 11));
			levelSelector12.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 11;

					showDialog(100);
				}
			});
		}

		levelSelector13.setOnClickListener(null);
		if ((levelOffset + 12) >= LevelManager.LEVEL_COUNT) {
			levelSelector13.setLevel((levelOffset + 12), -1);
		} else if ((levelOffset + 12) > completedLevels) {
			levelSelector13.setLevel((levelOffset + 12), -2);
		} else {
			levelSelector13.setLevel((levelOffset + 12),
					levelManager.getLevel(levelOffset + 12));
			levelSelector13.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 12;

					showDialog(100);
				}
			});
		}

		levelSelector14.setOnClickListener(null);
		if ((levelOffset + 13) >= LevelManager.LEVEL_COUNT) {
			levelSelector14.setLevel((levelOffset + 13), -1);
		} else if ((levelOffset + 13) > completedLevels) {
			levelSelector14.setLevel((levelOffset + 13), -2);
		} else {
			levelSelector14.setLevel((levelOffset + 13),
					levelManager.getLevel(levelOffset + 13));
			levelSelector14.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 13;

					showDialog(100);
				}
			});
		}

		levelSelector15.setOnClickListener(null);
		if ((levelOffset + 14) >= LevelManager.LEVEL_COUNT) {
			levelSelector15.setLevel((levelOffset + 14), -1);
		} else if ((levelOffset + 14) > completedLevels) {
			levelSelector15.setLevel((levelOffset + 14), -2);
		} else {
			levelSelector15.setLevel((levelOffset + 14),
					levelManager.getLevel(levelOffset + 14));
			levelSelector15.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 14;

					showDialog(100);
				}
			});
		}

		levelSelector16.setOnClickListener(null);
		if ((levelOffset + 15) >= LevelManager.LEVEL_COUNT) {
			levelSelector16.setLevel((levelOffset + 15), -1);
		} else if ((levelOffset + 15) > completedLevels) {
			levelSelector16.setLevel((levelOffset + 15), -2);
		} else {
			levelSelector16.setLevel((levelOffset + 15),
					levelManager.getLevel(levelOffset + 15));
			levelSelector16.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedLevel = levelOffset + 15;

					showDialog(100);
				}
			});
		}

		// Each cell is redrawn so the new values from setLevel show at once.
		levelSelector1.invalidate();
		levelSelector2.invalidate();
		levelSelector3.invalidate();
		levelSelector4.invalidate();
		levelSelector5.invalidate();
		levelSelector6.invalidate();
		levelSelector7.invalidate();
		levelSelector8.invalidate();
		levelSelector9.invalidate();
		levelSelector10.invalidate();
		levelSelector11.invalidate();
		levelSelector12.invalidate();
		levelSelector13.invalidate();
		levelSelector14.invalidate();
		levelSelector15.invalidate();
		levelSelector16.invalidate();

		// The label is found through the activity's window, which reaches it because the grid was
		// added with addContentView. It shows one-based bounds, for example "Level: 17 - 32" on
		// page 1, even past LEVEL_COUNT.
		levelText = (TextView) findViewById(R.id.level);
		levelText.setText("Level: " + (levelOffset + 1) + " - "
				+ (levelOffset + 16));
	}

	/**
	 * Moves the single banner view to a position chosen by msg.what. It always detaches the banner
	 * from both containers first, because a view can have only one parent and addView would
	 * otherwise throw.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both containers are emptied for every message, including unknown what values, so an
			// unknown value just leaves the banner off screen.
			adContainer.removeAllViews();
			secondAdContainer.removeAllViews();

            final float scale = getResources().getDisplayMetrics().density;
            // 200 dp converted to pixels with rounding; density 2.0 gives 400.5, which truncates
            // to 400.
            final int  padding = (int) (200 * scale + 0.5f);

            // 0 and 1 show the banner at the bottom, 2 shows it centered below a top padding
            switch (msg.what) {

			// Cases 0 and 1 do the same thing. The null check means messages arriving after
			// onDestroy only remove the banner and never re-add it.
			case 0:
				if (gameThread != null)
					adContainer.addView(adView);

				break;
			case 1:
				if (gameThread != null)
					adContainer.addView(adView);
				break;

			// The second container is centered and padded down by the converted 200 dp, so the
			// banner sits in the middle area instead of at the bottom.
			case 2:

				if (gameThread != null) {
					secondAdContainer.setGravity(Gravity.CENTER);
                    secondAdContainer.setPadding(0, padding, 0, 0);
					secondAdContainer.addView(adView);
				}
				break;

			}
		}
	};

	/**
	 * Exposes the same handler that onCreate passes to the game view, for code that needs to move
	 * the banner.
	 */
	public Handler getHandler() {
		return uiHandler;
	}
	
	  /**
	   * Reports each start to the analytics library so visible time is measured; it pairs with
	   * onStop.
	   */
	  @Override
	    public void onStart() {
	        super.onStart();
	        GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    }

	    /**
	     * The matching stop report, which closes the span opened in onStart.
	     */
	    @Override
	    public void onStop() {
	        super.onStop();
	        GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }
	    
	    /**
	     * Logs a screen view named by the runtime class's simple name, on every resume and not
	     * only the first.
	     */
	    @Override
	    public void onResume() {
	        super.onResume();
	    
	        AnalyticsHelper.getInstance(getApplicationContext()).trackScreenView(
	            this.getClass().getSimpleName());
	       
	    }
}
