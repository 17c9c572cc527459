package com.ixlato.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GUITest {
	private ActivityController<GUI> controller;

	/** Writes the engine's config file, which the engine reads when it starts. */
	static void configure(String... lines) throws Exception {
		Files.createDirectories(Paths.get("/data/data"));
		Files.write(Paths.get("/data/data/vhclient.ini"), Arrays.asList(lines));
	}

	@After
	public void close() throws Exception {
		Phone.close(controller);
	}

	@Test
	public void opensWithItsButtonDisabledUntilTheDaemonReportsAState() throws Exception {
		GUI gui = (controller = Phone.open()).get();
		Button button = Phone.controlButton(gui);

		assertNotNull(gui.findViewById(R.id.listView));
		assertFalse(button.isEnabled());
		assertTrue(Phone.await(button::isEnabled, 10000));
		// the first report (STOPPED) starts the engine: let it come up before closing
		Phone.await(() -> !"Start".contentEquals(button.getText()), 10000);
	}

	@Test
	public void listsTheHubsAndDevicesOfTheStartedEngine() throws Exception {
		configure("hub|Lab Hub|lab.local:7575|local", "device|Scope|7|",
				"hub|Far Hub|far.example.com:7575|remote", "device|Printer|9|");
		GUI gui = (controller = Phone.open()).get();

		assertTrue(Phone.await(() -> !Phone.shown(gui).isEmpty(), 20000));
		assertEquals("Stop", Phone.controlButton(gui).getText().toString());
		assertEquals(Arrays.asList("Lab Hub (lab.local:7575)", "   Scope (7)"), Phone.shown(gui));
	}
}
