/*
 * Wraps a redraw() call on the owning task's activity so it can be posted as a Runnable.
 */
package fr.quavinia.android.pendulesncf;

class RefreshRunnable implements Runnable {
	final ClockTimerTask host;
	
	RefreshRunnable(ClockTimerTask owner) {
	  host = owner;
	}

	@Override
	public void run() {
		host.activity.redraw();
	}
}
