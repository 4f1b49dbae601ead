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
        // a helix at 10 px a step turns 30 degrees clockwise a step (turn rate 500 / speed 1000)
        assertArrayEquals(new int[][] { { 10, 20 }, { 18, 25 }, { 23, 33 } },
                points(new HelixPath(), new int[] { 1000, 0, 500, 0, 0 }, 10, 20, 3));
        // a helix slowed to speed 0 by its acceleration still gives all its points
        assertArrayEquals(new int[][] { { 10, 20 }, { 10, 21 }, { 9, 22 } },
                points(new HelixPath(), new int[] { 200, -100, 500, 0, 0 }, 10, 20, 3));
        // the second helix circles at radius 10 (flattened by half in y), 90 degrees a step, while
        // its centre rises 2 px a step
        assertArrayEquals(new int[][] { { 60, 50 }, { 50, 43 }, { 40, 46 }, { 50, 49 } },
                points(new Helix2Path(), new int[] { 1000, 0, 0, 0, 0, 9000, 0, 200, 0, 0 }, 50, 50, 4));
        // with no amplitude a sinusoid runs along its heading, here up, by a speed growing by 5
        assertArrayEquals(new int[][] { { 30, 40 }, { 30, 35 }, { 30, 25 } },
                points(new SinusoidPath(), new int[] { 0, 0, 5, 0, 5, 0, 8900, 0 }, 30, 40, 3));
        // fire is slowed by its drag until it comes back and stops at its start, while it rises by
        // a step that the angle step lowers
        assertArrayEquals(new int[][] { { 10, 20 }, { 13, 18 }, { 15, 17 }, { 16, 17 }, { 16, 18 }, { 15, 20 },
                { 13, 23 }, { 10, 27 }, { 10, 32 } },
                points(new FirePath(), new int[] { 300, 0, 1000, 100, 200, -100, 0 }, 10, 20, 9));
    }
}
