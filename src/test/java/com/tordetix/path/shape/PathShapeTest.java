package com.tordetix.path.shape;

import static org.junit.Assert.assertArrayEquals;

import com.tordetix.util.SeededRandom;

import org.junit.Test;

public class PathShapeTest {

    private static int[][] points(PathShape shape, int[] params, int x, int y, int size) {
        for (int i = 0; i < params.length; i++)
            shape.setParam(i, params[i]);
        return shape.computePoints(x, y, size, new SeededRandom(1));
    }

    @Test
    public void eachShapeMovesAPointAsItsParametersSay() {
        // a line at 0 degrees moves right by speed/100 a step, and speeds up by the acceleration
        assertArrayEquals(new int[][] { { 10, 20 }, { 15, 20 }, { 21, 20 } },
                points(new LinePath(), new int[] { 500, 0, 100, 0, 0 }, 10, 20, 3));
        // at 90 degrees the line goes up the screen
        assertArrayEquals(new int[][] { { 10, 20 }, { 10, 15 }, { 10, 10 } },
                points(new LinePath(), new int[] { 500, 0, 0, 9000, 0 }, 10, 20, 3));
        // from rest, the floor value pulls a parabola down ever faster
        assertArrayEquals(new int[][] { { 1, 1 }, { 1, 1 }, { 1, 31 }, { 1, 91 } },
                points(new ParabolaPath(), new int[] { 0, 0, 0, 3000, 0, 0 }, 0, 0, 4));
        // a stay path keeps every point at the start
        assertArrayEquals(new int[][] { { 7, 8 }, { 7, 8 } },
                points(new StayPath(), new int[0], 7, 8, 2));
    }
}
