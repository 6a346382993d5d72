package fr.quavinia.android.pendulesncf;

import android.view.View;

/**
 * Passes a click straight to the activity's setAsWallpaper; holds no state.
 */
class SetAsWallpaperClickListener implements View.OnClickListener {
    private final PenduleSNCF activity;
    
    SetAsWallpaperClickListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onClick(View v) {
        activity.setAsWallpaper();
    }
}
