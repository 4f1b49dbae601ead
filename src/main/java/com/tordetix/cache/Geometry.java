/*
 * Exposes an object store buffer plus an int array of values.
 */
package com.tordetix.cache;

import com.tordetix.util.ObjectStore;

public interface Geometry
{
	public abstract ObjectStore getBuffer();
	public abstract void setValues(int[] buf);
	public abstract int[] getValues();
}
