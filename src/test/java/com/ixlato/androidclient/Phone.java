package com.ixlato.androidclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the phone's part for the app, and no more. It binds DaemonService the way
 * Android does, opens GUI from the manifest's launcher intent, lets it run until the engine is up
 * and the list is shown, prints the control button's text and the hubs and devices, saves a
 * picture of the screen in target/ and presses Stop. The README's start command runs it; the
 * tests open GUI through it too. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	/** The running service, held as Android holds it: the app keeps only weak references to it. */
	static DaemonService service;

	/** Binds DaemonService for the app, as Android does, and opens GUI as the launcher does. */
	static ActivityController<GUI> open() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(DaemonService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DaemonService.class), service.onBind(null));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(GUI.class, launcher).setup();
	}

	/** Lets the app's threads and main looper run until the condition holds, within the time. */
	static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
	}

	/** Lets the app run until the control button reads the text, within the time. */
	static boolean awaitButton(Button button, String text, long millis) throws InterruptedException {
		return await(() -> text.contentEquals(button.getText()), millis);
	}

	/**
	 * Stops the engine through the app when it runs, closes GUI, and ends any engine that a failed
	 * test left behind, so that the next test starts with none.
	 */
	static void close(ActivityController<GUI> controller) throws Exception {
		if (controller == null)
			return;
		Button button = controlButton(controller.get());
		if ("Stop".contentEquals(button.getText())) {
			button.performClick();
			awaitButton(button, "Start", 10000);
		}
		controller.pause().stop().destroy();
		Screen.killEngine();
	}

	/** Opens every hub of the list, so that its devices show. */
	static ExpandableListView expandAll(GUI gui) {
		ExpandableListView list = (ExpandableListView) gui.findViewById(R.id.listView);
		for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++)
			list.expandGroup(group);
		ShadowLooper.idleMainLooper();
		return list;
	}

	static Button controlButton(GUI gui) {
		return (Button) gui.findViewById(R.id.mainControlButton);
	}

	/** The hubs that the list shows, each followed by its devices, one a line, as the rows read. */
	static List<String> shown(GUI gui) {
		ExpandableListView list = (ExpandableListView) gui.findViewById(R.id.listView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			rows.add(((TextView) adapter.getGroupView(group, false, null, list)).getText().toString());
			for (int child = 0; child < adapter.getChildrenCount(group); child++) {
				View row = adapter.getChildView(group, child, false, null, list);
				rows.add("   " + ((TextView) row.findViewById(R.id.textView1)).getText());
			}
		}
		return rows;
	}

	@Test
	public void start() throws Exception {
		ActivityController<GUI> controller = open();
		GUI gui = controller.get();
		Button button = controlButton(gui);
		await(() -> "Stop".contentEquals(button.getText()) && !shown(gui).isEmpty(), 30000);

		System.out.println("Control button: " + button.getText());
		for (String row : shown(gui))
			System.out.println(row);

		expandAll(gui);
		View screen = gui.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (OutputStream png = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen saved in target/screen.png");

		close(controller);
		System.out.println("Control button: " + button.getText());
	}
}
