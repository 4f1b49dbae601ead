/*
 * Computes a trajectory in hundredths of a pixel. The horizontal step starts at the jittered speed
 * and shrinks by drag each step. The vertical rise grows by a rate that itself grows by angleStep.
 * Once the horizontal step swings past limit the other way, it becomes proportional to the
 * distance from the start. The point is clamped so recorded x never passes back across the start.
 */
package com.tordetix.path.shape;

import com.tordetix.util.SeededRandom;

public class FirePath implements PathShape {

    private int speed;
    private int speedJitter;
    private int drag;
    private int limit;
    private int angle;
    private int angleStep;
    private int angleJitter;


    @Override
    public void setParam(int i, int p) {

        // Index order is speed, speedJitter, limit, drag, angle, angleStep, angleJitter; other
        // indices are ignored.
        switch (i) {

            case 0:
                speed = p;
                break;
            case 1:
                speedJitter = p;
                break;
            case 2:
                limit = p;
                break;
            case 3:
                drag = p;
                break;
            case 4:
                angle = p;
                break;
            case 5:
                angleStep = p;
                break;
            case 6:
                angleJitter = p;
                break;
        }
    }

    @Override
    public int[][] computePoints(int positionX, int positionY, int size, SeededRandom sr) {

        int pWork = speed;
        if (speedJitter > 0)
            pWork += sr.nextIntBounded(speedJitter * 2) - speedJitter;

        int pSpeedY = angle;
        int pSpeedYTemp;
        if (angleJitter > 0)
            pSpeedY += sr.nextIntBounded(angleJitter * 2) - angleJitter;
        // The rate moves to pSpeedYTemp and pSpeedY restarts at zero as the total rise, so the
        // first point sits exactly at the start.
        pSpeedYTemp = pSpeedY;
        pSpeedY = 0;
        int bX = positionX * 100;
        int bY = positionY * 100;
        // The start is compared with bX below, so it is kept in the same hundredths.
        positionX = bX;
        int bXe;
        int[][] poss = new int[size][2];
        int maxX = 0;
        boolean drag2 = false;
        bXe = pWork;
        for (int s = 0; s < size; s++) {

            poss[s][0] = bX / 100;
            poss[s][1] = (bY - pSpeedY) / 100;
            bX += bXe;
            pSpeedY += pSpeedYTemp;
            if (pWork > 0) {
                // With speed 300 and drag 50 the steps run 300, 250, 200 and so on, switching mode
                // the first time one drops below -limit.
                if (bXe < -limit && !drag2) {
                    drag2 = true;
                    if (bX - positionX == 0)
                        maxX = bXe;
                    else
                        maxX = bXe / (bX - positionX);
                }
                if (drag2)
                    bXe = (bX - positionX) * maxX;
                else
                    bXe -= drag;
                if (bX < positionX) {
                    bXe = 0;
                    bX = positionX;
                }
            }
            else if (pWork < 0) {
                if (bXe > limit && !drag2) {
                    drag2 = true;
                    if (bX - positionX == 0)
                        maxX = bXe;
                    else
                        maxX = bXe / (positionX - bX);
                }
                if (drag2)
                    bXe = (positionX - bX) * maxX;
                else
                    bXe += drag;
                if (bX > positionX) {
                    bXe = 0;
                    bX = positionX;
                }
            }
            pSpeedYTemp += angleStep;
        }
        return poss;
    }
}
