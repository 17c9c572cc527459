/*
 * Drives the main screen by binding to DaemonService and talking to it through a pair of
 * Messengers. The chain runs in order: bind, register a client messenger, get the register
 * confirmation, ask for the state, then react to each MSG_CURRENT_STATE. A STARTED report starts a
 * background IPC processor and a thread that asks for LIST once a second, and posts a
 * notification. STOPPED and ERROR reports stop the refresh and cancel the notification.
 * IPCProcessor sends queued requests one at a time, waiting on its own monitor until
 * IncomingHandler records the reply. LIST replies are parsed into a map of hub lines to device
 * lines, shared with the list adapter.
 */
package com.ixlato.androidclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Main GUI component. Launched at startup or via Notification
 */
public class GUI extends Activity {
	/**
	 * Current daemon state, as last reported by the DaemonService
	 */
	private DaemonService.STATE state;
	/**
	 * startup once per lifetime
	 */
	private boolean startup = true;
	/**
	 * Used to track state of manual hub menu items
	 */
	private MenuItem specifyHubsMenuItem, unspecifyHubsMenuItem;
	/**
	 * Used to track state of Auto-find menu item
	 */
	private MenuItem autoFindMenuItem;
	/**
	 * List of hubs and devices
	 */
	private MyExpandableListAdapter adapter;
	/**
	 * For handling background IPC requests to the engine
	 */
	private IPCProcessor ipcProcessor;
	/**
	 * Holds the thread running the current processor; ipcProcessorStarted keeps startIPCProcessor
	 * from making a second one until stopIPCProcessor clears it.
	 */
	private Thread ipcProcessorThread;
	private boolean ipcProcessorStarted = false;
	/**
	 * Set when the reply to the current IPC request has arrived
	 */
	private boolean ipcReceived = false;
	/**
	 * Used to periodically refresh the model
	 */
	private RequestListRunnable requestListRunnable;
	/**
	 * A null requestListRunnable means no refresh thread is running; start and stop both test it.
	 */
	private Thread requestListThread;
	/**
	 * Primary data represented to the user in the model view
	 */
	private String modelAsString = "";
	/**
	 * The same map instance is handed to the adapter in onCreate, so updateModel and
	 * stopRequestListThread clear and refill it rather than replacing it. Keys are hub lines and
	 * values are the device lines under each hub.
	 */
	private HashMap<String, ArrayList<String>> model = new HashMap<String, ArrayList<String>>();
	/**
	 * For communication with the DaemonService
	 */
	private Messenger daemonMessenger;
	/**
	 * Set by doBindService and tested by doUnbindService, so unregister and unbind run at most
	 * once per bind.
	 */
	private boolean mIsBound;
	/**
	 * Connecting wraps the binder in a Messenger and registers clientMessenger. The daemon answers
	 * with MSG_REGISTER_CLIENT_OK, and the handler then asks for the state. Disconnecting nulls
	 * the messenger, which the start, stop and IPC code test.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			daemonMessenger = new Messenger(service);
			try {
				// register this client with the daemon
				Message msg = Message.obtain(null, DaemonService.MSG_REGISTER_CLIENT);
				// replyTo tells the daemon where to send state reports and IPC replies for this
				// client.
				msg.replyTo = clientMessenger;
				daemonMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			daemonMessenger = null;
		}
	};

	/**
	 * Handles updates from the daemon
	 */
	static class IncomingHandler extends Handler {
		/**
		 * A weak reference, so the handler, which the service reaches through clientMessenger,
		 * does not keep the activity reachable.
		 */
		private final WeakReference<GUI> guiAct;

		public IncomingHandler(GUI guiAct) {
			this.guiAct = new WeakReference<GUI>(guiAct);
		}

		@Override
		public void handleMessage(Message msg) {
			GUI gui = guiAct.get();
			if (msg.what == DaemonService.MSG_CURRENT_STATE) {
				Button controlButton = (Button) gui
						.findViewById(R.id.mainControlButton);
				// Every state report re-enables the button, which the click handlers disable while
				// a start or stop request is outstanding.
				controlButton.setEnabled(true);
				String message = msg.getData().getString("message");
				if (message != null)
					Toast.makeText(gui.getApplicationContext(), message, Toast.LENGTH_LONG).show();

				// arg1 carries the ordinal of the daemon's STATE enum.
				gui.state = DaemonService.STATE.values()[msg.arg1];

				if (gui.state == DaemonService.STATE.STARTED) {
					// Clearing startup here means a later STOPPED report will not trigger the
					// automatic start below.
					gui.startup = false;
					controlButton.setText(gui.getString(R.string.button_stop_text));
					// The processor is started before the refresh thread, so the field is set by
					// the time the thread first calls requestList, which skips posting while
					// ipcProcessor is null.
					gui.startIPCProcessor();

					gui.startRequestListThread();

					// The notification reopens this activity as a launcher entry while the daemon
					// runs; the STOPPED and ERROR branches cancel it by the same NOTIFICATION_ID.
					Intent notificationIntent = new Intent(gui
							.getApplicationContext(), GUI.class);
					notificationIntent.setAction(Intent.ACTION_MAIN);
					notificationIntent
							.addCategory(Intent.CATEGORY_LAUNCHER);
					PendingIntent pendingIntent = PendingIntent
							.getActivity(gui.getApplicationContext(),
									0, notificationIntent, 0);
					Notification note = new Notification.Builder(gui)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle("Acme USB Client")
							.setContentText(
									"The Acme USB Client is running")
							.setContentIntent(pendingIntent).build();
					NotificationManager notificationManager = ((NotificationManager) gui
							.getSystemService(Context.NOTIFICATION_SERVICE));
					notificationManager.notify(NOTIFICATION_ID, note);
				} else if (gui.state == DaemonService.STATE.STOPPED) {
					controlButton.setText(gui.getString(R.string.button_start_text));
					// The refresh thread is stopped before the processor, so no LIST request is
					// posted behind the shutdown message.
					gui.stopRequestListThread();
					gui.stopIPCProcessor();

					// Only the first report after launch can auto-start the daemon; afterwards a
					// STOPPED state waits for the user to press the button.
					if (gui.startup) {
						gui.startup = false;
						gui.requestDaemonStart();
					}
					// and cancel notification
					NotificationManager notificationManager = ((NotificationManager) gui
							.getSystemService(Context.NOTIFICATION_SERVICE));
					notificationManager.cancel(NOTIFICATION_ID);
				} else { // ERROR state
					// In ERROR the model is cleared and the refresh stops, but a processor is kept
					// (started if needed), the button becomes an exit button and the log dialog
					// opens.
					gui.stopRequestListThread();

					gui.startIPCProcessor();
					gui.startup = false;
					controlButton.setText(gui.getString(R.string.button_exit_text));

					NotificationManager notificationManager = ((NotificationManager) gui
							.getSystemService(Context.NOTIFICATION_SERVICE));
					notificationManager.cancel(NOTIFICATION_ID);

					gui.handleDisplaySystemMessages();
				}
			} else if (msg.what == DaemonService.MSG_IPC_RESPONSE) {
				// msg.obj holds the reply text.
				String verbArgOneResult = (String) msg.obj;
				// The reply text is the verb, the SPLIT_TOKEN separator, then the payload. A reply
				// with no separator gives -1 and substring throws.
				int splitIndex = verbArgOneResult.indexOf(DaemonService.SPLIT_TOKEN);
				String verb = verbArgOneResult.substring(0, splitIndex);
				// Only LIST replies change the model; any other verb just releases the processor
				// for its next request.
				if (verb.startsWith("LIST"))
					gui.updateModel(verbArgOneResult
							.substring(splitIndex + 1));
				// The flag is set before notifying the processor's monitor; run() waits in a loop
				// on this flag, so a notify that lands before it starts waiting is not lost.
				gui.ipcReceived = true;
				synchronized (gui.ipcProcessor) {
					gui.ipcProcessor.notify();
				}
			} else if (msg.what == DaemonService.MSG_IPC_RESPONSE_ERROR) {
				String verbArgOneResult = (String) msg.obj;
				int splitIndex = verbArgOneResult.indexOf(DaemonService.SPLIT_TOKEN);
				// With no separator, indexOf gives -1 and substring(0) shows the whole reply; for
				// "X" + SPLIT_TOKEN + "bad", only "bad" is shown.
				String errorMsg = verbArgOneResult.substring(splitIndex + 1);
				Toast.makeText(gui.getApplicationContext(), "IPC error: " + errorMsg, Toast.LENGTH_SHORT).show();
				gui.ipcReceived = true;
				synchronized (gui.ipcProcessor) {
					gui.ipcProcessor.notify();
				}
			} else if (msg.what == DaemonService.MSG_REGISTER_CLIENT_OK) { // registered, so ask for the state
				// Registration confirmed; the answer arrives as MSG_CURRENT_STATE above.
				gui.requestState();
			} else {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Used to communicate from the daemon to the client
	 */
	private final Messenger clientMessenger = new Messenger(
			new IncomingHandler(this));
	/**
	 * Shared by notify and both cancel calls, so they act on the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		Button controlButton = (Button) findViewById(R.id.mainControlButton);
		// Disabled until the first state report arrives, since the click handler needs a known
		// state.
		controlButton.setEnabled(false);
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView);
		// The adapter reads the very map that updateModel rewrites, so notifyDataSetChanged is
		// enough to refresh the list.
		adapter = new MyExpandableListAdapter(this, model);
		listView.setAdapter(adapter);

		bindControlButtonEvents();

		// Starts the connect, register, state sequence that drives the rest of the screen.
		doBindService();
	}

	/**
	 * Starts the IPC processor
	 */
	private void startIPCProcessor() {
		if (!ipcProcessorStarted) {
			// The new processor is put in the field before its thread starts, so postIPC calls and
			// the handler's notify reach it right away.
			ipcProcessorThread = new Thread(this.ipcProcessor = new IPCProcessor());
			ipcProcessorThread.start();
			ipcProcessorStarted = true;
		}
	}

	/**
	 * Stops the IPC processor
	 */
	private void stopIPCProcessor() {
		if (ipcProcessorStarted){
			// Posts the null-payload shutdown message and interrupts the thread, so it ends even if
			// the reply to its request never comes or goes to a newer processor. The flag is cleared
			// now, so a restart can make a new processor even before the old thread has exited.
			ipcProcessor.postIPC(Message.obtain(null, DaemonService.MSG_IPC, null));
			ipcProcessorThread.interrupt();
			ipcProcessorStarted = false;
		}
	}

	/**
	 * Starts the daemon
	 */
	private void handleStateStoppedControlButtonClick() {
		Button controlButton = (Button) findViewById(R.id.mainControlButton);
		// The button stays disabled until the next state report re-enables it; it is re-enabled
		// here only when sending fails, since no report will follow.
		controlButton.setEnabled(false);
		boolean success = requestDaemonStart();
		if (!success)
			controlButton.setEnabled(true);
	}

	/**
	 * Stops the daemon
	 */
	private void handleStateStartedControlButtonClick() {
		Button controlButton = (Button) findViewById(R.id.mainControlButton);
		// If the last LIST text shows a device in use by this client, stopping is refused and
		// nothing is sent.
		if (modelAsString.contains("In-use by you")) {
			Toast.makeText(getApplicationContext(),
					"Please stop using all devices before exiting",
					Toast.LENGTH_LONG).show();
		} else {
			controlButton.setEnabled(false);
			// Refresh is stopped before the stop request and restarted only if sending it fails.
			stopRequestListThread();
			boolean success = requestDaemonStop();
			if (!success) {
				startRequestListThread();
				controlButton.setEnabled(true);
			}
		}
	}

	/**
	 * Binds the control button to start, stop or exit depending on the current state
	 */
	private void bindControlButtonEvents() {
		Button controlButton = (Button) findViewById(R.id.mainControlButton);
		controlButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// state is null until the first report, which would reach the unknown-state toast,
				// but the button stays disabled until then.
				if (state == DaemonService.STATE.STOPPED)
					handleStateStoppedControlButtonClick();
				else
				if (state == DaemonService.STATE.STARTED)
					handleStateStartedControlButtonClick();
				else if (state == DaemonService.STATE.ERROR)
					doExit();
				else {
					Toast.makeText(
							getApplicationContext(),
							"Unknown state " + state,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Puts the activity in the background
	 */
	private void doExit() {
		// cause GUI to be put in background
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Launching the home screen puts this activity in the background; the daemon is not
		// stopped.
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Requests the daemon stop
	 *
	 * @return false if failure
	 */
	private boolean requestDaemonStop() {
		// Only a RemoteException gives false; when not connected it shows a toast and still
		// returns true, so the caller keeps the button disabled.
		boolean result = true;
		if (daemonMessenger == null) {
			Toast.makeText(getApplicationContext(),
					"Not connected to DaemonService", Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				daemonMessenger.send(Message
						.obtain(null, DaemonService.MSG_STOP));
			} catch (RemoteException e) {
				e.printStackTrace();
				result = false;
				Toast.makeText(getApplicationContext(),
						"Error stopping, check log for details",
						Toast.LENGTH_SHORT).show();
			}
		}
		return result;
	}

	/**
	 * Requests the daemon start
	 *
	 * @return false if failure
	 */
	private boolean requestDaemonStart() {
		// Same contract as requestDaemonStop: false only when sending throws RemoteException.
		boolean result = true;
		if (daemonMessenger == null) {
			Toast.makeText(getApplicationContext(),
					"Not connected to DaemonService", Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				daemonMessenger.send(Message
						.obtain(null, DaemonService.MSG_START));
			} catch (RemoteException e) {
				e.printStackTrace();
				result = false;
				Toast.makeText(getApplicationContext(),
						"Error starting, check log for details",
						Toast.LENGTH_LONG).show();
			}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.main_menu, menu);
		// Kept so onPrepareOptionsMenu can enable, disable and retitle them each time the menu
		// opens.
		autoFindMenuItem = menu.findItem(R.id.menu_auto_find);
		specifyHubsMenuItem = menu.findItem(R.id.menu_specify_hubs);
		unspecifyHubsMenuItem = menu.findItem(R.id.menu_unspecify_hubs);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Hub and auto-find items work only while the daemon runs; the auto-find title is chosen
		// by searching the last LIST text.
		if (state == DaemonService.STATE.STARTED) {
			autoFindMenuItem.setEnabled(true);
			specifyHubsMenuItem.setEnabled(true);
			unspecifyHubsMenuItem.setEnabled(true);
			if (modelAsString.contains("Auto-Find currently on"))
				autoFindMenuItem.setTitle("Turn Auto-Find off");
			else
				autoFindMenuItem.setTitle("Turn Auto-Find on");
		} else {
			autoFindMenuItem.setEnabled(false);
			specifyHubsMenuItem.setEnabled(false);
			unspecifyHubsMenuItem.setEnabled(false);
		}
		return true;
	}

	/**
	 * Displays the about dialog
	 */
	private void handleAbout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title;
		try {
			// The package's version name is appended to the title; if the package lookup fails,
			// the title is shown without it.
			title = "Acme USB Client v"
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			title = "Acme USB Client";
			e.printStackTrace();
		}
		builder.setMessage(
				"Copyright 2015 Acme Pty. Ltd.\n"
						+ "http://www.acme.example\n"
						+ "\n"
						+ "Use USB devices over the Network!")
				.setTitle(title);
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Reads the input stream into a string
	 *
	 * @param is Input stream
	 * @return Contents of the stream
	 */
	private String convertStreamToString(InputStream is) {
		// Appends a newline after every line read, so the result always ends in one unless empty.
		// An IOException is logged and the text read so far is returned.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Retrieves a file and returns its contents as a string
	 *
	 * @param filePath Name of file
	 * @return Contents of file
	 */
	private String getStringFromFile(String filePath) {
		// Stays empty when the file cannot be opened, so the dialog then shows no text.
		String result = "";
		File fl = new File(filePath);
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(fl);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (fin != null) {
			result = convertStreamToString(fin);
			// Make sure you close all streams.
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Displays the system messages dialog box when user selects menu option or when error occurs
	 */
	@SuppressLint({"SdCardPath", "InflateParams"})
	private void handleDisplaySystemMessages() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View dialog = getLayoutInflater().inflate(
				R.layout.system_messages, null);
		builder.setView(dialog);
		final TextView tv = (TextView) dialog.findViewById(R.id.logText);
		// The log is read once when the dialog opens; only the clear button reloads it.
		tv.setText(getStringFromFile("/data/data/vhclient.log"));
		tv.setMovementMethod(new ScrollingMovementMethod());
		tv.setScrollbarFadingEnabled(false);
		dialog.postInvalidate();

		// The dialog is created before the listeners are attached so the close handler can dismiss
		// it.
		final AlertDialog ad = builder.create();

		// the log can only be cleared while the daemon is running
		if (state != DaemonService.STATE.STARTED)
			((Button) dialog.findViewById(R.id.systemMessagesClearButton))
					.setEnabled(false);

		((Button) dialog.findViewById(R.id.systemMessagesCloseButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ad.dismiss();
					}
				});
		((Button) dialog.findViewById(R.id.systemMessagesCopyButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
						ClipData clip = ClipData
								.newPlainText(
										"vhclient_log",
										((TextView) dialog
												.findViewById(R.id.logText))
												.getText());
						clipboard.setPrimaryClip(clip);
					}
				});
		((Button) dialog.findViewById(R.id.systemMessagesClearButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// ipcProcessor is null until a processor has first been started.
						if (ipcProcessor == null)
							return;
						// reload the log shortly after asking the engine to clear it
						final Handler myHandler = new Handler();
						// The clear request is queued without waiting for its reply. A one-shot
						// timer fires after 500 ms, posts the reload to the UI-thread handler,
						// then cancels itself.
						ipcProcessor.postIPC(Message.obtain(null,
								DaemonService.MSG_IPC, "CLEAR LOG\n"));
						final Runnable runnable = new Runnable() {
							public void run() {
								tv.setText(getStringFromFile("/data/data/vhclient.log"));
							}
						};
						final Timer myTimer = new Timer();
						myTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								myHandler.post(runnable);
								myTimer.cancel();
							}
						}, 500);
					}
				});
		ad.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_auto_find:
			// Toggles auto-find in the daemon; the menu title for the next opening comes from the
			// next LIST text.
			Message ipcMsg = Message.obtain(null, DaemonService.MSG_IPC,
					"AUTOFIND\n");
			ipcProcessor.postIPC(ipcMsg);
			break;
		case R.id.menu_specify_hubs:
			final EditText input = new EditText(this);
			// Preselected so typing replaces the sample address.
			input.setText("server:7575");
			input.setSelectAllOnFocus(true);
			input.setSingleLine();

			new AlertDialog.Builder(this)
					.setTitle("Specify Hub")
					.setMessage("Enter <hub address>[:port] of the remote hub")
					.setView(input)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Message ipcMsg = Message.obtain(
											null,
											DaemonService.MSG_IPC,
											"MANUAL HUB ADD,"
													+ input.getText() + "\n");
									ipcProcessor.postIPC(ipcMsg);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			break;
		case R.id.menu_unspecify_hubs:
			final EditText input2 = new EditText(this);
			input2.setText("server:7575");
			input2.setSelectAllOnFocus(true);
			input2.setSingleLine();

			new AlertDialog.Builder(this)
					.setTitle("Remove specified hub")
					.setMessage(
							"Enter <hub address>:port of the remote hub to remove")
					.setView(input2)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Same format as the add request, with the remove verb.
									Message ipcMsg = Message.obtain(
											null,
											DaemonService.MSG_IPC,
											"MANUAL HUB REMOVE,"
													+ input2.getText() + "\n");
									ipcProcessor.postIPC(ipcMsg);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			break;
		case R.id.menu_system_messages:
			handleDisplaySystemMessages();
			break;
		case R.id.menu_about:
			handleAbout();
			break;
		default:
			// Items not handled here go to the platform default handling.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Starts the background refresh thread. Internally posts IPC requests.
	 */
	private void startRequestListThread() {
		// Guards against a second refresh thread; the runnable field doubles as the running flag.
		if (requestListRunnable == null)
		{
			requestListRunnable = new RequestListRunnable();
			requestListThread = new Thread(requestListRunnable);
			requestListThread.start();
		}
	}

	/**
	 * Stops the background refresh thread
	 */
	private void stopRequestListThread() {
		if (requestListRunnable != null) {
			requestListRunnable.shutdown();
			requestListThread.interrupt();
			requestListRunnable = null;
			// Clearing the model and its text means the in-use check and auto-find title see no
			// devices once refresh stops.
			model.clear();
			modelAsString = "";
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the daemon for its current state
	 */
	private void requestState() {
		try {
			// Called only after the register confirmation, which comes after onServiceConnected
			// has set daemonMessenger.
			daemonMessenger.send(Message
					.obtain(null, DaemonService.MSG_GET_CURRENT_STATE));
		} catch (RemoteException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"IPC error, check logcat for details", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Called from helper thread
	 */
	private void requestList() {
		// Runs on the refresh thread; posting is thread-safe because the queue is a
		// LinkedBlockingQueue.
		if (ipcProcessor != null){
			Message ipcMsg = Message.obtain(null, DaemonService.MSG_IPC,
					"LIST\n");
			ipcProcessor.postIPC(ipcMsg);
		}
	}

	/**
	 * Binds the daemon service
	 */
	void doBindService() {
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(new Intent(this, DaemonService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * Unbinds the daemon service. Called in on destroy.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (daemonMessenger != null) {
				try {
					// Unregistering uses the same replyTo messenger that was registered, so the
					// daemon can match the client.
					Message msg = Message.obtain(null, DaemonService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = clientMessenger;
					daemonMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Called asynchronously after client receives an IPC LIST response
	 */
	private void updateModel(String modelAsString) {
		// The full text is kept for the substring checks elsewhere. Parsing skips lines up to and
		// including the first blank one, then reads groups of a hub line followed by "-->" device
		// lines until a blank line. For "hdr, blank, HubA, --> d1, --> d2, HubB, blank", HubA maps
		// to [d1, d2] and HubB to [].
		this.modelAsString = modelAsString;
		model.clear();
		BufferedReader br = new BufferedReader(new StringReader(modelAsString));
		try {
			while (!br.readLine().trim().isEmpty());
			String line = br.readLine().trim();
			while (!line.isEmpty()) {
				ArrayList<String> devices = new ArrayList<String>();
				model.put(line, devices);
				line = br.readLine().trim();
				if (line.isEmpty())
					break;
				while (line.startsWith("-->")) {
					line = line.substring(3).trim();
					devices.add(line);
					line = br.readLine().trim();
				}
			}
			// Tells the list to redraw from the refilled map.
			adapter.notifyDataSetChanged();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Provides data to the model
	 */
	class MyExpandableListAdapter extends BaseExpandableListAdapter {
		public Activity activity;
		/**
		 * The same map instance as GUI.model, never a copy of it.
		 */
		private final HashMap<String, ArrayList<String>> model;
		public LayoutInflater inflater;

		public MyExpandableListAdapter(Activity act,
				HashMap<String, ArrayList<String>> model) {
			activity = act;
			this.model = model;
			inflater = act.getLayoutInflater();
		}

		public Object getChild(int groupPosition, int childPosition) {
			// Groups are addressed by position in values(), while getGroupView takes names from
			// keySet(). For an unchanged HashMap both iterate in the same order, so position n
			// pairs key n with values n.
			return ((ArrayList<?>) model.values().toArray()[groupPosition])
					.get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Ids are positions only; hasStableIds returns false to match.
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final String child = (String) getChild(groupPosition, childPosition);
			View vi = convertView;
			if (vi == null)
				vi = inflater.inflate(R.layout.listrow_details, parent, false);
			TextView text = (TextView) vi.findViewById(R.id.textView1);
			text.setText(child);
			// The listener is replaced on every bind, so a recycled row acts on the device it now
			// shows.
			vi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(GUI.this, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.layout.device_popupmenu, popup.getMenu());
					// A device in use by this client offers Stop Using; one in use by someone else
					// has Use disabled.
					if (child.contains("In-use by you")) {
						popup.getMenu().findItem(R.id.use_device)
								.setTitle("Stop Using");
					} else if (child.contains("In-use by:")) {
						popup.getMenu().findItem(R.id.use_device)
								.setEnabled(false);
					}
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							String ipc = "";
							String toast = "";
							// Items are matched by title text. USE sends the text inside the last
							// parentheses and STOP USING the text inside the first; for "dev (a)
							// (b)" that gives "USE,b" and "STOP USING,a".
							if (item.getTitle().equals("Use Device")) {
								ipc = "USE,"
										+ child.substring(
												child.lastIndexOf('(') + 1,
												child.lastIndexOf(')'));
								toast = "Connecting device..";
							} else if (item.getTitle().equals("Stop Using")) {
								ipc = "STOP USING,"
										+ child.substring(
												child.indexOf('(') + 1,
												child.indexOf(')'));
								toast = "Disconnecting device..";
							}
							// A title matching neither case leaves ipc empty, so nothing is sent
							// or shown.
							if (ipc.length() > 0) {
								Toast.makeText(getApplicationContext(), toast,
										Toast.LENGTH_SHORT).show();
								ipcProcessor.postIPC(Message.obtain(null,
										DaemonService.MSG_IPC, ipc));
							}
							return true;
						}
					});
					popup.show();
				}
			});
			return vi;
		}

		public int getChildrenCount(int groupPosition) {
			return ((ArrayList<?>) model.values().toArray()[groupPosition])
					.size();
		}

		public Object getGroup(int groupPosition) {
			return model.values().toArray()[groupPosition];
		}

		public int getGroupCount() {
			return model.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// The group row layout is a CheckedTextView, whose check mark follows the expanded
			// state.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.listrow_group, parent,
						false);
			((CheckedTextView) convertView).setText(model.keySet()
					.toArray(new String[0])[groupPosition]);
			((CheckedTextView) convertView).setChecked(isExpanded);
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters and unbinds so the daemon stops sending to this activity's messenger.
		doUnbindService();
	}

	/**
	 * Puts IPC messages in a queue and sends them to the daemon one at a time, waiting for each reply
	 */
	private class IPCProcessor implements Runnable {
		/**
		 * Any thread may post; only the processor thread takes, so requests go out one at a time.
		 */
		private LinkedBlockingQueue<Message> ipcQueue = new LinkedBlockingQueue<Message>();

		void postIPC(Message msg) {
			ipcQueue.add(msg);
		}

		public void run() {
			try {
				while (true) {
					// Blocks until a request is posted; an interrupt while waiting here ends the
					// loop through the outer catch.
					Message msg = ipcQueue.take();
					// purposeful empty message to shutdown
					if (daemonMessenger == null || msg.obj == null)
						break;
					try {
						// Reset before sending, so only the reply to this request releases the
						// wait below.
						ipcReceived = false;
						// have the daemon notify us on complete
						msg.replyTo = clientMessenger;
						daemonMessenger.send(msg);
						// wait for reply to do next
						try {
							// The handler notifies on its current ipcProcessor field, which is
							// this object only while this processor is the current one.
							synchronized (this) {
								while (!ipcReceived) {
									wait();
								}
							}
						} catch (InterruptedException e) {
							// Catching the interrupt clears it, so the loop goes back to take(),
							// where the shutdown message queued earlier by stopIPCProcessor ends
							// it.
							e.printStackTrace();
						}
						ipcReceived = true;
					} catch (RemoteException e) {
						e.printStackTrace();
						// Toasts must be shown on the UI thread; the break ends this processor
						// after the first failed send.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),
										"IPC error, check log for details",
										Toast.LENGTH_LONG).show();
							}
						});
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Requests queued after shutdown are discarded rather than sent.
			ipcQueue.clear();
		}
	}

	/**
	 * Helper runnable to ask for the list regularly
	 */
	private class RequestListRunnable implements Runnable {
		/**
		 * Checked once per loop; the interrupt from stopRequestListThread also ends a sleep in
		 * progress.
		 */
		private boolean shutdown = false;

		RequestListRunnable() {
		}

		void shutdown() {
			shutdown = true;
		}

		public void run() {
			while (!shutdown) {
				requestList();
				try {
					// Posting does not wait for the reply, so a LIST request is queued about once
					// a second and the processor sends each in turn.
					Thread.sleep(1000);// 1 sec sleep
				} catch (InterruptedException e) {
					// An interrupt ends the thread at once, without waiting for the flag check.
					break;
				}
			}
		}
	}
}
