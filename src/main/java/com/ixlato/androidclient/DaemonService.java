package com.ixlato.androidclient;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import eu.chainfire.libsuperuser.Shell;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DaemonService extends Service {
	public enum STATE {UNKNOWN, STOPPED, STARTED, ERROR}
	private volatile STATE state;
	public static final int ERROR_PID = -1, NO_PID = -2;
	// separates the IPC verb from its response text
	static final char SPLIT_TOKEN = '\u0001';
	private String message;
	ArrayList<Messenger> serviceClients;
	public static final int MSG_REGISTER_CLIENT = 1, MSG_REGISTER_CLIENT_OK = 2,
			MSG_UNREGISTER_CLIENT = 3, MSG_GET_CURRENT_STATE = 4, MSG_CURRENT_STATE = 5,
			MSG_START = 6, MSG_STOP = 7, MSG_IPC = 8, MSG_IPC_RESPONSE = 9, MSG_IPC_RESPONSE_ERROR = 10;
	
	private final Messenger serviceMessenger = new Messenger(new MessageHandler(this));
	
	public DaemonService() {
		serviceClients = new ArrayList<Messenger>();
	}
	
	static class MessageHandler extends Handler {
		private final WeakReference<DaemonService> svc;
		
		public MessageHandler(DaemonService svc) {
			this.svc = new WeakReference<DaemonService>(svc);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DaemonService service = svc.get();

			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					synchronized (service) {
						service.serviceClients.add(msg.replyTo);
					}
					try {
						msg.replyTo.send(Message.obtain(null, MSG_REGISTER_CLIENT_OK));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case MSG_UNREGISTER_CLIENT:
					synchronized (service) {
						service.serviceClients.remove(msg.replyTo);
					}
					break;
				case MSG_GET_CURRENT_STATE:
					//reply to client the current state of the daemon
					service.broadcastState();
					break;
				case MSG_START:
					service.new Starter().execute();
					break;
				case MSG_STOP:
					service.new Stopper().execute();
					break;
				case MSG_IPC:
					if (service == null) {
						try {
							msg.replyTo.send(Message.obtain(null, MSG_IPC_RESPONSE_ERROR,
									(String) msg.obj + SPLIT_TOKEN + "Daemon disconnected"));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						service.new IPC((String) msg.obj, msg.replyTo).execute();
					}
					super.handleMessage(msg);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		state = STATE.UNKNOWN;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//start the daemon when the intent asks for it
		if (intent != null && intent.getStringExtra("start") != null)
			new Starter().execute();
		return START_STICKY;
	}
	
	void determineInitialState() {
		int pid = getPid();
		
		if (pid == NO_PID)
			state = STATE.STOPPED;
		else if (pid == ERROR_PID)
			state = STATE.ERROR;
		else
			state = STATE.STARTED;
	}
	
	private void broadcastState() {
		new StateFinder().execute();
	}
	
	private class StateFinder extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			if (state == STATE.UNKNOWN)
				determineInitialState();
			
			sendStateToClients();
			
			return null;
		}
	}
	
	private synchronized void sendStateToClients() {
		for (int i = serviceClients.size() - 1; i >= 0; i--) {
			try {
				Message msg = Message.obtain(null, MSG_CURRENT_STATE, state.ordinal(), 0);
				if (message != null) {
					Bundle bundle = new Bundle();
					bundle.putString("message", message);
					msg.setData(bundle);
				}
				serviceClients.get(i).send(msg);
			} catch (RemoteException e) {
				serviceClients.remove(i);
			}
		}
		message = null;
	}
	
	//FIXME cache the result
	int getPid() {
		List<String> response = Shell.SH.run("ps | grep vhclient | grep -v grep");
		int result;
		
		if (response == null) {
			message = "getPid sh null";
			result = ERROR_PID;
		} else if (response.size() == 0)
			result = NO_PID;
		else {
			String[] split = response.get(0).split("\\s+");
			if (split.length > 1)
				result = Integer.parseInt(split[1]);
			else {
				message = "getPid parse error";
				result = ERROR_PID;
			}
		}
		return result;
	}
	
	boolean setProcessExecutable() {
		boolean result;
		List<String> response = Shell.SU.run("chmod 751 "
				+ IxlaToClientApplication.getAppContext().getFilesDir().getParentFile().getPath() + "/vhclient");
		
		if (response == null) {
			message = "setProcessExecutable su = null";
			result = false;
		} else {
			if (response.size() == 0)
				result = true;
			else {
				message = "setProcessExecutable error su = " + response.get(0) ;
				result = false;
			}
		}
		
		return result;
	}
	
	boolean startProcess() {
		boolean result;
		List<String> response = Shell.SU.run(IxlaToClientApplication.getAppContext().getFilesDir().getParentFile().getPath()
				+ "/vhclient -n -l /data/data/vhclient.log -c /data/data/vhclient.ini");
		
		if (response == null) {
			message = "startProcess su = null";
			result = false;
		} else {
			if (response.size() == 0)
				result = true;
			else {
				message = "startProcess error su = " + response.get(0) ;
				result = false;
			}
		}
		
		return result;
	}

	boolean stopProcess() {
		new IPC("EXIT", null).execute();
		return true;
	}
	
	/*
	 *  This class tries to start the process as superuser.
	 */
	class Starter extends AsyncTask<Void, Void, Void> {
		
		private boolean copyFile(String filename, String savePath, Context context) {
			InputStream in = null;
			OutputStream out = null;
			boolean result;
			int read;
			
			result = true;
			try {
				in = context.getAssets().open(filename);
				out = new FileOutputStream(savePath);
				byte[] writeBuffer = new byte[165535];
				
				while ((read = in.read(writeBuffer)) > 0)
					out.write(writeBuffer, 0, read);
				
				out.close();
				in.close();
			} catch (IOException e) {
				message = "Copy error, " + e.getMessage();
				result = false;
				try {
					if (out != null) out.close();
					if (in != null) in.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
			}
			
			return result;
		}
		
		private boolean copyProcessFile() {
			String arch = System.getProperty("os.arch");
			String archFolder;
			
			if (arch.contains("arm")) archFolder = "arm";
			else if (arch.contains("mips")) archFolder = "mips";
			else archFolder = "x86";
			
			return copyFile(archFolder + "/vhclient",
					IxlaToClientApplication.getAppContext().getFilesDir().getParentFile().getPath() + "/vhclient",
					getApplicationContext());
		}
		
		@Override
		protected Void doInBackground(Void... startArgs) {
			boolean sendUpdate = true;
			boolean isSu;
			
			if (state == STATE.UNKNOWN || state == STATE.ERROR)
				determineInitialState();
			
			if (state == STATE.STOPPED) {
				isSu = Shell.SU.available();
				if (copyProcessFile()) {
					//check if the superuser is available
					if (isSu) {
						if (setProcessExecutable()) {
							if (startProcess()) {
								sendUpdate = false;
								// start process takes time on errors, so sleep for a while then update the state and send.
								final Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										int pid = getPid();
										if (pid == ERROR_PID) state = STATE.ERROR;
										else if (pid == NO_PID) state = STATE.ERROR; //FIXME see if the user has log issues and then change the state to stopped
										else state = STATE.STARTED;
										
										sendStateToClients();
										timer.cancel();
									}
								}, 500);
							} else {
								//error running process as su
								state = STATE.ERROR;
							}
						} else {
							//error setting permission
							state = STATE.ERROR;
						}
					} else
						message = "superuser permissions unavailable";
				} else {
					//copy error
					state = STATE.ERROR;
				}
				if (sendUpdate)
					sendStateToClients();
			}
			
			return null;
		}
	}
	
	/*
	 *  This class tries to stop the process by sending it an EXIT command; superuser access is required.
	 */
	private class Stopper extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... stopArgs) {
			boolean sendUpdate = true;
			
			if (state == STATE.UNKNOWN)
				determineInitialState();
			
			if (state == STATE.STARTED) {
				int pid = getPid();
				
				if (pid == NO_PID)
					state = STATE.STOPPED;
				else if (pid == ERROR_PID)
					state = STATE.ERROR;
				else {
					//check if the superuser is available
					if (Shell.SU.available()) {
						if (stopProcess()) {
							sendUpdate = false;
							//kill process takes time on errors and success so sleep for a while then update the state and send.
							final Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									int pid = getPid();
									
									if (pid == NO_PID)
										state = STATE.STOPPED;
									else if (pid == ERROR_PID)
										state = STATE.ERROR;
									else
										message = "Could not stop USB Client. Try again later";
									
									sendStateToClients();
									timer.cancel();
								}
							}, 3000);
						} else {
							//kill error
							state = STATE.ERROR;
						}
					} else
						message = "superuser permissions unavailable";
				}
				if (sendUpdate)
					sendStateToClients();
			}
			
			return null;
		}
	}
	
	private class IPC extends AsyncTask<Void, Void, Void> {
		String verbArg;
		Messenger replyTo;
		
		IPC(String verbArg, Messenger replyTo) {
			this.verbArg = verbArg;
			this.replyTo = replyTo;
		}
		
		@SuppressLint("SdCardPath")
		@Override
		protected Void doInBackground(Void... ipcArgs) {
			if (state == STATE.STARTED) {
				FileOutputStream out = null;
				FileInputStream in;
				
				try {
					out = new FileOutputStream("/data/data/ipc");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					try {
						if (replyTo != null)
							replyTo.send(Message.obtain(null, MSG_IPC_RESPONSE_ERROR, verbArg + SPLIT_TOKEN + e.getMessage()));
					} catch (RemoteException re) {
						re.printStackTrace();
					}
				}
				
				if (out != null) {
					boolean writeOK = false;
					try {
						out.write(verbArg.getBytes());
						writeOK = true;
					} catch (IOException e) {
						e.printStackTrace();
						try {
							if (replyTo != null)
								replyTo.send(Message.obtain(null, MSG_IPC_RESPONSE_ERROR, verbArg + SPLIT_TOKEN + e.getMessage()));
						} catch (RemoteException re) {
							re.printStackTrace();
						}
					}
					
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if (writeOK) {
						//we assume we had enough access to write
						//TODO lets see if there is a IPC timeout if needed
						try {
							in = new FileInputStream("/data/data/ipc_response");
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							in = null;
							try {
								if (replyTo != null)
									replyTo.send(Message.obtain(null, MSG_IPC_RESPONSE_ERROR, verbArg + SPLIT_TOKEN + e.getMessage()));
							} catch (RemoteException re) {
								re.printStackTrace();
							}
						}
						
						if (in != null) {
							byte[] readIO = new byte[16184];
							try {
								int read = in.read(readIO);
								try {
									if (replyTo != null)
										replyTo.send(Message.obtain(null, MSG_IPC_RESPONSE, verbArg + SPLIT_TOKEN + new String(readIO, 0, Math.max(read, 0))));
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							} catch (IOException e) {
								e.printStackTrace();
								try {
									if (replyTo != null)
										replyTo.send(Message.obtain(null, MSG_IPC_RESPONSE_ERROR, verbArg + SPLIT_TOKEN + e.getMessage()));
								} catch (RemoteException re) {
									re.printStackTrace();
								}
									
							}
							
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			return null;
		}
	}
}
