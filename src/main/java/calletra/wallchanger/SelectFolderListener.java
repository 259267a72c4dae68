/*
 * Opens the folder chooser through SettingsActivity when its preference is clicked, reporting the
 * click as handled.
 */
package calletra.wallchanger;

import android.preference.Preference;

public class SelectFolderListener implements Preference.OnPreferenceClickListener {

	private final SettingsActivity activity;

	public SelectFolderListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		SettingsActivity.showSelectFolderDialog(activity);
		return true;
	}
}
