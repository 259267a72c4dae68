/*
 * Opens a store URI in whatever app handles ACTION_VIEW: by default the details page for this
 * app's package, while subclasses pass their own URI.
 */
package calletra.wallchanger;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

public class SayThanksListener implements Preference.OnPreferenceClickListener {

	private final SettingsActivity activity;
	private final String uri;

	public SayThanksListener(SettingsActivity activity) {
		this(activity, "market://details?id=" + activity.getPackageName());
	}

	protected SayThanksListener(SettingsActivity activity, String uri) {
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// With no app to handle the URI, the exception is swallowed and the click still counts as
		// handled.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
		}
		return true;
	}
}
