/*
 * Click listener on the title field that syncs WidgetConfig.titleText from the field and shows it
 * in titleView.
 */
package fr.quavinia.android.pendulesncf;

import android.view.View;

class TitleEditClickListener implements View.OnClickListener {

    final WidgetConfig config;

    TitleEditClickListener(WidgetConfig config) {
        this.config = config;
    }

    @Override
    public void onClick(View v) {
        WidgetConfig.titleText = WidgetConfig.titleEdit.getText().toString();

        // Empty text is replaced by timeZoneId in both the preview and the field, though titleText
        // itself stays empty.
        if (WidgetConfig.titleText.equals("")) {
            WidgetConfig.titleView.setText(WidgetConfig.timeZoneId);
            WidgetConfig.titleEdit.setText(WidgetConfig.timeZoneId);
        } else
            WidgetConfig.titleView.setText(WidgetConfig.titleText);
    }

}
