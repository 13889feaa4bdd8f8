package com.evribex.waveflashlightfree;

/**
 * The settings page's name for SharedPrefs: the same store, so the service and widgets see what
 * the settings page saves.
 */
public class PreferencesHelper extends SharedPrefs {
}
