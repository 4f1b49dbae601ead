/*
 * Plays a timed set of path pieces, each a run of per-tick positions that begins at its own tick,
 * and draws the pieces active at the current tick through the owner's context. The constructor
 * stores the pieces and the start and stop ticks, then calls reset. play picks an index and a
 * listener, advance moves one tick and updates which pieces are active, and draw renders them.
 * Pieces enter in list order once their start tick is reached. They leave when their positions run
 * out or the stop tick is passed.
 */
package com.tordetix.sprite;

import java.util.Vector;

import javax.ui.Graphics;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.cache.FrameListener;

public class FramePlayer extends AnimationPlayer {

    /**
     * Multiplier applied to every path coordinate in draw; it is shared by all players.
     */
    private static int scale = 1;
    private int startFrame;
    private int stopFrame;
    private int nextEntry;
    private int frameCount;
    private Vector activeFrames = null;
    public int id2 = 0; //serial id
    public PathBundle owner = null;
    private Vector entries;
    private int startIndex;
    private int loopLimit;

    public FramePlayer(PathBundle pb, Vector items, int tStart, int tStop) {
        super("ppePlayer");
        this.owner = pb;
        this.entries = items;
        this.startIndex = tStart;
        this.loopLimit = tStop;
        reset();
    }

    /**
     * tick starts one before startIndex, so the first advance lands on it; when startIndex is -1,
     * tick starts at -1 and the first tick is 0. frameCount keeps the largest start plus path
     * length, so a piece starting at 5 with 10 points gives 15, and nothing here lowers it.
     */
    private void reset() {
        tick = -1;
        startFrame = startIndex;
        if (startFrame != -1) {
            tick = startFrame - 1;
        }
        stopFrame = loopLimit;
        nextEntry = 0;
	    activeFrames = new Vector();
		for(int i=0; i<entries.size(); i++) {
			PathPiece pp = (PathPiece)entries.elementAt(i);
			if(pp.startX+pp.points.length > frameCount) {
				frameCount = pp.startX+pp.points.length;
			}
		}
    }

    @Override
    public void play(int frameIndex, int loopMode, int eventId,
            FrameListener listener, Object context, int tStop) {
        // The index wraps: a negative value picks the last entry and one past the end picks 0.
        // tick restarts only on a new index or when eventId is not negative.
        if (frameIndex != this.frameIndex || eventId >= 0) {
            if (frameIndex < 0) {
                frameIndex = entries.size() - 1;
            } else if (frameIndex >= entries.size()) {
                frameIndex = 0;
            }
            this.frameIndex = frameIndex;
            tick = -1;
            activeFrames.removeAllElements();
            nextEntry = 0;
        }

        finished = false;
        stopAt = tStop;
        this.loopMode = loopMode;
        this.eventId = eventId;
        this.listener = listener;
        this.listenerData = context;
    }

    @Override
    public void draw(Graphics g, int gx, int gy) {
        int n = activeFrames.size();
        for (int i = 0; i < n; i++) {
            PathPiece pp = (PathPiece) activeFrames.elementAt(i);
            // frame is the piece's own step; advance drops pieces whose step passes their last
            // point, which keeps this index in range.
            int frame = tick - pp.startX;
            int x = (pp.points[frame][0]) * scale + gx;
            int y = (pp.points[frame][1]) * scale + gy;
			if(owner.context != null) {
				int fi = frame % owner.context.getWidth(pp.span);
				owner.context.drawPart(g, pp.span, fi, x, y);
			}
        }
    }

    @Override
    public void advance() {
        tick++;
        int fi = getLength();

        // With stopAt set, notify when exactly stopAt ticks remain, e.g. length 15 and stopAt 3
        // fire at tick 12. With holdLast, notify on every tick from then on.
        if (stopAt > 0 && !holdLast && (fi - tick) == stopAt) {
            notifyFrame(eventId, listener, listenerData);
        } else if (stopAt > 0 && holdLast && (fi - tick) <= stopAt) {
            notifyFrame(eventId, listener, listenerData);
        } else if (tick >= fi) {
            // Mode 0 restarts: reset puts tick just before the start and the increment lands on
            // it. Modes 1 and 2 step back to hold the last tick.
            switch (loopMode) {
                case 0:
                    reset();
                    tick++;
                    break;
                case 1:
                case 2:
                    tick--;
                    break;
            }
            // Only the first pass over the end notifies, and only for a positive eventId.
            if (eventId <= 0 || finished) {
                finished = true;
            } else {
                finished = true;
                notifyFrame(eventId, listener, listenerData);
            }
        }

        // Stops at the first piece not yet started, so pieces are expected in ascending startX
        // order.
        while (nextEntry < entries.size()) {
            PathPiece pp = (PathPiece) entries.elementAt(nextEntry);
            if (pp.startX <= tick) {
                activeFrames.addElement(pp);
                nextEntry++;
            } else {
                break;
            }
        }
        for (int i = 0; i < activeFrames.size(); i++) {
            if (tick - ((PathPiece) activeFrames.elementAt(i)).startX >= ((PathPiece) activeFrames.elementAt(i)).points.length) {
                activeFrames.removeElementAt(i);
                // Step back so the element shifted into slot i is checked too.
                i--;
            }
        }
        // Past the stop tick everything is dropped and the cursor is pinned to the end, so isAtEnd
        // becomes true.
        if (stopFrame != -1 && tick >= stopFrame) {
            activeFrames.removeAllElements();
            nextEntry = entries.size(); //dont let any more in
        }

    }

    @Override
    public boolean isAtEnd() {
        return nextEntry >= entries.size() && activeFrames.size() == 0;
    }

    public int getLength() {
        return frameCount;
    }
}
