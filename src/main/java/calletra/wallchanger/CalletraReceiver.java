/*
 * Reacts to system and lock-screen broadcasts while the app is enabled. On each broadcast it first
 * re-arms the auto-change alarm if the next change is already overdue. After boot it reschedules
 * the alarm, and on power connect or unlock it hands off to WallpaperPrefs. A static locked flag,
 * set by the external locker's LOCKED and UNLOCKED broadcasts, decides whether USER_PRESENT counts
 * as an unlock.
 */
package calletra.wallchanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CalletraReceiver extends BroadcastReceiver {

	/**
	 * Static, so the lock state set by one onReceive call is still seen by later calls on other
	 * receiver instances in the same process.
	 */
	private static boolean locked;
	private WallpaperPrefs prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		prefs = new WallpaperPrefs(context);
		if (!prefs.isEnabled()) return;
		
		String action = intent.getAction();
		// Any exception from prefs or scheduling is swallowed, so a bad broadcast never crashes
		// the receiver.
		try {
			boolean changed = false;
			if (prefs.isAutoChange()) {
				// Example: a 30 minute interval and a last change at T give T + 1,800,000 ms; if
				// now is past that, the alarm is re-armed.
				long next = prefs.getLong("last_change_time", 0) +
						prefs.getInterval() * 60000L;
				if (next < System.currentTimeMillis()) {
					CalletraService.scheduleNextChange(context, prefs);
				}
			}
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				if (prefs.isAutoChange()) {
					CalletraService.scheduleNextChange(context, prefs);
				}
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				prefs.changeOnPowerConnected();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				// USER_PRESENT triggers a change only when the external locker has not reported
				// LOCKED.
				changed = !locked;
			} else if ("com.teslacoilsw.widgetlocker.intent.LOCKED".equals(action)) {
				locked = true;
			} else if ("com.teslacoilsw.widgetlocker.intent.UNLOCKED".equals(action)) {
				locked = false;
				changed = true;
			}
			if (changed) {
				prefs.changeOnUnlock();
			}
		} catch(Exception e) {

		}
	}

}
