/*
 * Subclasses ClassicActivity. onCreateOptionsMenu lets the classic menu be built first and then
 * takes out item 2.
 */
package com.sylafen;

import android.view.Menu;

/**
 * The arcade game (game type 1). The level selector is classic only, so its menu item is left out.
 */
public class ArcadeActivity extends ClassicActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.removeItem(2);
		return true;
	}
}
