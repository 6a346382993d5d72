package fr.quavinia.android.pendulesncf;

/**
 * Wraps one drawFrame call so a frame can be scheduled as a Runnable.
 */
class ServiceRunnable implements Runnable {
    private final PenduleSncfService.ClockEngine worker;
    
    ServiceRunnable(PenduleSncfService.ClockEngine w) {
        worker = w;
    }
    
    @Override
    public void run() {
        worker.drawFrame();
    }
}
