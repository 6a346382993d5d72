/*
 * Click handler that passes the click on to the activity's setAsLockScreen; its only state is the
 * owning activity.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;

class SetLockScreenClickListener implements View.OnClickListener {
    private final PenduleSNCF activity;
    
    SetLockScreenClickListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onClick(View v) {
        activity.setAsLockScreen();
    }
}
