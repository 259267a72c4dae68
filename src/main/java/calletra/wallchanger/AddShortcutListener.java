/*
 * Sends the launcher an install-shortcut broadcast, labelled with the switch-now string and the
 * app icon, whose target intent carries the change action and names ShortcutActivity explicitly.
 */
package calletra.wallchanger;

import android.content.Intent;
import android.preference.Preference;

public class AddShortcutListener implements Preference.OnPreferenceClickListener {

	private final SettingsActivity activity;

	public AddShortcutListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent shortcut = new Intent("calletra.wallswitcher.CHANGE_WALLPAPER");
		shortcut.setClass(activity, ShortcutActivity.class);
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.switch_now));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
		// The outcome rests on a launcher receiving this action; nothing here checks that one did.
		activity.sendBroadcast(intent);
		return true;
	}
}
