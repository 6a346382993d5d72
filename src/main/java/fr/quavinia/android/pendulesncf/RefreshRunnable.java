package fr.quavinia.android.pendulesncf;

class RefreshRunnable implements Runnable {
	final ScreenSizeCheckTask host;
	
	RefreshRunnable(ScreenSizeCheckTask arg) {
	  host = arg;
	}

	@Override
	public void run() {
		// Calls the screen's redraw from the thread this runnable is posted on.
		host.activity.redraw();
	}
}
