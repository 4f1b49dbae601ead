/*
 * Mutable width and height pair stored as shorts, both zero unless given.
 */
package com.tordetix.geom;

public class Dimension {
	public short width =0;
	public short height=0;
	public Dimension(){
		width = 0;
		height= 0;
	}
	public Dimension(short w,short h){
		width = w;
		height = h;
	}
	
}
