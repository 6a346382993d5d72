/*
 * Turns the transparency slider into alpha values for the dial and the three hands. The slider is
 * inverted, so progress 0 means fully opaque. The hands stay more opaque than the dial by fixed
 * offsets.
 */
package fr.quavinia.android.pendulesncf;

import android.widget.SeekBar;

class TransparenceSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final PenduleSNCF activity;
    
    TransparenceSeekBarListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Guard against re-entrant updates while alpha values are being applied
        if (!PenduleSNCF.applyingAlpha) {
            PenduleSNCF.applyingAlpha = true;

            // Progress 100 gives 155, so the dial is 155, the hour hand 195, the minute hand 205
            // and the second hand 215.
            activity.transparence = 255 - progress;
            if (activity.transparence < 255) {
                activity.dial.setAlpha(activity.transparence);
                // The largest offset, +60, decides the case: at 200 it would give 260, so all
                // hands go to 255, even though the hour hand alone would fit at 240.
                if (activity.transparence + 60 <= 255) {
                    activity.hourHand.setAlpha(activity.transparence + 40);
                    activity.minuteHand.setAlpha(activity.transparence + 50);
                    activity.secondHand.setAlpha(activity.transparence + 60);
                } else {
                    activity.hourHand.setAlpha(255);
                    activity.minuteHand.setAlpha(255);
                    activity.secondHand.setAlpha(255);
                }
            } else {
                // Reached only at progress 0, which restores full opacity on all four images.
                activity.dial.setAlpha(255);
                activity.hourHand.setAlpha(255);
                activity.minuteHand.setAlpha(255);
                activity.secondHand.setAlpha(255);
            }
            PenduleSNCF.applyingAlpha = false;
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
