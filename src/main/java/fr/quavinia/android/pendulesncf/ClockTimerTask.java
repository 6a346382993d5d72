/*
 * Timer task that, on each tick, stops the owning activity's timer once the activity is no longer
 * resumed. When no draw is in progress, it reallocates the shared canvas bitmap if the display
 * size changed, then posts a RefreshRunnable to the UI thread.
 */
package fr.quavinia.android.pendulesncf;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import java.util.TimerTask;

class ClockTimerTask extends TimerTask {
    final PenduleSNCF activity;
    
    ClockTimerTask(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void run() {
        // This check comes before the draw step on each tick, so a paused activity has its timer
        // stopped before any refresh is posted.
        if (!activity.resumed & activity.timerRunning) {
            activity.stopTimer();
            cancel();
        }

        if (!activity.drawing & activity.timerRunning) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Recreate the drawing buffer when the screen size changes
            if (activity.viewWidth != metrics.widthPixels || activity.viewHeight != metrics.heightPixels) {
                activity.viewWidth = metrics.widthPixels;
                activity.viewHeight = metrics.heightPixels;

                // ARGB_8888 takes 4 bytes per pixel, so 1080x1920 gives 8,294,400 bytes;
                // redrawPending makes the next refresh paint the fresh, empty buffer.
                PenduleSNCF.canvasBitmap = Bitmap.createBitmap(activity.viewWidth, activity.viewHeight, Bitmap.Config.ARGB_8888);
                activity.redrawPending = true;
            }
            // This task runs on the Timer thread, so the refresh is handed to the UI thread
            // through the ScrollView's message queue.
            activity.findViewById(R.id.ScrollView).post(new RefreshRunnable(this));
        }
    }
}
