/*
 * Copies the current system wallpaper file into the chosen folder when the preference is clicked.
 * The click first goes through the activity's folder check, and only a set folder leads to
 * saveWallpaper(), which streams the wallpaper descriptor into a timestamped file and reports its
 * name.
 */
package calletra.wallchanger;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SaveWallListener implements Preference.OnPreferenceClickListener {

	private final SettingsActivity activity;

	public SaveWallListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (activity.checkFolderSet()) {
			saveWallpaper();
		}
		return true;
	}

	private void saveWallpaper() {
		WallpaperManager wm = (WallpaperManager) activity.getSystemService(Context.WALLPAPER_SERVICE);
		ParcelFileDescriptor wallpaper = wm.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
		// No file for the system wallpaper means nothing is written; the user gets a toast
		// instead.
		if (wallpaper == null) {
			Toast.makeText(activity, R.string.nothing_to_save, Toast.LENGTH_SHORT).show();
			return;
		}
		// Each save is named from the current millisecond count.
		File file = new File(activity.prefs.getFolder(), "wallpaper_" + System.currentTimeMillis() + ".png");
		// Try-with-resources closes both streams, and closing the input stream also closes the
		// wallpaper descriptor.
		try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(wallpaper);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			Toast.makeText(activity, activity.getString(R.string.saved_as) + " " + file.getName(), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			// A failed copy is only logged; no toast is shown.
			Log.e("SaveWallListener", "Failed to save wallpaper: " + e);
		}
	}
}
