package com.ixlato.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
	private ActivityController<GUI> controller;

	@After
	public void close() throws Exception {
		Phone.close(controller);
	}

	@Test
	public void showsTheDaemonsMessageWhenTheEngineCannotStart() throws Exception {
		// a folder where the engine's log file should be: the engine can't open it and says so
		Path log = Paths.get("/data/data/vhclient.log");
		Files.deleteIfExists(log);
		Files.createDirectories(log);
		try {
			GUI gui = (controller = Phone.open()).get();

			assertTrue(Phone.await(() -> ShadowToast.getLatestToast() != null, 20000));
			assertEquals("startProcess error su = vhclient: cannot open log file '/data/data/vhclient.log'",
					ShadowToast.getTextOfLatestToast());
		} finally {
			Files.delete(log);
		}
	}
}
