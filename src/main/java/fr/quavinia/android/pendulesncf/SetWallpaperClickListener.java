/*
 * Click handler that passes the click on to the activity's setAsWallpaper; its only state is the
 * owning activity.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;

class SetWallpaperClickListener implements View.OnClickListener {
    private final PenduleSNCF activity;
    
    SetWallpaperClickListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onClick(View v) {
        activity.setAsWallpaper();
    }
}
