/*
 * Opens the store's search for the publisher, reusing the parent's click handling.
 */
package calletra.wallchanger;

public class MoreAppsListener extends SayThanksListener {

	public MoreAppsListener(SettingsActivity activity) {
		super(activity, "market://search?q=pub:Calletra");
	}
}
