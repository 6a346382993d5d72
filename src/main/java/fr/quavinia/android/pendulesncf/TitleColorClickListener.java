/*
 * Opens the shared colour picker and makes the swatch unclickable while the dialog is up;
 * ColorPickListener makes it clickable again.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;

class TitleColorClickListener implements View.OnClickListener {
    private final WidgetConfig config;

    TitleColorClickListener(WidgetConfig c) {
        config = c;
    }

    @Override
    public void onClick(View v) {
        WidgetConfig.titleColorView.setClickable(false);
        WidgetConfig.colorPicker.show();
    }
}
