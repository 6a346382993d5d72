/*
 * Stores the selected spinner row's id as WidgetConfig's static clock type. The id is narrowed to
 * int, and clearing the selection leaves the previous type in place.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;
import android.widget.AdapterView;

class ModeSpinnerListener implements AdapterView.OnItemSelectedListener {
    private final WidgetConfig config;

    ModeSpinnerListener(WidgetConfig c) {
        config = c;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        WidgetConfig.clockType = (int) id;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
