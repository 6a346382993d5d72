/*
 * Copies the size slider's position into the activity's size field on every change, whether from
 * the user or from code; unlike the position sliders, it does not flag a redraw.
 */
package fr.quavinia.android.pendulesncf;

import android.widget.SeekBar;

class SizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final PenduleSNCF activity;
    
    SizeSeekBarListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.size = progress;
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
