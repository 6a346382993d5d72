/*
 * Switches the activity's energy-saving mode from a checkbox and sets the refresh frequency to
 * match.
 */
package fr.quavinia.android.pendulesncf;

import android.widget.CompoundButton;

class EnergySaveCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final PenduleSNCF activity;
    
    EnergySaveCheckedListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.energySaving = isChecked;
        // Energy saving forces 30; otherwise the saved "freq" preference applies, and 60 is used
        // when it is unset.
        activity.frequency = activity.energySaving ? 30 : PenduleSNCF.preferences.getInt("freq", 60);
    }
}
