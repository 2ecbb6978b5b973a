/*
 * Preference fragment whose final, empty onCreatePreferences loads no preferences, and subclasses
 * cannot override it.
 */
package com.velvinix.mp3bad.newmusic;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
