/*
 * Answers the positive button of the folder-required prompt by opening the folder chooser for the
 * same activity.
 */
package calletra.wallchanger;

import android.content.DialogInterface;

public class FolderRequiredOkListener implements DialogInterface.OnClickListener {

	private final SettingsActivity activity;

	public FolderRequiredOkListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SettingsActivity.showSelectFolderDialog(activity);
	}
}
