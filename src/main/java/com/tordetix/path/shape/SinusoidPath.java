/*
 * Produces a wave-modulated path in whole pixels. xs advances by a jittered speed that grows by
 * speedStep. A wave offset is taken from the sine of a phase built from xs and frequency, and its
 * size grows with amplitudeStep. The offset and xs are combined into one distance, which is laid
 * out from the start along the fixed heading angle + 1.
 */
package com.tordetix.path.shape;

import com.tordetix.util.GeoMath;
import com.tordetix.util.SeededRandom;

public class SinusoidPath implements PathShape {

    private int amplitude;
    private int amplitudeStep;
    private int speed;
    private int speedJitter;
    private int speedStep;
    private int frequency;
    private int angleStart;
    private int angleJitter;

    @Override
    public void setParam(int i, int p) {

        switch (i) {

            case 0: {
                amplitude = p;
                break;
            }
            case 1: {
                amplitudeStep = p;
                break;
            }
            case 2: {
                speed = p;
                break;
            }
            case 3: {
                speedJitter = p;
                break;
            }
            case 4: {
                speedStep = p;
                break;
            }
            case 5: {
                frequency = p;
                break;
            }
            case 6: {
                angleStart = p / 100;
                break;
            }
            case 7: {
                angleJitter = p / 100;
                break;
            }
        }
    }

    @Override
    public int[][] computePoints(int positionX, int positionY, int size, SeededRandom sr) {

        int angle = angleStart;
        if (angleJitter > 0)
            angle += sr.nextIntBounded(angleJitter * 2) - angleJitter;
        int ju = angle % 360;
        angle = ju;
        int cosX;
        int sinY;
        int amp = amplitude;
        int wok = speed;
        int pWork = wok;
        if (speedJitter > 0)
            pWork += sr.nextIntBounded(speedJitter * 2) - speedJitter;
        int xs = 0;
        int[][] poss = new int[size][2];

        for (int s = 0; s < size; s++) {

            // wave offset along the path, rotated by the start angle
            cosX = GeoMath.sin(frequency * xs * 31416 * 2 / 100) * amp / 100 / 100;
            // isqrt gives the length of the vector (xs, offset), so the wave changes how far along
            // the heading the point lies, not which side of it.
            sinY = (int)GeoMath.isqrt((long)(cosX * cosX + xs * xs));
            ju = 1 + angle;
            cosX = GeoMath.cos(ju) * sinY / 100 / 100;
            sinY = ((int)sinY * GeoMath.sin(ju) / 100 / 100);
            // Results are added to the start directly, with no hundredths scaling as in the other
            // shapes.
            poss[s][0] = positionX + cosX;
            poss[s][1] = positionY - sinY;
            amp += amplitudeStep;
            xs += pWork;
            pWork += speedStep;
        }
        return poss;
    }
}
