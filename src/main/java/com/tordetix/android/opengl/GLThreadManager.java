package com.tordetix.android.opengl;

import javax.microedition.khronos.opengles.GL10;

/**
 * Coordinates which GL thread owns the EGL context.
 */

class GLThreadManager {
	private static String TAG = "GLThreadManager";

	/**
	 * Marks the thread released and drops ownership if it held the context; notifyAll wakes any
	 * thread waiting on this manager.
	 */
	public synchronized void releaseThread(GLThread thread) {
		thread.released = true;
		if (eglOwner == thread) {
			eglOwner = null;
		}
		notifyAll();
	}

	/**
	 * Runs once per manager because glReady latches. Below kMinimumMemory, release stays allowed
	 * unless the renderer name starts with the listed prefix.
	 */
	public synchronized void checkRenderer(GL10 gl) {
		if (!glReady) {
			init();
			if (memoryUsed < kMinimumMemory) {
				String renderer = gl
						.glGetString(GL10.GL_RENDERER);
				releaseAllowed = !renderer
						.startsWith("Q3Dimension MSM7500 ");
				notifyAll();
			}
			glReady = true;
		}
	}

	private void init() {
		if (!initialized) {
			memoryUsed = 0;
			if (memoryUsed >= kMinimumMemory) {
				releaseAllowed = true;
			}
			initialized = true;
		}
	}

	public synchronized boolean isBlocked() {
		return false;
	}

	public synchronized boolean isTerminated() {
		return false;
	}

	/**
	 * True when the thread owns the context afterwards. Otherwise asks the owner to exit and
	 * returns false if release is not allowed, but true without taking ownership if it is.
	 */
	public boolean acquireThread(GLThread thread) {
		boolean done = true;
		// Check if we already own the EGL Context
		if (eglOwner == thread || eglOwner == null) {
			eglOwner = thread;
			notifyAll();
			return done;
		}
		init();
		// Check whether more than one context may exist
		if (!releaseAllowed) {
			// Signal the current Render thread to release it's context
			if (eglOwner != null) {
				eglOwner.requestExit();
			}
			done = false;
		}

		return done;
	}

	public void forgetThread(GLThread thread) {
		if (eglOwner == thread) {
			eglOwner = null;
		}
		notifyAll();
	}

	private boolean initialized;
	private int memoryUsed;
	private boolean releaseAllowed;
	private boolean glReady;
	private GLThread eglOwner;
	private static final int kMinimumMemory = 131072;

}
