/*
 * Save-button click handler for WidgetConfig: it persists the settings, adjusts version-specific
 * service flags, then returns RESULT_OK with the widget id and closes the screen.
 */
package fr.quavinia.android.pendulesncf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;

class SaveClickListener implements View.OnClickListener {

    final WidgetConfig config;

    SaveClickListener(WidgetConfig config) {
        this.config = config;
    }

    @Override
    public void onClick(View v) {
        WidgetConfig.saveSettings(config);
        // Making sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetConfig.widgetId);

        // On O and later only WidgetService.serviceOn is cleared; below O foregroundActive is
        // cleared and the background service is started directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WidgetService.serviceOn = false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WidgetServiceKitKat.foregroundActive = false;
            PenduleWidget.startBackgroundService(config);
        }

        // Set the results and finish the activity
        config.setResult(Activity.RESULT_OK, resultValue);
        // setResult has to run before finish for the result to reach the caller.
        config.finish();

    }

}
