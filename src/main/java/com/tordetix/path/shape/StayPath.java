/*
 * Returns size copies of the start point. Parameters are ignored and the random source is never
 * drawn from, so it does not shift later draws.
 */
package com.tordetix.path.shape;

import com.tordetix.util.SeededRandom;

public class StayPath implements PathShape {

    @Override
    public void setParam(int i, int p) {
    }

    @Override
    public int[][] computePoints(int positionX, int positionY, int size, SeededRandom sr) {

        int[][] poss = new int[size][2];
        for (int s = 0; s < size; s++) {

            poss[s][0] = positionX;
            poss[s][1] = positionY;
        }
        return poss;
    }
}
