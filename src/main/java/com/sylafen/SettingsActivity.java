/*
 * Shows the settings screen built from R.xml.settings. Its values are kept in the default shared
 * preferences, which is where the game reads them.
 */
package com.sylafen;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The "fullscreen" and "sound" check boxes, read by ClassicActivity and SoundManager.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		addPreferencesFromResource(R.xml.settings);
	}
}
