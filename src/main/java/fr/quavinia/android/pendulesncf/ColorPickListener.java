/*
 * Receives the title colour picker's result: OK stores the colour in WidgetConfig's static state
 * and shows it on the swatch and title preview; both outcomes make the swatch clickable again.
 */
package fr.quavinia.android.pendulesncf;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    private final WidgetConfig config;

    ColorPickListener(WidgetConfig c) {
        config = c;
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
        WidgetConfig.titleColorView.setClickable(true);
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        WidgetConfig.titleColor = color;
        WidgetConfig.titleColorView.setBackgroundColor(WidgetConfig.titleColor);
        WidgetConfig.titleView.setTextColor(WidgetConfig.titleColor);
        WidgetConfig.titleColorView.setClickable(true);
    }
}
