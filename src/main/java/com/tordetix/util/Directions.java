package com.tordetix.util;

public class Directions {
    /**
     * Each X table lines up index by index with its Y table, and every entry is -1, 0 or 1.
     */
    public static final int[] dirX = {0, -1, -1, 0, 1, 0, 0, 1};
    public static final int[] dirY = {0, 1, 1, 0, -1, 0, 0, -1};
    public static final int[] diagX = {1, -1, -1, -1, 1, 1, -1, 1};
    public static final int[] diagY = {-1, -1, -1, 1, 1, -1, 1, 1};
    /**
     * Flattened x,y pairs, 25 in all, with coordinates in multiples of 30 from 0 to 120.
     */
    public static final int[] gridOffsets = {0, 0, 30, 0, 60, 0, 0, 30, 30, 30, 60, 30, 0, 60, 30, 60, 60, 60, 90, 0, 90, 30, 90, 60, 0, 90, 30, 90, 60, 90, 90, 90, 120, 0, 120, 30, 120, 60, 120, 90, 0, 120, 30, 120, 60, 120, 90, 120, 120, 120};
    public static final int[] cardinalOffsets = {0, 1, 0, -1, 1, 0, -1, 0, -1, 0, 1, 0, 0, -1, 0, 1};
}
