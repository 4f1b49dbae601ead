package com.tordetix.android.opengl;

/**
 * Chooses an RGB565 configuration, with a 16-bit depth buffer if requested.
 */
class RGB565ConfigChooser extends ConfigChooser {

	public RGB565ConfigChooser(GLSurfaceView dest, boolean needDepth) {
		// Sizes 5, 6, 5 give RGB565; depth is 16 only with needDepth, else 0.
		super(dest, 5, 6, 5, 0, needDepth ? 16 : 0, 0);

		surfaceView = dest;
	}

	final GLSurfaceView surfaceView;

}
