package com.tordetix.android.opengl;

/**
 * The callbacks the engine's GLSurfaceView makes on its render thread: those of the platform's
 * renderer.
 */
public interface Renderer extends android.opengl.GLSurfaceView.Renderer {
}
