/*
 * Wraps ClockEngine.drawFrame in a Runnable, so a frame draw can be passed wherever a Runnable is
 * expected.
 */
package fr.quavinia.android.pendulesncf;

class DrawFrameRunnable implements Runnable {
    private final PenduleSncfService.ClockEngine worker;
    
    DrawFrameRunnable(PenduleSncfService.ClockEngine w) {
        worker = w;
    }
    
    @Override
    public void run() {
        worker.drawFrame();
    }
}
