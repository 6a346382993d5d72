/*
 * Tracks screen on and off in service.isLocked and, on other broadcasts, either stops
 * WidgetService or queues work to restart its updates. SCREEN_OFF returns at once, while SCREEN_ON
 * falls through to the stop and enqueue checks.
 */
package fr.quavinia.android.pendulesncf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenStateReceiver extends BroadcastReceiver {

    final WidgetService service;

    ScreenStateReceiver(WidgetService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        final String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            service.isLocked = false;
        }
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            service.isLocked = true;
            return;
        }

        // Don't restart the service while the screen is off
        if (service.isLocked) {
            return;
        }

        // Stopping needs both hasActiveWidgets and serviceOn false; the scheduler is cancelled
        // first when present, and starting is cleared so a later broadcast can enqueue again.
        if (!PenduleWidget.hasActiveWidgets && !WidgetService.serviceOn) {

            if (PenduleWidget.hasActiveWidgets == false && service.scheduler != null) {
                // Stop the scheduled updates
                service.scheduler.cancel();
                WidgetService.starting = false;
            }

            service.stopSelf();
            return;
        }

        // starting keeps repeat broadcasts from enqueueing twice, but a null scheduler forces a
        // new enqueue regardless.
        if (WidgetService.starting == false || service.scheduler == null) {
            WidgetService.enqueueWork(context, intent);
        }

    }

}
