/*
 * Issues consecutive ids from 1, locking so concurrent callers never receive duplicates.
 */
package com.tordetix.util;

public class IdCounter {
	private int counter = 1;
	
	public synchronized int next() {
		return this.counter++;
	}
}
