/*
 * Describes one step of a segment as read from the stream. It holds counts, spacing, base
 * parameters with their jitter ranges, and a shape configured from a list of int parameters.
 */
package com.tordetix.sprite;

import com.tordetix.path.shape.PathShape;

import java.io.DataInputStream;
import java.io.IOException;

public class PathStep {

    public int startX;
    public int copies;
    public int copiesJitter;
    public int spacing;
    public int repeats;
    public int paramA;
    public int paramB;
    public int jitterA;
    public int jitterB;
    public int span;
    public int paramC;
    public int jitterC;
    public PathShape shape;
    final PathBundle owner;

    public PathStep(PathBundle owner) {

        this.owner = owner;
    }

    public void read(DataInputStream in) throws IOException {

        startX = in.readShort();
        copies = in.readShort();
        copiesJitter = in.readShort();
        spacing = in.readShort();
        repeats = in.readShort();
        paramA = in.readShort();
        paramB = in.readShort();
        jitterA = in.readShort();
        jitterB = in.readShort();
        span = in.readShort();
        paramC = in.readShort();
        jitterC = in.readShort();
        copies = in.readShort();
        String name = in.readUTF();
        // The shape comes from the owning bundle's suffix lookup. Each following int is passed to
        // setParam in order as index 0, 1, 2 and so on.
        shape = owner.createShape(name);
        byte shapeParamCount = in.readByte();
        for (int i = 0; i < shapeParamCount; i++) {
            int value = in.readInt();
            shape.setParam(i, value);
        }
    }
}
