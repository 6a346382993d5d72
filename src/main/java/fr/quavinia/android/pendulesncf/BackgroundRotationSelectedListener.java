/*
 * Turns the background rotation spinner's selected row into an angle in degrees and writes it into
 * the owning PenduleSNCF's rotation field.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;
import android.widget.AdapterView;

class BackgroundRotationSelectedListener implements AdapterView.OnItemSelectedListener {
    /**
     * Activity whose rotation field takes the chosen angle.
     */
    private final PenduleSNCF activity;
    
    BackgroundRotationSelectedListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Row id maps to degrees in 90-degree steps: 0, 1, 2, 3 give 0, 90, 180, 270. Any other id
        // leaves rotation unchanged.
        switch ((int) id) {
            case 0:
                activity.rotation = 0;
                break;
            case 1:
                activity.rotation = 90;
                break;
            case 2:
                activity.rotation = 180;
                break;
            case 3:
                activity.rotation = 270;
                break;
        }
    }
    
    /**
     * A cleared selection leaves the last rotation in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
