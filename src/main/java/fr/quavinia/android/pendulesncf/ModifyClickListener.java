/*
 * Click handler that raises the shared taskRunning flag and then asks the activity to open its
 * background image picker.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;

class ModifyClickListener implements View.OnClickListener {
    private final PenduleSNCF activity;
    
    ModifyClickListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onClick(View v) {
        PenduleSNCF.taskRunning = true;

        activity.pickBackgroundImage();
    }
}
