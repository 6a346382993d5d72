/*
 * Keeps asking for the widget background service to start until both its running flag and the
 * active-widget flag are set, then cancels itself. Oreo and later read WidgetService.running;
 * older releases read WidgetServiceKitKat.serviceRunning.
 */
package fr.quavinia.android.pendulesncf;

import android.content.Context;
import android.os.Build;

import java.util.TimerTask;

class BootCheckTask extends TimerTask {
	final BootCompleteReceiver receiver;
	final Context context;

	BootCheckTask(BootCompleteReceiver receiver, Context context) {
		this.receiver = receiver;
		this.context = context;
	}

	@Override
	public void run() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!WidgetService.running || !PenduleWidget.hasActiveWidgets) {
				PenduleWidget.startBackgroundService(context);
			}
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (!WidgetServiceKitKat.serviceRunning || !PenduleWidget.hasActiveWidgets) {
				PenduleWidget.startBackgroundService(context);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (WidgetService.running && PenduleWidget.hasActiveWidgets) {
				cancel();
			}
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (WidgetServiceKitKat.serviceRunning && PenduleWidget.hasActiveWidgets) {
				cancel();
			}
		}	BootCompleteReceiver.bootCount++;
		// bootCount is a static on the receiver, so it counts runs across every task built on it.
		// At 100 the task cancels even if the service never reports running.
		if (BootCompleteReceiver.bootCount >= 100) {
			cancel();
		}
	}
}
