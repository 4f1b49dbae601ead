package com.tordetix.android;

class GameRunnable implements Runnable {
	final GameActivity activity;
	final Runnable runnable;

	GameRunnable(GameActivity activity, Runnable runnable) {
		this.activity = activity;
		this.runnable = runnable;
	}

	/**
	 * Runs under waitLock, then wakes the thread blocked in GameActivity.runAndWait.
	 */
	public void run() {
		synchronized (activity.waitLock) {
			runnable.run();
			activity.waitLock.notify();
		}
	}
}
