/*
 * Records a pending load's session id and the millisecond time it was queued.
 */
package com.tordetix.cache2;

class CacheEntry
{
	int id;

	long time;

	public CacheEntry(int id,long time)
	{
		this.id = id;
		this.time = time;
	}
}
