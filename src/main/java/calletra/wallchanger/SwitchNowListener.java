/*
 * After the folder check passes, shows progress and runs itself on a new thread that changes the
 * wallpaper, reschedules when auto change is on, then hides progress.
 */
package calletra.wallchanger;

import android.preference.Preference;

public class SwitchNowListener implements Preference.OnPreferenceClickListener, Runnable {

	private final SettingsActivity activity;

	public SwitchNowListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (activity.checkFolderSet()) {
			activity.showProgress();
			new Thread(this).start();
		}
		return true;
	}

	public void run() {
		CalletraService.changeWallpaper(activity, activity.prefs);
		if (activity.prefs.isAutoChange()) {
			CalletraService.scheduleNextChange(activity, activity.prefs);
		}
		// Views belong to the UI thread, so hiding is posted there.
		activity.runOnUiThread(activity::hideProgress);
	}
}
