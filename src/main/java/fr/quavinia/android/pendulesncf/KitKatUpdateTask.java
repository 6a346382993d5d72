/*
 * Timer task that redraws every placed PenduleWidget through PenduleWidget.updateWidget, reaching
 * the service through the receiver that scheduled it. Each run is skipped while
 * PenduleWidget.isDrawing or WidgetServiceKitKat.foregroundActive is true.
 */
package fr.quavinia.android.pendulesncf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import java.util.TimerTask;

class KitKatUpdateTask extends TimerTask {

    final KitKatScreenReceiver owner;

    KitKatUpdateTask(KitKatScreenReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!PenduleWidget.isDrawing && WidgetServiceKitKat.foregroundActive == false) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(owner.service.getBaseContext());
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(owner.service.getApplication());
            ComponentName widgetComponent = new ComponentName(owner.service.getApplication(), PenduleWidget.class);
            // Ids are listed through the application-context manager, while drawing uses the
            // manager taken from the base context.
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

            for (int widgetId : widgetIds) {
                PenduleWidget.updateWidget(owner.service.getBaseContext(), appWidgetManager, widgetId);
            }
        }
    }

}
