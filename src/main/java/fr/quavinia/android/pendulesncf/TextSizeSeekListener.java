/*
 * Maps the title size slider onto WidgetConfig's static title size, stored in thousandths of an
 * sp, and applies it to the title preview.
 */
package fr.quavinia.android.pendulesncf;

import android.util.TypedValue;
import android.widget.SeekBar;

class TextSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final WidgetConfig config;

    TextSizeSeekListener(WidgetConfig c) {
        config = c;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The slider is offset by 10000, so progress 22000 means 12000, which is 12 sp; the view
        // is left alone when the value already matches.
        if (progress - 10000 != WidgetConfig.titleSize) {
            // Sizes are stored in thousandths of sp; low slider values clamp to the minimum
            if (progress < 15000) {
                WidgetConfig.titleSize = 5000;
            } else {
                WidgetConfig.titleSize = progress - 10000;
            }
            // Float division keeps fractional sizes: 12500 becomes 12.5 sp.
            WidgetConfig.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) WidgetConfig.titleSize / 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
