/*
 * Tests the GUI activity against a running engine process, acting as a user would. Before each
 * test, configure writes the engine's config. Each test then opens GUI through Phone, which binds
 * DaemonService, and waits for the engine to come up. It drives the control button, the options
 * menu, device popups and dialogs, and asserts on the listed rows, toasts, menu state and
 * notifications. All waits poll through Phone.await, which idles the main looper between checks.
 * After each test, close stops the engine and ends any leftover process, so every test starts with
 * none.
 */
package com.ixlato.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IMessenger;
import android.os.Message;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GUITest {
	/**
	 * Set by open and read by close. It stays null when a test fails before opening GUI, and
	 * Phone.close then returns at once.
	 */
	private ActivityController<GUI> controller;
	private GUI gui;
	private Button button;

	@Before
	public void configure() throws Exception {
		// This runs before every test, so the engine reads it when it starts. Only Lab Hub with
		// Scope and Meter is expected at first; Far Hub shows only after far.example.com is
		// specified.
		Screen.configure("hub|Lab Hub|lab.local:7575|local", "device|Scope|7|", "device|Meter|8|bob",
				"hub|Far Hub|far.example.com:7575|remote", "device|Printer|9|");
	}

	@After
	public void close() throws Exception {
		// Presses Stop if the button reads so, destroys GUI, then kills any engine still left.
		Phone.close(controller);
	}

	private void open() {
		// The controller is assigned before anything else, so close can still tidy up if
		// controlButton or a later step throws.
		gui = (controller = Phone.open()).get();
		button = Phone.controlButton(gui);
	}

	/** Opens GUI and waits until the engine is up and its hubs are listed. */
	private void openListed() throws Exception {
		open();
		// The list stays empty until the engine reports its hubs; the 20 seconds cover the
		// engine's start.
		assertTrue(Phone.await(() -> !Phone.shown(gui).isEmpty(), 20000));
	}

	private boolean awaitShown(String row) throws Exception {
		// The rows read as Phone.shown renders them: a hub line, then its device lines indented by
		// three spaces.
		return Phone.await(() -> Phone.shown(gui).contains(row), 10000);
	}

	@Test
	public void opensWithItsButtonDisabledUntilTheDaemonReportsAState() throws Exception {
		open();

		assertNotNull(gui.findViewById(R.id.listView));
		assertFalse(button.isEnabled());
		assertTrue(Phone.await(button::isEnabled, 10000));
		// the first report (STOPPED) starts the engine: let it come up before closing
		Phone.await(() -> !"Start".contentEquals(button.getText()), 10000);
	}

	@Test
	public void listsTheHubsAndDevicesOfTheStartedEngine() throws Exception {
		openListed();

		assertEquals("Stop", button.getText().toString());
		// For example, the config line "device|Meter|8|bob" is expected to read "   Meter (8)
		// (In-use by: bob)". Far Hub and Printer are absent because their hub is not yet
		// specified.
		assertEquals(Arrays.asList("Lab Hub (lab.local:7575)", "   Scope (7)", "   Meter (8) (In-use by: bob)"),
				Phone.shown(gui));
	}

	@Test
	public void usesADeviceAndStopsUsingIt() throws Exception {
		openListed();

		// The toast shows at once, but the in-use row appears only after the engine answers, hence
		// the wait.
		Screen.tapDevice(gui, "Scope").getMenu().performIdentifierAction(R.id.use_device, 0);
		assertEquals("Connecting device..", ShadowToast.getTextOfLatestToast());
		assertTrue(awaitShown("   Scope (7) (In-use by you)"));

		PopupMenu popup = Screen.tapDevice(gui, "Scope");
		// The same menu item toggles; its title becomes Stop Using once the device is in use by
		// you.
		assertEquals("Stop Using", popup.getMenu().findItem(R.id.use_device).getTitle().toString());
		popup.getMenu().performIdentifierAction(R.id.use_device, 0);
		assertTrue(awaitShown("   Scope (7)"));
	}

	@Test
	public void offersNoUseOfADeviceInUseByAnother() throws Exception {
		openListed();

		PopupMenu popup = Screen.tapDevice(gui, "Meter");

		// Meter is in use by another user, so its use item is disabled.
		assertFalse(popup.getMenu().findItem(R.id.use_device).isEnabled());
	}

	@Test
	public void turnsAutoFindOverWithATitleThatFollowsTheEngine() throws Exception {
		openListed();
		// Auto-Find is on at start, and the title names the action that choosing the item would
		// take.
		assertEquals("Turn Auto-Find off", Screen.menu(gui).findItem(R.id.menu_auto_find).getTitle().toString());

		// choose returns false for a disabled item, so this also checks that the item is enabled.
		assertTrue(Screen.choose(gui, R.id.menu_auto_find));

		// with Auto-Find off the engine lists no local hub that was not specified
		assertTrue(Phone.await(() -> Phone.shown(gui).isEmpty(), 10000));
		assertEquals("Turn Auto-Find on", Screen.menu(gui).findItem(R.id.menu_auto_find).getTitle().toString());
	}

	@Test
	public void specifiesAHubAndRemovesIt() throws Exception {
		openListed();

		assertTrue(Screen.choose(gui, R.id.menu_specify_hubs));
		// The hub is given by host alone and listed with port 7575. Removing it below needs host
		// and port, as the row shows them.
		answer(ShadowAlertDialog.getLatestAlertDialog(), "far.example.com");
		assertTrue(awaitShown("Far Hub (far.example.com:7575)"));

		assertTrue(Screen.choose(gui, R.id.menu_unspecify_hubs));
		answer(ShadowAlertDialog.getLatestAlertDialog(), "far.example.com:7575");
		assertTrue(Phone.await(() -> !Phone.shown(gui).contains("Far Hub (far.example.com:7575)"), 10000));
	}

	private static void answer(AlertDialog dialog, String text) {
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void showsCopiesAndClearsTheSystemMessages() throws Exception {
		openListed();

		assertTrue(Screen.choose(gui, R.id.menu_system_messages));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView log = (TextView) dialog.findViewById(R.id.logText);
		// The log holds the engine's start line, which names the config that configure wrote.
		assertTrue(log.getText().toString().contains("started with config /data/data/vhclient.ini"));

		dialog.findViewById(R.id.systemMessagesCopyButton).performClick();
		ClipboardManager clipboard = (ClipboardManager) gui.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts the whole log text on the clipboard.
		assertEquals(log.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		dialog.findViewById(R.id.systemMessagesClearButton).performClick();
		// Clear goes through the engine, so the text changes only after its reply.
		assertTrue(Phone.await(() -> !log.getText().toString().contains("started with config"), 10000));

		dialog.findViewById(R.id.systemMessagesCloseButton).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void showsTheAboutBoxWithTheVersion() throws Exception {
		open();
		Phone.awaitButton(button, "Stop", 20000);

		assertTrue(Screen.choose(gui, R.id.menu_about));

		assertEquals("Acme USB Client v1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void stopsTheEngine() throws Exception {
		openListed();

		button.performClick();

		// Start returns once the engine has stopped; the list then empties and the running
		// notification goes away.
		assertTrue(Phone.awaitButton(button, "Start", 10000));
		assertFalse(Screen.engineRuns());
		assertTrue(Phone.shown(gui).isEmpty());
		assertTrue(shadowOf((NotificationManager) gui.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
	}

	@Test
	public void refusesToStopWhileADeviceIsInUseByYou() throws Exception {
		openListed();
		Screen.tapDevice(gui, "Scope").getMenu().performIdentifierAction(R.id.use_device, 0);
		assertTrue(awaitShown("   Scope (7) (In-use by you)"));

		button.performClick();

		// The refusal changes nothing: the button still reads Stop and the engine runs. Releasing
		// Scope afterwards lets close stop the engine.
		assertEquals("Please stop using all devices before exiting", ShadowToast.getTextOfLatestToast());
		assertEquals("Stop", button.getText().toString());
		assertTrue(Screen.engineRuns());
		Screen.tapDevice(gui, "Scope").getMenu().performIdentifierAction(R.id.use_device, 0);
		assertTrue(awaitShown("   Scope (7)"));
	}

	@Test
	public void disablesTheEnginesMenuItemsAndClearUnlessStarted() throws Exception {
		openListed();
		button.performClick();
		assertTrue(Phone.awaitButton(button, "Start", 10000));

		Menu menu = Screen.menu(gui);
		// Once stopped, the engine's menu items are disabled. System messages still opens, but its
		// Clear button is disabled.
		assertFalse(menu.findItem(R.id.menu_auto_find).isEnabled());
		assertFalse(menu.findItem(R.id.menu_specify_hubs).isEnabled());
		assertFalse(menu.findItem(R.id.menu_unspecify_hubs).isEnabled());
		assertTrue(Screen.choose(gui, R.id.menu_system_messages));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.systemMessagesClearButton).isEnabled());
	}

	@Test
	public void tellsOfARequestThatFails() throws Exception {
		openListed();

		// the engine goes away with its pipes, between two requests
		Screen.killEngine();
		// With the pipe files gone, the GUI's next request fails on opening the response pipe, and
		// the toast carries that error.
		new ProcessBuilder("rm", "-f", "/data/data/ipc", "/data/data/ipc_response").start().waitFor();

		assertTrue(Phone.await(() -> ShadowToast.getLatestToast() != null, 10000));
		assertEquals("IPC error: /data/data/ipc_response (No such file or directory)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tellsOfARequestThatCannotBeSent() throws Exception {
		openListed();
		// This is the GUI's binding to the daemon, the first connection the app bound.
		ServiceConnection connection = shadowOf(gui.getApplication()).getBoundServiceConnections().get(0);
		ComponentName daemon = new ComponentName(gui, DaemonService.class);

		// the daemon's binder dies: each send to it fails
		connection.onServiceConnected(daemon, new IMessenger.Stub() {
			// Each send through this binder throws, so the GUI's next request fails with the
			// generic IPC error.
			public void send(Message message) throws DeadObjectException {
				throw new DeadObjectException();
			}
		});

		assertTrue(Phone.await(() -> "IPC error, check log for details".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Reconnects the real binder, so close can stop the engine through the app.
		connection.onServiceConnected(daemon, Phone.service.onBind(null));
	}
}
