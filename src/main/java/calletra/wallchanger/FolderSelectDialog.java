/*
 * Lets the user browse directories and store one as the wallpaper folder. names backs the list
 * adapter directly, so browse() refills it for dir and notifies the adapter. A row click moves dir
 * into a child or up to its parent, then browses again. Only the OK button saves dir, under the
 * key getFolder reads.
 */
package calletra.wallchanger;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderSelectDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

	private final WallpaperPrefs prefs;
	private final List<String> names = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private File dir;

	public FolderSelectDialog(SettingsActivity activity, WallpaperPrefs prefs) {
		super(activity);
		this.prefs = prefs;
		setContentView(R.layout.folder_select);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names);
		ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		// A stored path that is not a directory starts the browser at external storage instead.
		dir = new File(prefs.getFolder());
		if (!dir.isDirectory()) {
			dir = Environment.getExternalStorageDirectory();
		}
		browse();
	}

	private void browse() {
		((TextView) findViewById(R.id.path)).setText(dir.getAbsolutePath());
		names.clear();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					names.add(f.getName());
				}
			}
		}
		// At a root the up entry is left out; elsewhere it sits at position 0, shifting child rows
		// down by one.
		if (dir.getParentFile() != null) {
			names.add(0, "..");
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = names.get(position);
		dir = "..".equals(name) ? dir.getParentFile() : new File(dir, name);
		browse();
	}

	@Override
	public void onClick(View view) {
		prefs.putString("wallpaper_folder", dir.getAbsolutePath());
		dismiss();
	}
}
