/*
 * Quit button handler that marks a finish as requested, then asks the activity to act on that flag
 * at once.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;

class QuitClickListener implements View.OnClickListener {
    private final PenduleSNCF activity;

    QuitClickListener(PenduleSNCF owner) {
        activity = owner;
    }

    @Override
    public void onClick(View v) {
        activity.finishRequested = true;
        activity.finishIfRequested();
    }
}
