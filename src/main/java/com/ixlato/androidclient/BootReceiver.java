/*
 * Listens for the boot-completed broadcast and, if the stored "autoStart" preference is set,
 * starts DaemonService so the client launches without the user opening the app.
 */
package com.ixlato.androidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	@Override
	// Start the service on boot only when the user has enabled auto-start.
	public void onReceive(Context context, Intent intent) {
		  if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				SharedPreferences settings = context.getSharedPreferences("IxlaToClient", Context.MODE_PRIVATE);
				// A missing key reads as false, so the service starts only after the preference
				// has been saved as true.
				if (settings.getBoolean("autoStart", false)) {
					Log.i("vhclient", "USB Client auto-started on boot");
			        Intent serviceStarter = new Intent(context, DaemonService.class);
			        // DaemonService checks only that this extra is non-null before starting the
			        // daemon.
			        serviceStarter.putExtra("start", "true");
			        context.startService(serviceStarter);
				}
		  }
	}
}
