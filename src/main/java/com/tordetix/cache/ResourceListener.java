/*
 * Receives a resource and its key when dispatchQueued delivers it.
 */
package com.tordetix.cache;

public interface ResourceListener
{
	public abstract void onResource(String key,Object data);
}
