package fr.quavinia.android.pendulesncf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;

public class BootCompleteReceiver extends BroadcastReceiver {

	// Runs of BootCheckTask so far; it gives up at 100.
	static int bootCount;

	@Override
	public void onReceive(Context context, Intent intent) {
		// At once, then every second until BootCheckTask cancels itself.
		new Timer().schedule(new BootCheckTask(this, context), 0, 1000);
	}
}
