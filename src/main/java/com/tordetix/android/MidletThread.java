package com.tordetix.android;

import javax.a.host.a;

/**
 * Creates and starts the MIDlet off the UI thread.
 */
class MidletThread extends Thread {
	final GameActivity activity;

	MidletThread(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		a midlet = activity.createMidlet();
		// Stored before p() so onPause and onStop can reach it.
		activity.midlet = midlet;
		if (midlet != null) {
			try {
				midlet.p();
			} catch (Exception e) {
				// Start failures are only printed. Failures in createMidlet end this thread.
				e.printStackTrace();
			}
		}
	}
}
