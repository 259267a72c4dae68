/*
 * Shows the pro upgrade information through SettingsActivity on click and reports the click as
 * handled.
 */
package calletra.wallchanger;

import android.preference.Preference;

public class UpgradeToProListener implements Preference.OnPreferenceClickListener {

	private final SettingsActivity activity;

	public UpgradeToProListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		SettingsActivity.showProUpgradeInfo(activity);
		return true;
	}
}
