package com.ixlato.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
	private ActivityController<GUI> controller;

	@After
	public void close() throws Exception {
		Phone.close(controller);
	}

	@Test
	public void startsTheEngineAtLaunchAndOnTheStartButton() throws Exception {
		GUI gui = (controller = Phone.open()).get();
		Button button = Phone.controlButton(gui);

		assertTrue(Phone.awaitButton(button, "Stop", 20000));
		assertTrue(Screen.engineRuns());
		List<Notification> notifications = shadowOf(
				(NotificationManager) gui.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals("The Acme USB Client is running",
				notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		notifications.get(0).contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GUI.class.getName(), opened.getComponent().getClassName());

		button.performClick();
		assertTrue(Phone.awaitButton(button, "Start", 10000));
		button.performClick();
		assertTrue(Phone.awaitButton(button, "Stop", 20000));
		assertTrue(Screen.engineRuns());
	}

	@Test
	public void goesToTheErrorStateWhenTheEngineCannotBeCopied() throws Exception {
		// a folder where the engine is to be copied
		File engine = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "vhclient");
		assertTrue(engine.mkdirs());
		GUI gui = (controller = Phone.open()).get();
		Button button = Phone.controlButton(gui);

		assertTrue(Phone.awaitButton(button, "Exit", 20000));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.logText) != null);

		button.performClick();
		Intent home = shadowOf(gui).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void showsTheDaemonsMessageWhenTheEngineCannotStartAndStartsWhenAskedAgain() throws Exception {
		// a folder where the engine's log file should be: the engine can't open it and says so
		Path log = Paths.get("/data/data/vhclient.log");
		Files.deleteIfExists(log);
		Files.createDirectories(log);
		try {
			Button button = Phone.controlButton((controller = Phone.open()).get());

			assertTrue(Phone.await(() -> ShadowToast.getLatestToast() != null, 20000));
			assertEquals("startProcess error su = vhclient: cannot open log file '/data/data/vhclient.log'",
					ShadowToast.getTextOfLatestToast());
			assertTrue(Phone.awaitButton(button, "Exit", 10000));

			// with the log file's place free, a new start request leaves the error state
			Files.delete(log);
			new Messenger(Phone.service.onBind(null)).send(Message.obtain(null, DaemonService.MSG_START));
			assertTrue(Phone.awaitButton(button, "Stop", 20000));
		} finally {
			Files.deleteIfExists(log);
		}
	}

	@Test
	public void answersARequestWithTheEnginesReplyAlone() throws Exception {
		Button button = Phone.controlButton((controller = Phone.open()).get());
		assertTrue(Phone.awaitButton(button, "Stop", 20000));
		List<Object> replies = new ArrayList<Object>();
		Message request = Message.obtain(null, DaemonService.MSG_IPC, "AUTOFIND\n");
		request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message reply) {
				replies.add(reply.obj);
			}
		});

		new Messenger(Phone.service.onBind(null)).send(request);

		assertTrue(Phone.await(() -> !replies.isEmpty(), 10000));
		assertEquals("AUTOFIND\n\u0001OK\n", replies.get(0));
	}
}
