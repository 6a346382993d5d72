/*
 * Stores the horizontal position slider in the activity's xPos, keeps the "middle" checkbox in
 * step with the slider, and flags a redraw.
 */
package fr.quavinia.android.pendulesncf;

import android.widget.SeekBar;

class XPosSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final PenduleSNCF activity;
    
    XPosSeekBarListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.xPos = progress;
        // 50 counts as centred: the box is ticked and disabled there, so it cannot be unticked
        // while centred. Any other value enables it and unticks it.
        if (progress == 50) {
            if (!activity.xMiddleCheckBox.isChecked()) {
                activity.xMiddleCheckBox.setChecked(true);
            }
            if (activity.xMiddleCheckBox.isEnabled()) {
                activity.xMiddleCheckBox.setEnabled(false);
            }
        } else {
            if (!activity.xMiddleCheckBox.isEnabled()) {
                activity.xMiddleCheckBox.setEnabled(true);
            }
            if (activity.xMiddleCheckBox.isChecked()) {
                activity.xMiddleCheckBox.setChecked(false);
            }
        }
        // Set on every change, including changes made from code, so the next refresh repaints at
        // the new position.
        activity.redrawPending = true;
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
