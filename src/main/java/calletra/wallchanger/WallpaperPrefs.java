/*
 * Wraps the default shared preferences, reading settings with fixed defaults and writing single
 * values. Writes use commit(), so each put is written synchronously before returning. The two
 * change-on hooks start the change service only when their checkbox key is set.
 */
package calletra.wallchanger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WallpaperPrefs {

	private final Context context;
	private final SharedPreferences prefs;

	public WallpaperPrefs(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Enabled defaults to true, and auto change to false, until the user sets them.
	 */
	public boolean isEnabled() {
		return prefs.getBoolean(context.getString(R.string.enable_app_key), true);
	}

	public boolean isAutoChange() {
		return prefs.getBoolean(context.getString(R.string.auto_change_key), false);
	}

	/**
	 * Minutes between changes; 60 when never stored.
	 */
	public long getInterval() {
		return prefs.getLong(context.getString(R.string.auto_change_interval_key), 60);
	}

	public String getFolder() {
		return prefs.getString("wallpaper_folder", "");
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void changeOnPowerConnected() {
		changeIfChecked("change_on_power_connected");
	}

	public void changeOnUnlock() {
		changeIfChecked("change_on_unlock");
	}

	/**
	 * A key never stored reads as false, so nothing starts until the user ticks that option.
	 */
	private void changeIfChecked(String key) {
		if (prefs.getBoolean(key, false)) {
			Intent intent = new Intent("calletra.wallswitcher.CHANGE_WALLPAPER");
			intent.setClass(context, CalletraService.class);
			context.startService(intent);
		}
	}
}
