/*
 * Common contract: indexed parameters go in, and an array of size [x, y] points comes out.
 */
package com.tordetix.path.shape;

import com.tordetix.util.SeededRandom;

public interface PathShape {

    void setParam(int i, int p);

    int[][] computePoints(int positionX, int positionY, int size, SeededRandom sr);
}
