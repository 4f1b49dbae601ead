/*
 * Steers a point along a curving path in hundredths of a pixel. Each step it records the position,
 * turns its heading by an amount inversely proportional to the current speed, and moves along the
 * new heading. Speed changes by acceleration with no clamp, so a negative speed runs the point
 * backwards.
 */
package com.tordetix.path.shape;

import com.tordetix.util.GeoMath;
import com.tordetix.util.SeededRandom;

public class HelixPath implements PathShape {

    private int speed;
    private int acceleration;
    private int turnRate;
    private int startAngle;
    private int angleJitter;

    @Override
    public void setParam(int i, int p) {

        // Indices 3 and 4 are divided by 100, so angles are stored in hundredths of a degree.
        switch (i) {

            case 0: {
                speed = p;
                break;

            }
            case 1: {
                acceleration = p;
                break;
            }
            case 2: {
                turnRate = p;
                break;
            }
            case 3: {
                startAngle = p / 100;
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
        int alpha = startAngle;
        if (angleJitter > 0)
            alpha += sr.nextIntBounded(angleJitter * 2) - angleJitter;
        int ju = alpha % 360;
        alpha = ju;
        int[][] poss = new int[size][2];
        int cosX = 0;
        int sinY = 0;
        int bX = positionX * 100;
        int bY = positionY * 100;

        for (int s = 0; s < size; s++) {

            poss[s][0] = bX / 100;
            poss[s][1] = bY / 100;
            // Divides by sw, so the turn is skipped at a speed of zero. For example, turnRate 5 with
            // sw 250 gives 2 before quantizing.
            if (sw != 0)
                alpha -= GeoMath.quantize(turnRate * 100 / sw);
            // A heading below 0 or at 360 and above is wrapped by a single 360, so -10 becomes
            // 350.
            if (alpha < 0)
                alpha += 360;
            else if (alpha >= 360)
                alpha -= 360;
            cosX = GeoMath.cos(alpha) * sw / 100 / 100;
            sinY = GeoMath.sin(alpha) * sw / 100 / 100;
            bX += cosX;
            // y is subtracted, so a positive sine moves the point toward smaller y.
            bY -= sinY;
            sw += acceleration;
        }
        return poss;
    }
}
