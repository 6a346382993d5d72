/*
 * Runs WidgetConfig's static refresh; ConfigPollTask posts it to the UI thread on each tick.
 */
package fr.quavinia.android.pendulesncf;

class ConfigPollRunnable implements Runnable {
    private final ConfigPollTask task;
    
    ConfigPollRunnable(ConfigPollTask t) {
        task = t;
    }
    
    @Override
    public void run() {
        WidgetConfig.refresh();
    }
}
