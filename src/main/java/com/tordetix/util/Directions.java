package com.tordetix.util;

public class Directions {
    /**
     * Each of the four direction tables holds an x,y pair per direction, and every entry is -1, 0
     * or 1.
     */
    public static final int[] reverseVectors = {0, -1, -1, 0, 1, 0, 0, 1};
    public static final int[] moveVectors = {0, 1, 1, 0, -1, 0, 0, -1};
    public static final int[] diagX = {1, -1, -1, -1, 1, 1, -1, 1};
    public static final int[] diagY = {-1, -1, -1, 1, 1, -1, 1, 1};
    /**
     * Flattened x,y pairs, 25 in all, with coordinates in multiples of 30 from 0 to 120.
     */
    public static final int[] gridOffsets = {0, 0, 30, 0, 60, 0, 0, 30, 30, 30, 60, 30, 0, 60, 30, 60, 60, 60, 90, 0, 90, 30, 90, 60, 0, 90, 30, 90, 60, 90, 90, 90, 120, 0, 120, 30, 120, 60, 120, 90, 0, 120, 30, 120, 60, 120, 90, 120, 120, 120};
    public static final int[] cardinalOffsets = {0, 1, 0, -1, 1, 0, -1, 0, -1, 0, 1, 0, 0, -1, 0, 1};
}
