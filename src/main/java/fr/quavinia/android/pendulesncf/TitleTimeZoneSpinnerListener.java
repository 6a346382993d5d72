/*
 * Spinner listener that stores the chosen zone in WidgetConfig.timeZoneId and lets the title
 * follow the zone only while the title is untouched.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;
import android.widget.AdapterView;

class TitleTimeZoneSpinnerListener implements AdapterView.OnItemSelectedListener {

    final WidgetConfig config;

    TitleTimeZoneSpinnerListener(WidgetConfig config) {
        this.config = config;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Computed before timeZoneId is overwritten: with title "Europe/Paris" and old zone
        // Europe/Paris, picking Asia/Tokyo sets title, preview and field to Asia/Tokyo, while a
        // custom title stays as it is.
        boolean update = WidgetConfig.titleText.equals(WidgetConfig.timeZoneId) || WidgetConfig.titleText.equals("");

        // The cast assumes the adapter holds Strings; any other item type throws
        // ClassCastException.
        WidgetConfig.timeZoneId = (String) parent.getItemAtPosition(position);

        if (update) {
            WidgetConfig.titleText = WidgetConfig.timeZoneId;
            WidgetConfig.titleView.setText(WidgetConfig.timeZoneId);
            WidgetConfig.titleEdit.setText(WidgetConfig.timeZoneId);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
