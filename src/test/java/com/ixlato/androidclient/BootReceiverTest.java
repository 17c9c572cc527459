package com.ixlato.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopEngine() throws Exception {
		Screen.killEngine();
	}

	/** Sets the autoStart preference and boots: gives the service intent that the boot started, if any. */
	private Intent boot(boolean autoStart) {
		app.getSharedPreferences("IxlaToClient", Context.MODE_PRIVATE).edit().putBoolean("autoStart", autoStart).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void startsTheEngineAtBootWhenAutoStartIsOn() throws Exception {
		Intent started = boot(true);

		assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
		// the host runs the service that the boot asked for
		Robolectric.buildService(DaemonService.class, started).create().startCommand(0, 1);
		// the service starts the engine on the app's serial background executor: wait for it
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(20, TimeUnit.SECONDS);
		assertTrue(Screen.engineRuns());
	}

	@Test
	public void startsNothingAtBootWhenAutoStartIsOff() throws Exception {
		assertNull(boot(false));
		assertFalse(Screen.engineRuns());
	}
}
