package com.tordetix.android.opengl;

import android.content.Context;

/**
 * The engine's GL view: the platform's GLSurfaceView, keeping its EGL context (and with it the
 * uploaded textures) while the activity is paused. GameView quits when the context is made anew.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

	public GLSurfaceView(Context context) {
		super(context);
		setPreserveEGLContextOnPause(true);
	}
}
