package com.ixlato.androidclient;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.shadows.ShadowPopupMenu;

/** What the tests do on the screen as a user does, and the engine's side of the set-up. */
class Screen {
	/** Writes the engine's config file, which the engine reads when it starts. */
	static void configure(String... lines) throws Exception {
		Files.createDirectories(Paths.get("/data/data"));
		Files.write(Paths.get("/data/data/vhclient.ini"), Arrays.asList(lines));
	}

	/** Whether an engine process runs; one that ended and awaits this machine's init does not count. */
	static boolean engineRuns() {
		try {
			return new ProcessBuilder("pgrep", "-x", "-r", "R,S,D,T", "vhclient").start().waitFor() == 0;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Ends every engine process, with the request that it waits for, until none is left. */
	static void killEngine() throws Exception {
		for (int attempt = 0; attempt < 50 && engineRuns(); attempt++) {
			new ProcessBuilder("sh", "-c", "for p in $(pgrep -x -r R,S,D,T vhclient); do pkill -P $p; kill $p; done")
					.start().waitFor();
			Thread.sleep(100);
		}
	}

	/** The options menu as the window makes it each time the user opens it: created, then prepared. */
	static Menu menu(GUI gui) {
		Menu menu = new MenuBuilder(gui);
		gui.onCreateOptionsMenu(menu);
		gui.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Chooses an item of the options menu; false when it is disabled. */
	static boolean choose(GUI gui, int item) {
		MenuItem chosen = menu(gui).findItem(item);
		return chosen.isEnabled() && gui.onOptionsItemSelected(chosen);
	}

	/** Taps the row of the device whose text starts so, and gives the popup menu that it opens. */
	static PopupMenu tapDevice(GUI gui, String device) {
		ExpandableListView list = Phone.expandAll(gui);
		for (int row = 0; row < list.getChildCount(); row++) {
			TextView text = (TextView) list.getChildAt(row).findViewById(R.id.textView1);
			if (text != null && text.getText().toString().startsWith(device)) {
				list.getChildAt(row).performClick();
				return ShadowPopupMenu.getLatestPopupMenu();
			}
		}
		throw new AssertionError(device + " is not shown");
	}
}
