/*
 * Timer task that, when it fires, marks the settings for its key as hidden in PenduleWidget's
 * shared settingsVisible map.
 */
package fr.quavinia.android.pendulesncf;

import java.util.TimerTask;

class WidgetFlagResetTask extends TimerTask {
    private final PenduleWidget widget;
    private final Integer key;
    
    WidgetFlagResetTask(PenduleWidget w, Integer k) {
        widget = w;
        key = k;
    }
    
    @Override
    public void run() {
        PenduleWidget.settingsVisible.put(key, false);
    }
}
