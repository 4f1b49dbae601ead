/*
 * Receives a player's event id, its player id and the data passed to play().
 */
package com.tordetix.cache;

public interface FrameListener
{
    public abstract void onFrame(int hold, int id, Object data);
}
