/*
 * Throws a point from the start along a jittered heading and bends its path each step. The
 * velocity's length is changed by drag, then floor is added to the vertical part, acting as a
 * constant pull. Positions are in hundredths of a pixel, and each row is offset by one pixel in
 * both axes.
 */
package com.tordetix.path.shape;

import com.tordetix.util.GeoMath;
import com.tordetix.util.SeededRandom;

public class ParabolaPath implements PathShape {

    private int speed;
    private int speedJitter;
    private int drag;
    private int floor;
    private int angle;
    private int angleJitter;

    @Override
    public void setParam(int i, int p) {

        switch (i) {

            case 0:
                speed = p;
                break;
            case 1:
                speedJitter = p;
                break;
            case 2:
                drag = p;
                break;
            case 3:
                floor = p;
                break;
            case 4:
                angle = p / 100;
                break;
            case 5:
                angleJitter = p / 100;
                break;
        }
    }

    @Override
    public int[][] computePoints(int positionX, int positionY, int size, SeededRandom sr) {

        int pWork = speed;
        if (pWork > 0)
            pWork += (sr.nextIntBounded(100) - 50) * speedJitter / 100;
        // The local angle hides the field, so jitter never alters the stored setting between
        // calls.
        int angle = this.angle;
        if (angleJitter > 0)
            angle += sr.nextIntBounded(angleJitter * 2) - angleJitter;
        int ju = angle % 360;
        angle = ju;
        int bXe = GeoMath.cos(angle) * pWork / 100 / 100;
        int bYe = -pWork * GeoMath.sin(angle) / 100 / 100;
        int[][] poss = new int[size][2];
        int bX = 0;
        int bY = positionY * 100;
        bX = positionX * 100;
        int la, rra;
        for (int s = 0; s < size; s++) {

            poss[s][0] = (bX / 100) + 1;
            poss[s][1] = (bY / 100) + 1;
            bY += bYe;
            bX += bXe;

            // scale the velocity by the drag, then apply the floor value
            la = (int)GeoMath.isqrt((long)bXe * bXe + (long)bYe * bYe);
            rra = (int)la + drag;
            if (rra < 0)
                rra = 0;
            // A stopped point keeps no horizontal speed, and its next vertical step is just floor.
            if (la == 0) {
                bXe = 0;
                rra = 0;
            } else {
                // Example: velocity 300, -400 has length 500; drag -50 gives 450, so x becomes 270
                // and the scaled y -360, and floor 40 makes the next y step -320.
                bXe = bXe * rra / la;
                rra = rra * bYe / la;
            }
            bYe = floor + rra;
        }
        return poss;
    }
}
