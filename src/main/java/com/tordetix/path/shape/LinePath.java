/*
 * Moves a point in a straight line from the start, in hundredths of a pixel, along one jittered
 * heading. Only the speed changes, by acceleration each step. Points are recorded before each
 * move, so the first row is the start.
 */
package com.tordetix.path.shape;

import com.tordetix.util.GeoMath;
import com.tordetix.util.SeededRandom;

public class LinePath implements PathShape {

    private int speed;
    private int speedJitter;
    private int acceleration;
    private int angle;
    private int angleJitter;

    @Override
    public void setParam(int i, int p) {

        switch (i) {

            case 0: {
                speed = p;
                break;
            }
            case 1: {
                speedJitter = p;
                break;
            }
            case 2: {
                acceleration = p;
                break;
            }
            case 3: {
                angle = p / 100;
                break;
            }
            case 4: {
                angleJitter = p / 100;
                break;
            }
        }
    }

    @Override
    public int[][] computePoints(int positionX, int positionY, int size, SeededRandom sr) {

        int sw = speed;
        // speedJitter is scaled by a draw centred on 50, so speedJitter 200 with a draw of 75 adds
        // 25 * 200 / 100 = 50. No jitter is applied when speed is zero or negative.
        if (speed > 0)
            sw += (sr.nextIntBounded(100) - 50) * speedJitter / 100;
        int alpha = angle;
        if (angleJitter > 0)
            alpha += sr.nextIntBounded(angleJitter * 2) - angleJitter;
        int ju = alpha % 360;
        alpha = ju;
        int[][] poss = new int[size][2];
        int bX = positionX * 100, cosX;
        int bY = positionY * 100, sinY;

        for (int s = 0; s < size; s++) {

            cosX = GeoMath.cos(alpha) * sw / 100 / 100;
            sinY = -GeoMath.sin(alpha) * sw / 100 / 100;
            poss[s][0] = bX / 100;
            poss[s][1] = bY / 100;
            bX += cosX;
            bY += sinY;
            sw += acceleration;
        }
        return poss;
    }
}
