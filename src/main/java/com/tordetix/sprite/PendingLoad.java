package com.tordetix.sprite;

/**
 * A startPlayer call made before its path file was loaded. Like a start on a loaded file, it
 * plays the segment whole, so the first and last frame are not kept.
 */
class PendingLoad {
    final String path;
    private final int segment;
    private final int id;

    PendingLoad(PlayerManager owner, String path, int segment, int firstFrame, int lastFrame, int id) {
        this.path = path;
        this.segment = segment;
        this.id = id;
    }

    FramePlayer start(PathBundle pb) {
        FramePlayer fp = pb.openSegment(segment, null);
        fp.id2 = id;
        return fp;
    }
}
