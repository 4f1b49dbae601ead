/*
 * Holds one expanded copy of a step: its start value, span and computed points.
 */
package com.tordetix.sprite;

public class PathPiece {

    public int startX;
    public int span;
    public int[][] points;
    final PathBundle owner;

    public PathPiece(PathBundle owner) {

        this.owner = owner;
    }
}
