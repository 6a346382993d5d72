/*
 * Timer task that redraws every placed PenduleWidget through PenduleWidget.updateWidget. It runs
 * only while drawing is idle, service.isLocked is false, WidgetService.running is true and
 * serviceOn is false.
 */
package fr.quavinia.android.pendulesncf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import java.util.TimerTask;

class WidgetUpdateTask extends TimerTask {

    final WidgetService service;

    WidgetUpdateTask(WidgetService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!PenduleWidget.isDrawing && service.isLocked == false) {
            if (WidgetService.running && !WidgetService.serviceOn) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(service.getBaseContext());
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(service.getApplication());
                ComponentName widgetComponent = new ComponentName(service.getApplication(), PenduleWidget.class);
                int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

                for (int widgetId : widgetIds) {
                    PenduleWidget.updateWidget(service.getBaseContext(), appWidgetManager, widgetId);
                }
            }
        }

        // Slow down the task while the screen is off
        if (service.isLocked == true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
