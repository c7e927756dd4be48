/*
 * Tests the cross-promotion library under Robolectric against a local AdNetworkServer that serves
 * from the stubs folder. Each test resets the AdManager singleton and starts a server. It then
 * drives the menu, the game's menu item, FeatureView, the install receiver or AdManager directly.
 * It checks the store pages opened, the lists shown and the counts the server records, and it
 * waits with Wait.until for work done on other threads.
 */
package com.ixnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import adnetwork.AdNetworkServer;

import com.ixnotro.utils.Utils;
import com.sylafen.ClassicActivity;
import com.sylafen.MenuActivity;
import com.sylafen.SpaceApplication;
import com.sylafen.Wait;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private AdNetworkServer server;

	@Before
	public void setUp() throws Exception {
		// AdManager keeps the first context that it is given; each test has a new one.
		Field instance = AdManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = new AdNetworkServer(new File("stubs"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Registers the package with Robolectric's package manager, so getPackageInfo finds it.
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling the main looper runs the work that the click posted before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String storePage(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getData().toString();
	}

	private EarnCoinsListActivity moreApps() {
		SpaceApplication.setGameType(0);
		ClassicActivity game = Robolectric.buildActivity(ClassicActivity.class).setup().get();
		// Menu item 10 of the classic game starts EarnCoinsListActivity, and its intent is reused
		// to build that activity.
		shadowOf(game).clickMenuItem(10);
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(EarnCoinsListActivity.class, intent).setup().get();
	}

	@Test
	public void moreAppsListsTheAppsNotInstalled() throws Exception {
		// One app is hidden because it is installed and another because the installed_apps
		// preference lists it, which leaves two rows.
		install("com.example.riverrun");
		prefs.edit().putString("installed_apps", "com.example.wordhive").commit();
		final EarnCoinsListActivity list = moreApps();
		final ListView listView = list.getListView();
		// The list fills on another thread, so the test waits for both rows and for the progress
		// view to go.
		Wait.until(() -> listView.getAdapter().getCount() == 2 && list.findViewById(R.id.emptyProgress).getVisibility() != View.VISIBLE);
		String[] titles = { "Star Garden", "Tile Tower" };
		for (int i = 0; i < 2; i++) {
			final View row = listView.getAdapter().getView(i, null, listView);
			// Every row has the same title text; only the slogan comes from the app.
			assertEquals("Earn 500 Coins download", ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertEquals(titles[i] + " for free!", ((TextView) row.findViewById(R.id.slogan)).getText().toString());
			// Icons load through ImageLoader's pool, so each one is awaited.
			Wait.until(() -> ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable() != null);
		}

		listView.performItemClick(null, 1, 1);
		assertEquals("market://details?id=com.example.tiletower", storePage(list));
		// Clicking the second row opens Tile Tower's store page. The server then records one view
		// for app 2, reported off the main thread.
		Wait.until(() -> server.viewCount(2) == 1);
	}

	@Test
	public void menuIconShowsTheFeaturedAppOrTheFirstNotInstalled() throws Exception {
		String[] expected = { "com.example.stargarden", "com.example.tiletower" };
		for (int i = 0; i < 2; i++) {
			final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
			final View icon = menu.findViewById(com.sylafen.R.id.featured_icon);
			Wait.until(() -> icon.getVisibility() == View.VISIBLE
					&& ((ImageView) icon.findViewById(R.id.featuredIconImage)).getDrawable() != null);
			icon.findViewById(R.id.featuredIconAppLayout).performClick();
			assertEquals("market://details?id=" + expected[i], storePage(menu));
			// After the first round the featured app is installed, so the second menu's icon falls
			// back to com.example.tiletower.
			install("com.example.stargarden");
		}
	}

	@Test
	public void featureViewShowsTheFeaturedApp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final FeatureView view = new FeatureView(activity, Robolectric.buildAttributeSet().build());
		Wait.until(() -> view.getVisibility() == View.VISIBLE);
		assertEquals("Star Garden", ((TextView) view.findViewById(R.id.featuredTitle)).getText().toString());
		assertEquals("Grow a garden among the stars", ((TextView) view.findViewById(R.id.featuredSlogan)).getText().toString());
		view.findViewById(R.id.featuredAppLayout).performClick();
		assertEquals("market://details?id=com.example.stargarden", storePage(activity));
	}

	@Test
	public void backOnTheMenuAsksToRateThenOpensMoreApps() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.onBackPressed();
		// Declining the rating dialog finishes the menu without setting rated_pref.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(menu.isFinishing());
		assertFalse(prefs.getBoolean("rated_pref", false));

		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.onBackPressed();
		// Accepting opens this game's own store page and sets rated_pref.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.sylafen", storePage(menu));
		assertTrue(prefs.getBoolean("rated_pref", false));
		assertTrue(menu.isFinishing());

		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.onBackPressed();
		// With rated_pref set, back opens More Apps directly, without any dialog being clicked.
		assertEquals(EarnCoinsListActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void installOfAnAdvertisedAppIsCountedAndRemembered() throws Exception {
		// Robolectric registers the manifest's receiver without the filter's data scheme.
		shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).intentFilter.addDataScheme("package");
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tiletower")));
		// com.example.other is not promoted, so it is neither counted nor stored.
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.wordhive")));
		Wait.until(() -> server.installCount(2) == 1 && server.installCount(4) == 1
				&& prefs.getString("installed_apps", "").split(",").length == 2);
		// Each broadcast is handled on its own worker thread, so the two names may be stored in
		// either order.
		assertTrue(prefs.getString("installed_apps", "").matches("com.example.(tiletower|wordhive),com.example.(tiletower|wordhive)"));
	}

	@Test
	public void appsComeFromTheCacheAndAnUnreachableServerGivesAnEmptyList() throws Exception {
		AdManager adManager = AdManager.getInstance(context);
		assertEquals(3, adManager.getApps().size());
		server.stop();
		// With the server stopped, the apps still come from the local cache.
		assertEquals(3, adManager.getApps().size());
		assertEquals(1, adManager.getFeaturedApps().size());

		// Clearing the preferences file named by the SDK key removes that cache. With the server
		// down, the list is then empty and More Apps shows no rows once loading ends.
		context.getSharedPreferences(Utils.getSDKKey(context), 0).edit().clear().commit();
		assertEquals(0, adManager.getApps().size());
		final EarnCoinsListActivity list = moreApps();
		Wait.until(() -> list.findViewById(R.id.emptyProgress).getVisibility() != View.VISIBLE);
		assertEquals(0, list.getListView().getAdapter().getCount());
		// A new server is started, so tearDown stops a running one.
		server = new AdNetworkServer(new File("stubs"));
	}
}
