/*
 * Edits the auto-change interval in minutes, prefilled from the stored value. On OK it stores a
 * positive value, refreshes the screen's summary and, when auto change is on, reschedules.
 */
package calletra.wallchanger;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class IntervalDialog extends Dialog implements View.OnClickListener {

	private final SettingsActivity activity;
	private final WallpaperPrefs prefs;
	private final EditText field;

	public IntervalDialog(SettingsActivity activity, WallpaperPrefs prefs) {
		super(activity);
		this.activity = activity;
		this.prefs = prefs;
		setContentView(R.layout.interval);
		field = findViewById(R.id.interval);
		field.setText(String.valueOf(prefs.getInterval()));
		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Any text that fails to parse leaves 0, so empty, non-numeric, zero and negative input
		// all get the toast and the dialog stays open.
		long minutes = 0;
		try {
			minutes = Long.parseLong(field.getText().toString());
		} catch (NumberFormatException e) {
		}
		if (minutes <= 0) {
			Toast.makeText(activity, R.string.invalid_interval, Toast.LENGTH_SHORT).show();
			return;
		}
		prefs.putLong(activity.getString(R.string.auto_change_interval_key), minutes);
		activity.updateIntervalSummary();
		if (prefs.isAutoChange()) {
			CalletraService.scheduleNextChange(activity, prefs);
		}
		dismiss();
	}
}
