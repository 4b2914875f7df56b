package com.fensaria.sosfree;

import android.preference.PreferenceActivity;

/**
 * Base of SettingsActivity: a plain PreferenceActivity.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
}
