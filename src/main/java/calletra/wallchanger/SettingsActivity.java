/*
 * Settings screen built from R.xml.settings, with a click listener attached to each preference
 * found. It also listens to shared-preference changes. Toggling enable or auto-change arms or
 * cancels the alarm through CalletraService, a new last_change_time refreshes its summary, and a
 * folder change asks again for storage permission. The listener is registered in onCreate and
 * removed in onDestroy. Static helpers take the activity, so the listener classes can open dialogs
 * on it.
 */
package calletra.wallchanger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Dialog id shared by onCreateDialog, showProgress and hideProgress.
	 */
	private static final int PROGRESS_DIALOG = 1;

	WallpaperPrefs prefs;
	private String versionName = "";
	/**
	 * Per instance, so the permission request on resume happens only once per activity instance.
	 */
	private boolean storageAsked;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		this.prefs = new WallpaperPrefs(this);

		addPreferencesFromResource(R.xml.settings);

		try {
			versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {}

		Preference pref = findPreference(getString(R.string.switch_now_key));
		if (pref != null) {
			pref.setOnPreferenceClickListener(new SwitchNowListener(this));
		}

		pref = findPreference(getString(R.string.select_folder_key));
		if (pref != null) {
			pref.setOnPreferenceClickListener(new SelectFolderListener(this));
		}

		pref = findPreference(getString(R.string.auto_change_interval_key));
		if (pref != null) {
			pref.setOnPreferenceClickListener(new AutoChangeIntervalListener(this));
		}

		pref = findPreference(getString(R.string.add_shortcut_key));
		if (pref != null) {
			pref.setOnPreferenceClickListener(new AddShortcutListener(this));
		}

		pref = findPreference(getString(R.string.save_wall_key));
		if (pref != null) {
			pref.setOnPreferenceClickListener(new SaveWallListener(this));
		}
		pref = findPreference(getString(R.string.upgrade_to_pro_key));
		if (pref != null) {
			// Gives the upgrade entry its own layout before its listener is attached.
			pref.setLayoutResource(R.layout.plus_preference);
			pref.setOnPreferenceClickListener(new UpgradeToProListener(this));
		}
		pref = findPreference(getString(R.string.copyright_key));
		if (pref != null) {
			pref.setTitle(getString(R.string.application_name) + " " + versionName);
		}
		pref = findPreference(getString(R.string.say_thanks_key));
		if (pref != null) {
			pref.setOnPreferenceClickListener(new SayThanksListener(this));
		}
		pref = findPreference(getString(R.string.more_apps_key));
		if (pref != null) {
			pref.setOnPreferenceClickListener(new MoreAppsListener(this));
		}

		
		// Set up a listener whenever a key changes
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the unregister in onDestroy, so the activity is no longer called after it is
		// destroyed.
		spref.registerOnSharedPreferenceChangeListener(this);
	}

	// Shows the pro version view with the list of pro features in a dialog
	static void showProUpgradeInfo(SettingsActivity activity) {
		// Joins the feature strings into one dash-prefixed list with blank lines between entries,
		// shown in the inflated new_version layout.
		String features = "- " + activity.getString(R.string.support_subfolders) + "\n\n- "
				+ activity.getString(R.string.change_on_boot_summary) + "\n\n- "
				+ activity.getString(R.string.change_when_screen_is_unlocked_summary) + "\n\n- "
				+ activity.getString(R.string.change_on_power_connected_summary) + "\n\n- "
				+ activity.getString(R.string.add_shortcut_summary) + "\n\n- "
				+ activity.getString(R.string.save_wall_summary);
		View view = activity.getLayoutInflater().inflate(R.layout.new_version, null);
		((TextView) view.findViewById(R.id.text)).setText(R.string.pro_version_upgrade);
		((TextView) view.findViewById(R.id.log)).setText(features);
		new AlertDialog.Builder(activity).setView(view).setPositiveButton(R.string.btn_ok, null).show();
	}

	@Override
	public void onResume() {
		super.onResume();

		updateLastChangeSummary();
		if (!storageAsked) {
			storageAsked = true;
			requestStoragePermission();
		}
		updateIntervalSummary();		
	}

	private void updateLastChangeSummary() {
		long lastChange = this.prefs.getLong("last_change_time", 0);
		Preference pref = findPreference(getString(R.string.switch_now_key));
		if (pref != null) {
			// Zero means no change has happened yet, so the XML summary is left in place.
			if (lastChange > 0) {
				Date date = new Date(lastChange);
				pref.setSummary(getString(R.string.last_change) + " " + date.toLocaleString());
			}
		}
	}

	public final void updateIntervalSummary() {
		long interval = this.prefs.getInterval();
		Preference pref = findPreference(getString(R.string.auto_change_interval_key));
		if (pref != null) {
			// Summary reads the every string, the interval number and the minutes string, joined
			// by spaces.
			pref.setSummary(getString(R.string.every) + " " + interval + " " + getString(R.string.minutes));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
		spref.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Branches run only when the changed key has a matching preference on this screen.
		Preference pref = findPreference(key);
		if (pref != null) {
			if (key.equals(getString(R.string.enable_app_key))) {
				// Enabling checks that a folder is set and arms the alarm only when auto-change is
				// also on; disabling always cancels it.
				if (prefs.isEnabled()) {
					checkFolderSet();
					if (prefs.isAutoChange()) {
						CalletraService.scheduleNextChange(this, prefs);
					}
				} else {
					CalletraService.cancelScheduledChange(this);
				}
			} else if (key.equals(getString(R.string.auto_change_key))) {
				// Turning auto-change on checks the folder and arms the alarm whether or not a
				// folder is set.
				if (prefs.isAutoChange()) {
					checkFolderSet();
					CalletraService.scheduleNextChange(this, prefs);
				} else {
					CalletraService.cancelScheduledChange(this);
				}
			} else if (key.equals("last_change_time")) {
				updateLastChangeSummary();
			} else if (key.equals("wallpaper_folder")) {
				requestStoragePermission();
			}
		}
	}

	final boolean checkFolderSet() {
		boolean ok = true;
		// An empty folder opens a dialog that cannot be cancelled, whose OK handler is
		// FolderRequiredOkListener, and the method returns false.
		if (TextUtils.isEmpty(prefs.getFolder())) {
			ok = false;
			(new AlertDialog.Builder(this))
			.setTitle(R.string.select_folder)
			.setMessage(R.string.set_folder_first)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_ok, new FolderRequiredOkListener(this))
			.show();
		}		
		return ok;
	}

	static void showSelectFolderDialog(SettingsActivity activity) {
		FolderSelectDialog dialog = new FolderSelectDialog(activity, activity.prefs);
		dialog.setTitle(R.string.select_folder);
		dialog.show();
	}

	static void showIntervalDialog(SettingsActivity activity) {
		IntervalDialog dialog = new IntervalDialog(activity, activity.prefs);
		dialog.setTitle(R.string.auto_change_interval);
		dialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
			((ProgressDialog) dialog).setMessage(getString(R.string.please_wait));
			((ProgressDialog) dialog).setIndeterminate(true);
			// Spinner with no cancel, shown until hideProgress dismisses it.
			dialog.setCancelable(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public final void showProgress() {
		this.showDialog(PROGRESS_DIALOG);
	}

	public final void hideProgress() {
		try {
			// dismissDialog throws IllegalArgumentException for a dialog that was never shown;
			// catching it lets hideProgress be called at any time.
			this.dismissDialog(PROGRESS_DIALOG);
		} catch (IllegalArgumentException e) {

		}
	}

	public final void requestStoragePermission() {
		// From API 23, storage access needs a runtime grant, so it is requested on the first
		// resume and again after the folder changes.
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				// Request code 1001 identifies this request in the permission result callback.
				requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
			}
		}
	}
}
