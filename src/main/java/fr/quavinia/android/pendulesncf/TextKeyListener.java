/*
 * Key listener on the title field that copies its text into WidgetConfig.titleText and shows it in
 * titleView, falling back to timeZoneId when empty.
 */
package fr.quavinia.android.pendulesncf;

import android.view.KeyEvent;
import android.view.View;

class TextKeyListener implements View.OnKeyListener{

    final WidgetConfig config;

    TextKeyListener(WidgetConfig config) {
        this.config = config;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        WidgetConfig.titleText = WidgetConfig.titleEdit.getText().toString();

        if (WidgetConfig.titleText.equals(""))
            WidgetConfig.titleView.setText(WidgetConfig.timeZoneId);
        else
            WidgetConfig.titleView.setText(WidgetConfig.titleText);

        // Returning false leaves the key unconsumed, so the view still handles it.
        return false;
    }
}
