/*
 * Drives SettingsActivity under Robolectric by clicking its preference rows, and checks the
 * dialogs, toasts, alarms, saved files and intents that follow. tap() finds the list row holding a
 * preference and clicks it, then idles the main looper so posted work runs. The helpers from
 * CalletraServiceTest seed preferences and read the wallpaper and alarm state.
 */
package calletra.wallchanger;

import static android.os.Looper.getMainLooper;
import static calletra.wallchanger.CalletraServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SettingsActivity activity;

	private void open() {
		// setup() carries the activity through create, start and resume.
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private void withFolder() {
		edit().putString("wallpaper_folder", tmp.getRoot().getPath()).commit();
	}

	private CharSequence summary(String key) {
		return activity.findPreference(key).getSummary();
	}

	private void tap(String key) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity against the adapter's item, so only the row holding that exact
			// preference is clicked.
			if (adapter.getItem(i) == activity.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
			}
		}
		shadowOf(getMainLooper()).idle();
	}

	private void switchNow() throws Exception {
		// The last_change_time row is the switch-now item; each wait round idles the looper so the
		// posted hideProgress can run, for at most about 4 s.
		tap("last_change_time");
		Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}

	@Test
	public void settingsScreenShowsItsItems() {
		open();
		assertEquals(13, activity.getListView().getAdapter().getCount());
		// Resuming again must not issue a new permission request, so the same request object is
		// still the latest.
		Object asked = shadowOf(activity).getLastRequestedPermission();
		activity.onResume();
		assertSame(asked, shadowOf(activity).getLastRequestedPermission());
		assertEquals("Every 60 minutes", summary("auto_change_interval"));
		assertEquals("Calletra Wallpaper Changer 1.0", activity.findPreference("copyright").getTitle());
		activity.prefs.putLong("last_change_time", 1000);
		assertTrue(summary("last_change_time").toString().startsWith("Last change: "));
	}

	@Test
	public void enablingSchedulesAndAsksForFolderDisablingCancels() {
		edit().putBoolean("auto_change", true).commit();
		open();
		tap("enable_app");
		tap("enable_app");
		// Tapping twice turns the app off and back on; with no change stored, the alarm lands
		// about one minute ahead, within 5 s.
		assertEquals(System.currentTimeMillis() + 60000, alarm().getTriggerAtMs(), 5000);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// No folder is set, so the prompt appears and cannot be cancelled, only confirmed, and its
		// button opens the folder chooser.
		assertFalse(shadowOf(prompt).isCancelable());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof FolderSelectDialog);
		tap("enable_app");
		assertNull(alarm());
	}

	@Test
	public void autoChangeSchedulesFromLastChangeAndCancels() {
		long last = System.currentTimeMillis() - 600000;
		withFolder();
		edit().putLong("last_change_time", last).commit();
		open();
		tap("auto_change");
		// The alarm counts from the stored change ten minutes ago, not from now: last plus 3600000
		// ms.
		assertEquals(last + 3600000, alarm().getTriggerAtMs());
		// A set folder means no folder prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap("auto_change");
		assertNull(alarm());
	}

	@Test
	public void intervalDialogStoresMinutesAndRefusesEmptyOrZero() {
		long last = System.currentTimeMillis();
		withFolder();
		edit().putBoolean("auto_change", true).putLong("last_change_time", last).commit();
		open();
		tap("auto_change_interval");
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = dialog.findViewById(R.id.interval);
		// Both empty and zero input keep the dialog open with the toast and leave the stored 60
		// unchanged.
		for (String refused : new String[] {"", "0"}) {
			field.setText(refused);
			dialog.findViewById(R.id.ok).performClick();
			assertEquals("Enter minutes above 0", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(dialog.isShowing());
		assertEquals(60, activity.prefs.getInterval());
		field.setText("15");
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Every 15 minutes", summary("auto_change_interval"));
		// 15 minutes is 900000 ms after the last change.
		assertEquals(last + 900000, alarm().getTriggerAtMs());
	}

	@Test
	public void folderDialogBrowsesAndStoresFolder() throws Exception {
		File sub = tmp.newFolder("a");
		withFolder();
		open();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		tap("wallpaper_folder");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.list);
		// Rows are .. at 0 and a at 1: into a, back up, into a again, ending at sub.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertEquals(sub.getPath(), ((TextView) dialog.findViewById(R.id.path)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(sub.getPath(), activity.prefs.getFolder());
		// Storing a folder leads to a fresh permission request.
		assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void switchNowSetsNextImageAndTellsLastChange() throws Exception {
		open();
		// Without a folder the tap shows a prompt and changes nothing.
		tap("last_change_time");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(wallpaper());
		assertEquals(0, activity.prefs.getLong("last_change_time", 0));
		image(tmp.getRoot(), "a.png", 4, 4);
		image(tmp.getRoot(), "b.png", 4, 4);
		withFolder();
		switchNow();
		String first = wallpaperFile();
		assertTrue(summary("last_change_time").toString().startsWith("Last change: "));
		switchNow();
		// With two images, consecutive switches set different ones, so exactly one of them is
		// a.png.
		assertNotEquals(first.contains("a.png"), wallpaperFile().contains("a.png"));
	}

	@Test
	public void saveWritesCurrentWallpaperIntoFolder() throws Exception {
		withFolder();
		open();
		// Before any wallpaper is set there is no file to save, so only the toast appears.
		tap("save_wall");
		assertEquals("No wallpaper file to save", ShadowToast.getTextOfLatestToast());
		WallpaperManager.getInstance(activity).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		tap("save_wall");
		File[] saved = tmp.getRoot().listFiles();
		// The temporary folder held nothing else, so the single file is the saved copy.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
		assertEquals("Saved as " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shortcutIsInstalledAndStartsTheChange() {
		open();
		tap("add_shortcut");
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
		// The shortcut activity finishes during create and leaves a started change service behind.
		assertTrue(Robolectric.buildActivity(ShortcutActivity.class, shortcut).create().get().isFinishing());
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(CHANGE, started.getAction());
		assertEquals(CalletraService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void upgradeShowsProFeatures() {
		open();
		tap("upgrade_to_pro");
		TextView log = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.log);
		assertTrue(log.getText().toString().contains("Images in subfolders"));
	}

	@Test
	public void sayThanksAndMoreAppsOpenTheStore() {
		open();
		tap("say_thanks");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=calletra.wallchanger", view.getDataString());
		tap("more_apps");
		assertEquals("market://search?q=pub:Calletra", shadowOf(activity).getNextStartedActivity().getDataString());
		// With activity checking on, an unresolved store intent throws ActivityNotFoundException,
		// and this last tap shows the listener swallows it.
		shadowOf(activity.getApplication()).checkActivities(true);
		tap("more_apps");
	}
}
