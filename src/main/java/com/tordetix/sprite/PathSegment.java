/*
 * Holds the steps of one segment and expands them into pieces. expand walks the steps in order and
 * makes repeats times copies pieces per step, each with jittered start parameters. It asks each
 * step's shape for the points and returns the pieces sorted by startX. read fills the indices and
 * steps from the stream.
 */
package com.tordetix.sprite;

import com.tordetix.util.SeededRandom;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class PathSegment {
    final PathBundle owner;
    public int startIndex;
    public int endIndex;
    public Vector steps;

    public PathSegment(PathBundle owner) {
        this.owner = owner;
        // -1 marks indices not yet read.
        startIndex = -1;
        endIndex = -1;
        steps = new Vector();
    }

    public Vector expand(boolean[] frames) {

        PathPiece piece;
        Vector pieces = new Vector();
        PathStep step;
        SeededRandom rnd = new SeededRandom();
        int size;
        for (int i = 0; i < steps.size(); i++) {

            step = (PathStep) steps.elementAt(i);
            // frames switches steps off by position; the first false ends expansion, so later
            // steps are skipped even when their flags are true.
            if (frames != null && frames[i] == false)
                break;
            for (int c = 0; c < step.repeats; c++) {

                size = step.copies;
                if (step.copiesJitter > 0)
                    size += rnd.nextIntBounded(step.copiesJitter * 2) - step.copiesJitter;
                for (int j = 0; j < size; j++) {
                    piece = new PathPiece(owner);
                    // Copies within one repeat share a start; startX 10, spacing 5 and three
                    // repeats give starts 10, 15 and 20.
                    piece.startX = step.startX + step.spacing * c;
                    piece.span = step.span;
                    int pA = step.paramA;
                    if (step.jitterA > 0)
                        pA += rnd.nextIntBounded(step.jitterA * 2)
                                - step.jitterA;
                    int pB = step.paramB;
                    if (step.jitterB > 0)
                        pB += rnd.nextIntBounded(step.jitterB * 2)
                                - step.jitterB;
                    int pC = step.paramC;
                    if (step.jitterC > 0)
                        pC += rnd.nextIntBounded(step.jitterC * 2)
                                - step.jitterC;
                    // paramA and paramB become the start x and y, and paramC the number of points.
                    piece.points = step.shape.computePoints(pA, pB, pC, rnd);
                    pieces.addElement(piece);
                }
            }
        }
        // sort pieces by start
        int sz = pieces.size();
        // Each position is swapped with any later piece that starts earlier, leaving ascending
        // startX; pieces with equal starts may change order.
        for (int i = 0; i < sz - 1; i++) {

            for (int j = i + 1; j < sz; j++) {

                PathPiece p1 = (PathPiece) pieces.elementAt(i);
                PathPiece p2 = (PathPiece) pieces.elementAt(j);
                if (p1.startX > p2.startX) {
                    pieces.setElementAt(p1, j);
                    pieces.setElementAt(p2, i);
                }
            }
        }
        return pieces;
    }

    public void read(DataInputStream in) throws IOException {

        startIndex = in.readShort();
        endIndex = in.readShort();
        byte stepCount = in.readByte();
        PathStep pathStep;
        for (int si = 0; si < stepCount; si++) {

            pathStep = new PathStep(owner);
            pathStep.read(in);
            steps.addElement(pathStep);
        }
    }
}
