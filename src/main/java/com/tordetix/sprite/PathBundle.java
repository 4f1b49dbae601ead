/*
 * Loads path segments from a byte array and hands them out as FramePlayers. Parsing reads the
 * header and asks ResourceCache for the named source with this object as listener. It then reads
 * each segment, whose steps build their shapes through createShape. onResource stores the
 * delivered Sprite. openSegment and release keep activeCount as opens minus releases.
 */
package com.tordetix.sprite;

import com.tordetix.cache.ResourceCache;
import com.tordetix.cache.ResourceListener;
import com.tordetix.path.shape.FirePath;
import com.tordetix.path.shape.Helix2Path;
import com.tordetix.path.shape.HelixPath;
import com.tordetix.path.shape.LinePath;
import com.tordetix.path.shape.ParabolaPath;
import com.tordetix.path.shape.PathShape;
import com.tordetix.path.shape.SinusoidPath;
import com.tordetix.path.shape.StayPath;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class PathBundle implements ResourceListener {

    protected String label;
    protected String sourceName;
    protected Sprite context;
    private byte segmentCount = 0;
    private boolean ready = false;
    public int activeCount = 0;
    protected byte version = 0;
    protected Vector segments = new Vector();

    public PathBundle(String label, byte[] data) {
        this.label = label;
        try {
            read(new DataInputStream(new ByteArrayInputStream(data)));
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    PathShape createShape(String name) {
        // Names are matched by suffix, so any prefix such as a package is accepted; any other name
        // yields null.
        return (name.endsWith("FirePath") ? (PathShape) new FirePath() :
                (name.endsWith("Helix2Path") ? (PathShape) new Helix2Path() :
                (name.endsWith("HelixPath") ? (PathShape) new HelixPath() :
                (name.endsWith("LinePath") ? (PathShape) new LinePath() :
                (name.endsWith("ParabolaPath") ? (PathShape) new ParabolaPath() :
                (name.endsWith("SinusoidPath") ? (PathShape) new SinusoidPath() :
                (name.endsWith("StayPath") ? (PathShape) new StayPath() :
                 null)))))));
    }

    public FramePlayer openSegment(int sn, boolean[] frames) {

        PathSegment segment = (PathSegment) segments.elementAt(sn);
        activeCount++;
        // Each call should be paired with release so activeCount drops back.
        return new FramePlayer(this, segment.expand(frames), segment.startIndex, segment.endIndex);
    }

    public void release() {

        activeCount--;
    }

    public void read(DataInputStream in) throws IOException {

        // skip the 3-byte header
        byte[] bfn = new byte[3];
        in.readFully(bfn, 0, 3);
        version = in.readByte();
        sourceName = in.readUTF();
        ResourceCache.requestResource(this, sourceName);
        // The count is a signed byte, so at most 127 segments are read.
        segmentCount = in.readByte();

        for (int i = 0; i < segmentCount; i++) {
            PathSegment pathSegment = new PathSegment(this);
            pathSegment.read(in);
            segments.addElement(pathSegment);
        }
    }

    @Override
    public void onResource(String id, Object data) {

        context = (Sprite) data;
        ready = true;
    }
}
