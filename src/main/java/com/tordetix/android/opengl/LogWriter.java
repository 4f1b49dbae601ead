/*
 * Collects characters written to it and logs each completed line as a verbose entry tagged
 * "GLSurfaceView"; a newline, flush or close each emits the pending text.
 */
package com.tordetix.android.opengl;

import android.util.Log;

import java.io.Writer;

/**
 * A simple writer that turns writes into Log.v() calls.
 */

class LogWriter extends Writer {
	@Override
	public void close() {
		flushBuilder();
	}

	@Override
	public void flush() {
		flushBuilder();
	}

	@Override
	public void write(char[] buf, int offset, int count) {
		for (int i = 0; i < count; i++) {
			char c = buf[offset + i];
			if (c == '\n') {
				flushBuilder();
			} else {
				mBuilder.append(c);
			}
		}
	}

	private void flushBuilder() {
		// An empty buffer is skipped, so blank lines never produce a log entry.
		if (mBuilder.length() > 0) {
			Log.v("GLSurfaceView", mBuilder.toString());
			mBuilder.delete(0, mBuilder.length());
		}
	}

	private StringBuilder mBuilder = new StringBuilder();
}
