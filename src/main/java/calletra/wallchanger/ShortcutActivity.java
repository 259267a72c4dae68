package calletra.wallchanger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The shortcut's target, as a launcher starts only activities: it starts the change and finishes.
 */
public class ShortcutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent("calletra.wallswitcher.CHANGE_WALLPAPER");
		intent.setClass(this, CalletraService.class);
		startService(intent);
		finish();
	}
}
