/*
 * Handles a click on the interval preference by opening the interval dialog through
 * SettingsActivity, and reports the click as handled.
 */
package calletra.wallchanger;

import android.preference.Preference;

public class AutoChangeIntervalListener implements Preference.OnPreferenceClickListener {

	private final SettingsActivity activity;

	public AutoChangeIntervalListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		SettingsActivity.showIntervalDialog(activity);
		return true;
	}
}
