package com.tordetix.android.opengl;

import javax.microedition.khronos.opengles.GL;

/**
 * An interface that allows the GL interface to be wrapped.
 */
public interface GLWrapper {
	/**
	 * Wraps a GL interface.
	 * 
	 * @param gl
	 *            the GL interface to be wrapped.
	 * @return the wrapped GL interface.
	 */
	GL wrap(GL gl);
}
