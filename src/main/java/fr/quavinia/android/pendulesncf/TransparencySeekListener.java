/*
 * Seek-bar listener that turns the bar position into WidgetConfig.alpha; the touch callbacks do
 * nothing.
 */
package fr.quavinia.android.pendulesncf;

import android.widget.SeekBar;

class TransparencySeekListener implements SeekBar.OnSeekBarChangeListener {

    final WidgetConfig config;

    TransparencySeekListener(WidgetConfig config) {
        this.config = config;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
        // Inverts the bar: progress 0 gives alpha 255 and progress 55 gives 200, whether the
        // change came from the user or from code.
        WidgetConfig.alpha = 255 - val;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
