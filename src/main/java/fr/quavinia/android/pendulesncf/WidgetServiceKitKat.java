/*
 * Plain started Service used below Oreo. It does the same create-time checks, receiver
 * registration and "ManualStarter" broadcast as WidgetService, and cancels its timer when
 * destroyed. Static flags tell other classes whether it is running and whether the preview is
 * active.
 */
package fr.quavinia.android.pendulesncf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;

public class WidgetServiceKitKat  extends Service  {

	public static boolean serviceRunning, foregroundActive;
	static boolean screenOff,scheduled;
	Timer timer;
	static int frequency = 33;
	private final Handler handler = new Handler();

    private final BroadcastReceiver screenReceiver = new KitKatScreenReceiver(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		if (!PenduleWidget.hasActiveWidgets) {
			stopSelf();
		}
		if (serviceRunning) {
			stopSelf();
		}
		serviceRunning = true;
		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		theFilter.addAction(Intent.ACTION_TIME_TICK);
		theFilter.addAction(Intent.ACTION_TIME_CHANGED);
		theFilter.addAction(Intent.ACTION_MAIN);
		theFilter.addAction("ManualStarter");
		getBaseContext().registerReceiver(screenReceiver, theFilter, null, handler);
		PenduleWidget.sendManualStarter(this);
	}

	@Override
	public void onDestroy() {
		serviceRunning  = false;
		getBaseContext().unregisterReceiver(screenReceiver);
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On API 25 and lower it returns START_STICKY_COMPATIBILITY, so the system may recreate it
		// after a kill. Above that it returns START_NOT_STICKY.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ? START_STICKY_COMPATIBILITY : Service.START_NOT_STICKY;
	}
}
