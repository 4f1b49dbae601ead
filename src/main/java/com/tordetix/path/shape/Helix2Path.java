/*
 * Traces a point circling a fixed centre with radius sw, in hundredths of a pixel, while the
 * centre drifts vertically by waveY. The radius, spin step and drift step each change by a rate
 * that itself changes every step: acceleration by drag, spin step by spinRate and drift step by
 * waveRate. The vertical part of the circle is halved, giving a flattened ring, and waveMode can
 * blank one half of it.
 */
package com.tordetix.path.shape;

import com.tordetix.util.GeoMath;
import com.tordetix.util.SeededRandom;

public class Helix2Path implements PathShape {

    private int speed;
    private int acceleration;
    private int drag;
    private int startAngle;
    private int angleJitter;
    private int spinStart;
    private int spinRate;
    private int waveStep;
    private int waveRate;
    private int waveMode;

    @Override
    public void setParam(int i, int p) {

        // Indices 3, 4, 5 and 9 are divided by 100, so a stored 9000 gives 90 degrees and a stored
        // 100 gives waveMode 1.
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
                drag = p;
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
            case 5: {
                spinStart = p / 100;
                break;
            }
            case 6: {
                spinRate = p;
                break;
            }
            case 7: {
                waveStep = p;
                break;
            }
            case 8: {
                waveRate = p;
                break;
            }
            case 9: {
                waveMode = p / 100;
                break;
            }
        }
    }

    @Override
    public int[][] computePoints(int positionX, int positionY, int size, SeededRandom sr) {

        int sw = speed;
        int spin = startAngle;
        if (angleJitter > 0)
            spin += sr.nextIntBounded(angleJitter * 2) - angleJitter;
        int ju = spin % 360;
        spin = ju;
        int wv = waveStep;
        int ia = acceleration;
        int sp = spinStart * 100;
        int bX = positionX * 100;
        int bY = positionY * 100;
        int[][] poss = new int[size][2];
        int waveY = 0;
        int cosX;
        int sinY;
        // spin and sp are kept in hundredths of a degree so small spinRate changes accumulate;
        // spin / 100 is what the trig lookups receive.
        spin *= 100;

        for (int s = 0; s < size; s++) {

            cosX = GeoMath.cos(spin / 100) * sw / 100 / 100;
            sinY = -sw * GeoMath.sin(spin / 100) / 100 / 100;
            poss[s][0] = (cosX + bX) / 100;
            poss[s][1] = (sinY/2 + bY - waveY) / 100;
            // hide the points on one side of the helix depending on the mode
            if (waveMode == 1 && sinY < 0) {
                // The point keeps its row but is moved to -1000, -1000, so the returned array
                // still has size rows.
                poss[s][0] = -1000;
                poss[s][1] = -1000;
            } else if (waveMode == 2 && sinY > 0) {
                poss[s][0] = -1000;
                poss[s][1] = -1000;
            }
            sw += ia;
            // Clamping at zero lets a negative acceleration shrink the ring onto its centre and
            // hold it there until ia turns positive.
            if (sw < 0)
                sw = 0;
            spin += sp;
            waveY += wv;
            ia += drag;
            sp += spinRate;
            wv += waveRate;
        }
        return poss;
    }
}
