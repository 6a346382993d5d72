/*
 * Timer task that moves each tick from the Timer thread onto WidgetConfig's UI thread, where
 * ConfigPollRunnable does the refresh.
 */
package fr.quavinia.android.pendulesncf;

import java.util.TimerTask;

class ConfigPollTask extends TimerTask {
    private final WidgetConfig config;

    ConfigPollTask(WidgetConfig c) {
        config = c;
    }

    @Override
    public void run() {
        config.runOnUiThread(new ConfigPollRunnable(this));
    }
}
