/*
 * Holds a shared table of animation players; tickAll() advances each one and broadcast() draws
 * each onto the given Graphics, in the table's enumeration order.
 */
package com.tordetix.motion;

import com.tordetix.cache.AnimationPlayer;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.ui.Graphics;

public class PathListeners
{
	public static Hashtable listeners = new Hashtable();

	public static void tickAll()
	{
		Enumeration drivers = listeners.elements();

		while (drivers.hasMoreElements())
			((AnimationPlayer) drivers.nextElement()).advance();
	}

	public static void broadcast(Graphics g)
	{
		Enumeration drivers = listeners.elements();

		while (drivers.hasMoreElements())
			((AnimationPlayer) drivers.nextElement()).draw(g);
	}
}
