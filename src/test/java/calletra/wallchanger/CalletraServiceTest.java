/*
 * Runs CalletraService under Robolectric against a temporary image folder. Each test checks what
 * the service leaves behind: the wallpaper the shadow WallpaperManager holds, the next alarm, the
 * services started by broadcasts and whether the service stopped itself. SettingsActivityTest
 * imports the static helpers here too, so both test classes share the same preference seeding,
 * image writing and wallpaper and alarm probes.
 */
package calletra.wallchanger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CalletraServiceTest {

	static final String CHANGE = "calletra.wallswitcher.CHANGE_WALLPAPER";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the same default preferences that edit() writes, so values seeded by a test are
	 * visible through it.
	 */
	private final WallpaperPrefs prefs = new WallpaperPrefs(getApplication());

	static SharedPreferences.Editor edit() {
		return PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
	}

	/**
	 * The format is the text after the first dot, so big.png is written as PNG and c.gif as GIF;
	 * only the pixel size matters, since the pixels stay black.
	 */
	static void image(File dir, String name, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, name.substring(name.indexOf('.') + 1), new File(dir, name));
	}

	static Bitmap wallpaper() {
		return shadowOf(WallpaperManager.getInstance(getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	/**
	 * Tests match image names against the shadow bitmap's description.
	 */
	static String wallpaperFile() {
		return shadowOf(wallpaper()).getDescription();
	}

	/**
	 * Null when no alarm is pending, which is how the tests check cancelling.
	 */
	static ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/**
	 * Builds the service with the given action, then runs onCreate and onStartCommand with flags 0
	 * and start id 1.
	 */
	private CalletraService start(String action) {
		Intent intent = new Intent(action).setClass(getApplication(), CalletraService.class);
		return Robolectric.buildService(CalletraService.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void alarmSetsNextImageScaledAndSchedulesNext() throws Exception {
		image(tmp.getRoot(), "big.png", 1280, 1880);
		edit().putString("wallpaper_folder", tmp.getRoot().getPath()).putBoolean("auto_change", true).commit();
		CalletraService service = start(CHANGE);
		// Polls for the service stopping itself, up to 200 times at 20 ms, about 4 s, before
		// checking.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		assertTrue(wallpaperFile().contains("big.png"));
		// 1280 x 1880 comes out as 320 x 470, a quarter of each side.
		assertEquals(320, wallpaper().getWidth());
		assertEquals(470, wallpaper().getHeight());
		// The default interval of 60 minutes is 3600000 ms after the stored change time.
		assertEquals(prefs.getLong("last_change_time", 0) + 3600000, alarm().getTriggerAtMs());
	}

	private String change() {
		CalletraService.changeWallpaper(getApplication(), prefs);
		return wallpaperFile();
	}

	@Test
	public void changeRotatesOnlyImagesAndKeepsASingleShownOne() throws Exception {
		image(tmp.getRoot(), "a.jpg", 4, 4);
		image(tmp.getRoot(), "b.png", 4, 4);
		image(tmp.getRoot(), "c.gif", 4, 4);
		edit().putString("wallpaper_folder", tmp.getRoot().getPath()).commit();
		String first = change();
		String second = change();
		// A third change giving the first image again shows the two images alternate, while the
		// GIF is never picked.
		assertEquals(first, change());
		assertNotEquals(first, second);
		assertFalse((first + second).contains("c.gif"));

		File single = tmp.newFolder("single");
		image(single, "d.png", 4, 4);
		edit().putString("wallpaper_folder", single.getPath()).commit();
		assertTrue(change().contains("d.png"));
		// Once d.png was last set, a later change with it as the only image leaves this outside
		// bitmap in place.
		WallpaperManager.getInstance(getApplication()).setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		assertFalse(change().contains("d.png"));
	}

	@Test
	public void disabledAppOrOtherActionStopsAtOnce() throws Exception {
		edit().putString("wallpaper_folder", tmp.getRoot().getPath()).putBoolean("enable_app", false).commit();
		assertTrue(shadowOf(start(CHANGE)).isStoppedBySelf());
		edit().putBoolean("enable_app", true).commit();
		assertTrue(shadowOf(start("other")).isStoppedBySelf());
		assertEquals(0, prefs.getLong("last_change_time", 0));

		// Forcing the private running flag makes this start look like one arriving mid-change,
		// which is expected to answer with the wait toast.
		CalletraService service = Robolectric.setupService(CalletraService.class);
		Field running = CalletraService.class.getDeclaredField("running");
		running.setAccessible(true);
		running.set(service, true);
		service.onStartCommand(new Intent(CHANGE), 0, 2);
		assertEquals("Please wait…", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Idling the main looper delivers the broadcast to receivers; the result is the next started
	 * service, or null when none started.
	 */
	private Intent send(String action) {
		getApplication().sendBroadcast(new Intent(action));
		shadowOf(getMainLooper()).idle();
		return shadowOf(getApplication()).getNextStartedService();
	}

	@Test
	public void unlockChangesUnlessWidgetLockerIsLocked() {
		assertNull(send(Intent.ACTION_USER_PRESENT));
		edit().putBoolean("change_on_unlock", true).commit();
		assertEquals(CHANGE, send(Intent.ACTION_USER_PRESENT).getAction());
		// After the locker's LOCKED broadcast, a plain unlock starts nothing until its UNLOCKED
		// broadcast arrives.
		assertNull(send("com.teslacoilsw.widgetlocker.intent.LOCKED"));
		assertNull(send(Intent.ACTION_USER_PRESENT));
		assertEquals(CHANGE, send("com.teslacoilsw.widgetlocker.intent.UNLOCKED").getAction());
	}

	@Test
	public void powerConnectedChanges() {
		assertNull(send(Intent.ACTION_POWER_CONNECTED));
		edit().putBoolean("change_on_power_connected", true).commit();
		assertEquals(CHANGE, send(Intent.ACTION_POWER_CONNECTED).getAction());
	}

	@Test
	public void bootOrOverdueBroadcastReschedules() {
		long last = System.currentTimeMillis();
		edit().putBoolean("auto_change", true).putLong("last_change_time", last).commit();
		// A change time of now is not overdue, so an unlock schedules nothing; boot does.
		send(Intent.ACTION_USER_PRESENT);
		assertNull(alarm());
		send(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(last + 3600000, alarm().getTriggerAtMs());
		CalletraService.cancelScheduledChange(getApplication());
		// A change time of 0 is overdue, so an unlock now schedules an alarm.
		edit().putLong("last_change_time", 0).commit();
		send(Intent.ACTION_USER_PRESENT);
		assertNotNull(alarm());
		CalletraService.cancelScheduledChange(getApplication());
		edit().putBoolean("enable_app", false).commit();
		send(Intent.ACTION_BOOT_COMPLETED);
		assertNull(alarm());
	}
}
