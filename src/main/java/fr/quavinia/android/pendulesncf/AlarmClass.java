/*
 * Broadcast receiver that starts WidgetService, but only when the static flag
 * PenduleWidget.hasActiveWidgets is true and WidgetService.running is false; otherwise it does
 * nothing.
 */
package fr.quavinia.android.pendulesncf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class AlarmClass extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

            if (PenduleWidget.hasActiveWidgets && !WidgetService.running) {

                Intent i = new Intent(context, WidgetService.class);

                // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with request code 0 and a
                // matching intent before creating this one; below O the result only gates the
                // start further down.
                PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    PendingIntent.getForegroundService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT) :
                    PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i);
                }
                else if (pendingIntent != null) {
                    // ContextCompat calls startService below O, which is the only case that
                    // reaches this branch.
                    ContextCompat.startForegroundService(context, i);
                }
            }

    }
}
