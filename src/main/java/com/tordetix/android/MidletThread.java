package com.tordetix.android;

import javax.a.host.ActivityHost;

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
		ActivityHost midlet = activity.createMidlet();
		// Stored before resume() so onPause and onStop can reach it.
		activity.midlet = midlet;
		if (midlet != null) {
			try {
				midlet.resume();
			} catch (Exception e) {
				// Start failures are only printed. Failures in createMidlet end this thread.
				e.printStackTrace();
			}
		}
	}
}
