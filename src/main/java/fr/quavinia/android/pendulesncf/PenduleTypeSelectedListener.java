/*
 * Stores the selected spinner row's id, narrowed to int, as the activity's pendule type; clearing
 * the selection keeps the previous type.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;
import android.widget.AdapterView;

class PenduleTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    private final PenduleSNCF activity;
    
    PenduleTypeSelectedListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        activity.penduleType = (int) id;
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
