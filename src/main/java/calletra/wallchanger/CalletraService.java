/*
 * Changes the wallpaper to the next image in the configured folder and keeps the auto-change alarm
 * armed. A CHANGE_WALLPAPER start intent runs the change on a worker thread and reschedules
 * afterwards when auto-change is on; every other start just stops the service. changeWallpaper,
 * scheduleNextChange and cancelScheduledChange are static, so the receiver and the settings screen
 * call them directly. Schedule and cancel build identical PendingIntents, so a cancel matches the
 * armed alarm. State between runs lives in prefs under last_change_time and last_wallpaper.
 */
package calletra.wallchanger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CalletraService extends Service implements Runnable {
	/**
	 * Static monitor guarding the check-and-set of running, so two start calls cannot both begin a
	 * run.
	 */
	private static Object lock = new Object();

	private WallpaperPrefs prefs;
	/**
	 * True from a start until finishRun; a start that arrives meanwhile only shows a toast.
	 */
	private boolean running = false;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new WallpaperPrefs(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleStartIntent(intent);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		handleStartIntent(intent);		
		// START_STICKY lets the system restart the service with a null intent; that case goes to
		// finishRun.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
	}

	private void handleStartIntent(Intent intent) {
		synchronized (lock) {
			if (this.running) {
				Log.d("CalletraService", "CalletraService already running.");
				Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
				return;
			}
			this.running = true;
		}

		// A disabled app or any other intent clears running and stops the service immediately.
		if (prefs.isEnabled() && intent != null && "calletra.wallswitcher.CHANGE_WALLPAPER".equals(intent.getAction())) {
			new Thread(this).start();
		} else {
			finishRun();
		}
	}

	private void finishRun() {
		this.running = false;
		stopSelf();		
	}

	public void run() {
		changeWallpaper(this, prefs);

		if (prefs.isAutoChange()) {
			scheduleNextChange(this, prefs);
		}

		finishRun();
	}

	public static void changeWallpaper(Context context, WallpaperPrefs prefs) {
		try {
			// Written before any folder check, so even a failed attempt counts as a change when
			// the next alarm time is computed.
			prefs.putLong("last_change_time", System.currentTimeMillis());
		
			String dirPath = prefs.getFolder();
			if (TextUtils.isEmpty(dirPath)) {
				Log.d("CalletraService", "Wallpaper folder not set.");
				return;
			}
			File dir = new File(dirPath);
			if (!dir.exists() || !dir.isDirectory()) {
				Log.d("CalletraService", "Wallpaper folder not found: " + dirPath);
				return;
			}

			File[] fileList = dir.listFiles();
			if (fileList.length == 0) {
				Log.d("CalletraService", "Wallpaper folder is empty: " + dirPath);
				return;
			}

			List<File> images = new ArrayList<File>();
			for (File f : fileList) {
				String name = f.getName();
				// Takes the text after the last dot, matched without regard to case, so "a.JPG" is
				// accepted; a name without a dot yields the whole name.
				String type = name.substring(name.lastIndexOf(".") + 1, name.length());
				boolean ok = type.equalsIgnoreCase("jpg");
				if (!ok) {
					ok = type.equalsIgnoreCase("png");
				}
				if (!ok) {
					ok = type.equalsIgnoreCase("bmp");
				}
				if (ok) {
					images.add(f);
				}
			}
			if (images.size() == 0) {
				Log.d("CalletraService", "No image file in folder: " + dirPath);
				return;
			}
			// Cycles through images in listFiles order. It finds the last wallpaper's index, or
			// uses -1 when it is absent, so the first image is picked.
			String lastWallpaperName = prefs.getString("last_wallpaper", "");
			int i = 0;
			boolean found = false;
			for (File f : images) {
				if (f.getName().equals(lastWallpaperName)) {
					found = true;
					break;
				}
				++i;
			}
			if (!found) {
				i = -1;
			}
			// Example: with three images and the last at index 2, next becomes 3 and wraps to 0.
			// With a single image that was already used, next wraps back to i and nothing changes.
			int next = i + 1;
			if (next >= images.size()) {
				next = 0;
			}
			if (next == i) {
				Log.d("CalletraService", "No new wallpaper.");
				return;
			}

			File image = images.get(next);
			// Saved before decoding, so an image that fails to decode is skipped on the next run
			// rather than retried.
			prefs.putString("last_wallpaper", image.getName());
			try {				
				WallpaperManager wm = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
				int width = wm.getDesiredMinimumWidth();
				int height = wm.getDesiredMinimumHeight();			
				// When the wallpaper manager reports no desired size, the display size is used
				// instead.
				if (width <= 0 || height <= 0) {
					WindowManager wmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display display = wmanager.getDefaultDisplay();
					Point size = new Point();
			         display.getSize(size);
			         width = size.x;
			         height = size.y;
				}				
				Bitmap bitmap = decodeScaled(image, width, height);
				if (bitmap != null) {
					wm.setBitmap(bitmap);	
					// The bitmap is recycled once it has been handed to the wallpaper manager.
					bitmap.recycle();
				}
			} catch (IOException e) {
				Log.e("CalletraService", "Failed to set wallpaper: " + e);
			} catch (OutOfMemoryError e) {
				Log.e("CalletraService", "Failed to set wallpaper: " + e);
			}

		} catch (Exception e) {
			Log.d("CalletraService", "Error when change wallpaper:" + e.getMessage());
		}
	}

	/**
	 * Reads only the bounds first, picks a sample size, then decodes and scales to the target; any
	 * error or OutOfMemoryError returns what was decoded so far, possibly null.
	 */
	private static Bitmap decodeScaled(File file, int width, int height) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			int scale = 1;
			int w = options.outWidth;
			int h = options.outHeight;
			// Scale grows by one per halving. Example: 4000x4000 against 1000x1000 halves to 2000
			// and then 1000, giving scale 3.
			while ((w / 2) >= width && (h / 2) >= height) {
				w /= 2;
				h /= 2;
				scale++;
			}

			// decode with inSampleSize
			if (scale > 1) {
				options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			} else {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}

			// resize to desired dimensions
			if (bitmap != null) {
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				if (bw > width || bh > height) {
					float scaleRatio = (float) bw / bh;
					// The integer quotients choose which side is fitted. For 3000x1000 against
					// 1000x1000, 3 > 1, so the height becomes 1000 and the width follows the 3:1
					// ratio at 3000.
					if (bw / width > bh / height) {
						bh = height;
						bw = (int) (height * scaleRatio);
					} else {
						bw = width;
						bh = (int) (width / scaleRatio);
					}
					Bitmap oldBitmap = bitmap;
					bitmap = Bitmap.createScaledBitmap(oldBitmap, bw, bh, true);
					oldBitmap.recycle();
				}
			}
			
		} catch(OutOfMemoryError | Exception e) {}
		return bitmap;
	}

	public static void scheduleNextChange(Context context, WallpaperPrefs prefs) {
		try {
			// Next time is last change plus the interval in minutes; if that is already past, it
			// becomes one minute from now.
			long next = prefs.getInterval() * 60000L + prefs.getLong("last_change_time", 0);
			if (next < System.currentTimeMillis()) {
				next = System.currentTimeMillis() + 60000;
			}

			Intent intent = new Intent("calletra.wallswitcher.CHANGE_WALLPAPER");
			intent.setClass(context, CalletraService.class);
			// Request code 0 with the same action and class makes this the same PendingIntent that
			// cancelScheduledChange builds.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// RTC does not wake the device; the alarm fires when the device is next awake.
			alarmManager.set(AlarmManager.RTC, next, pendingIntent);
		} catch (Exception e) {
			Log.w("CalletraService", "Fail to schedule the next switch.");
		}
	}

	public static void cancelScheduledChange(Context context) {
		try {
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("calletra.wallswitcher.CHANGE_WALLPAPER");
			intent.setClass(context, CalletraService.class);
			am.cancel(PendingIntent.getService(context, 0, intent, 0));
		} catch (Exception e) {
			Log.w("CalletraService", "Fail to cancel the scheduled switch.");
		}
	}
}
