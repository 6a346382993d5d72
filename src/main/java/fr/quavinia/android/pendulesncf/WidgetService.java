/*
 * JobIntentService that keeps widget redraws going as a foreground service. onHandleWork schedules
 * WidgetUpdateTask on a Timer at refreshFrequency runs a second. Static flags coordinate it with
 * other classes: starting blocks further enqueues until onDestroy clears it, and running marks a
 * live instance. The receiver registered in onCreate handles screen and time broadcasts and
 * "ManualStarter", which onCreate sends once registered.
 */
package fr.quavinia.android.pendulesncf;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import java.util.Timer;

public class WidgetService extends JobIntentService {

	/**
	 * serviceOn is set while the configuration preview is active, and economyMode is read from the
	 * "economie_fond" preference.
	 */
	public static boolean serviceOn, economyMode, running;
	static boolean starting; 
	private final Handler handler = new Handler();
	private SharedPreferences prefs;
	/**
	 * Runs a second; the period is 1000/refreshFrequency ms with integer division, so 60 gives 16
	 * ms and 30 gives 33 ms.
	 */
	private int refreshFrequency = 60;
	Timer scheduler;
	/**
	 * onHandleWork reschedules only while this is false.
	 */
	boolean scheduling = false;
	boolean isLocked;
	
	private final BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);

	/**
	 * Job id 1. While starting is true, further calls do nothing.
	 */
	static void enqueueWork(Context context, Intent intent) {
		if (!starting) {
		    starting = true;
			JobIntentService.enqueueWork(context, WidgetService.class, 1, intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			showForegroundNotice();
		} else {
			startForeground(1, new Notification());
		}
		if (!PenduleWidget.hasActiveWidgets && !serviceOn) {
			stopSelf();
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			refreshFrequency = 30;
		}
		if (running) {
			stopSelf();
		}
		running = true;	
		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		theFilter.addAction(Intent.ACTION_TIME_TICK);
		theFilter.addAction(Intent.ACTION_TIME_CHANGED);
		theFilter.addAction(Intent.ACTION_MAIN);
		theFilter.addAction("ManualStarter");
		// The Handler is made on the thread that creates the service, so onReceive runs on that
		// thread.
		getBaseContext().registerReceiver(screenReceiver, theFilter, null, handler);
		PenduleWidget.sendManualStarter(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		getBaseContext().unregisterReceiver(screenReceiver);
		// This instance's updates end with it; starting is cleared so the next instance enqueues its own.
		if (scheduler != null) {
			scheduler.cancel();
			starting = false;
		}
		// Starts again while widgets remain, so updates carry on after this instance ends.
		if (PenduleWidget.hasActiveWidgets) {
			PenduleWidget.startBackgroundService(getApplicationContext());
		}
	}

	@TargetApi(26)
	private void showForegroundNotice() {
		String channelId = "fr.quavinia.android.pendulesncf";
		String channelName = this.getString(R.string.app_name);
		NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,NotificationManager.IMPORTANCE_NONE);
		notificationChannel.setLightColor(Color.BLUE);
	    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentText("Obligation Android: Cette notification restera affich\u00e9e tant qu'un widget Pendule SNCF sera utilis\u00e9.");
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        startForeground(1, notificationBuilder.build());
	}
	
	@Override
	protected void onHandleWork(Intent intent) {
		if (!scheduling) {
			// Cancels and purges the old Timer so only one update task runs at a time.
			if (scheduler  != null) {
				scheduler.cancel();
				scheduler.purge();
			}
			long time = System.currentTimeMillis();
			scheduler  = new Timer();
		    economyMode = prefs.getBoolean("economie_fond",false);
		    if (!economyMode) {
			    refreshFrequency = prefs.getInt("freq",60);
				// "freq" follows the engine state. A stored 60 with the engine running drops to 30
				// and is saved; a stored 30 with it stopped goes back to 60. For example, 60 with
				// the engine running gives a 33 ms period. Economy mode always uses 30.
				if (((refreshFrequency == 60) & PenduleSncfService.engineRunning)) {
					SharedPreferences.Editor editor =  PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putInt("freq", 30);	
					editor.apply();
					refreshFrequency = 30;
				} else if (((refreshFrequency == 30) & !PenduleSncfService.engineRunning)) {
					SharedPreferences.Editor editor =  PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putInt("freq", 60);	
					editor.apply();
					refreshFrequency = 60;
				}
		    } else {
		    	refreshFrequency = 30;
		    }
			scheduler.schedule(new WidgetUpdateTask(this), 0, 1000 / refreshFrequency);
		}
	}
	
}
