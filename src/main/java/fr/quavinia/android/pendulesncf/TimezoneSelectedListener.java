/*
 * Stores the selected spinner item as the activity's timezone id. The cast requires the adapter's
 * items to be Strings and throws ClassCastException otherwise.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;
import android.widget.AdapterView;

class TimezoneSelectedListener implements AdapterView.OnItemSelectedListener {
    private final PenduleSNCF activity;
    
    TimezoneSelectedListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        activity.timezoneId = (String) parent.getItemAtPosition(pos);
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
