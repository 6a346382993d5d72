package fr.quavinia.android.pendulesncf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;

class KitKatScreenReceiver extends BroadcastReceiver {

    final WidgetServiceKitKat service;

    KitKatScreenReceiver(WidgetServiceKitKat service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        final String action = intent.getAction();

        // SCREEN_ON clears screenOff so the next broadcasts reach the scheduling code below.
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            WidgetServiceKitKat.screenOff = false;
        }
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            WidgetServiceKitKat.screenOff = true;
            if (service.timer != null) {
                service.timer.cancel();
                // A cancelled Timer throws IllegalStateException on schedule, so it is dropped
                // here and the check below builds a new one.
                service.timer = null;
            }
            return;
        }

        // While the screen is off, clearing scheduled makes the first broadcast after SCREEN_ON
        // reschedule.
        if (WidgetServiceKitKat.screenOff) {
            WidgetServiceKitKat.scheduled = false;
            return;
        }

        if (!PenduleWidget.hasActiveWidgets) {

            if (service.timer != null) {
                service.timer.cancel();
                WidgetServiceKitKat.scheduled = false;
            }

            service.stopSelf();

        }

        // scheduled set to true blocks later broadcasts from stacking a second timer.
        if (!WidgetServiceKitKat.scheduled || service.timer == null) {

            service.timer = new Timer();

            WidgetServiceKitKat.scheduled = true;

            // Foreground mode forces a 100 ms period. The period must be positive or schedule
            // throws IllegalArgumentException.
            if (WidgetServiceKitKat.foregroundActive)
                WidgetServiceKitKat.frequency = 100;

            service.timer.schedule(new KitKatUpdateTask(this), 0, WidgetServiceKitKat.frequency);

        }

    }

}
