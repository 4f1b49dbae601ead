/*
 * Animates a projectile that flies at a target unit, drawn as a head and three trailing parts of
 * one sprite. The constructor freezes the target, which keeps Unit.canDestroy false for it. Each
 * updateItems call steps the head closer, lays the trail behind it along the step direction and
 * advances the animation frame. Within 5 units it fires the optional event on the target's
 * dispatcher, unfreezes the target and destroys itself.
 */
package shaft.control;

import com.tordetix.engine.ObjectRegistry;
import com.tordetix.sprite.Sprite;
import com.tordetix.util.GeoMath;
import javax.ui.Graphics;

public class Missile extends Unit {
    private int frame;

    /**
     * Four (x, y) pairs: pair 0 is the head, pairs 1 to 3 trail behind it.
     */
    private int[] points;

    private int[] segLengths;

    private int totalLength;

    private Unit target;

    /**
     * When set, aims 20 past the target's position on both axes.
     */
    private boolean chase;

    /**
     * Divides the remaining distance into a step count; a larger value means larger steps.
     */
    private int speedDiv;

    private Sprite sprite;

    private int eventId;

    private int[] eventData;

    /**
     * First sprite part; parts frameBase to frameBase + 3 draw head to tail.
     */
    private int frameBase;

    public Missile(Unit target, int x, int y, boolean chase, int speed, Sprite sprite, int eventId, int[] eventData, int part) {
        super(110, 0);
        points = new int[8];
        segLengths = new int[3];
        totalLength = 0;
        this.target = target;
        this.target.frozen = true;
        setPosition(x, y);
        this.chase = chase;
        speedDiv = speed;
        this.sprite = sprite;
        this.eventId = eventId;
        this.eventData = eventData;
        frameBase = part;
        // Cumulative distances of the trailing segments behind the head.
        for (int i = 1; i < segLengths.length + 1; i++) {
            // Example: if the first four part widths are all 30, each pass adds 10 + 10, giving
            // 20, 40 and 60, with totalLength 60.
            totalLength += sprite.getBounds(i - 1)[2] / 3 + sprite.getBounds(i)[2] / 3;
            segLengths[i - 1] += totalLength;
        }
        // Every point starts at the launch spot, so the trail unfolds as the head moves away.
        for (int i = 0; i < points.length; i += 2) {
            points[i] = x;
            points[i + 1] = y;
        }
        targetable = false;
        setActive(true);
    }

    @Override
    public int[] getBounds(int[] temp) {
        // A square at the head, sized to cover the whole trail plus 10.
        temp[0] = getX();
        temp[1] = getY();
        temp[2] = totalLength + 10;
        temp[3] = totalLength + 10;
        return temp;
    }

    @Override
    public void drawSelf(Graphics g, int originX, int originY) {
        // Tail first, so the head is painted on top.
        for (int i = 3; i >= 0; i--) {
            sprite.drawPart(g, frameBase + i, frame,
                    points[i * 2] - originX, points[i * 2 + 1] - originY);
        }
    }

    @Override
    public void updateItems() {
        int targetX = target.getX();
        int targetY = target.getY();
        if (chase) {
            targetX += 20;
            targetY += 20;
        }
        int dis = GeoMath.distance(getX(), getY(), targetX, targetY);
        if (dis < 5) {
            // The event fires only when eventId is nonzero.
            if (eventId != 0) {
                target.dispatcher.runCall(eventId, eventData);
            }
            target.frozen = false;
            ObjectRegistry.destroy(this);
        } else {
            // Steps left = max(dis, speedDiv) / speedDiv. Example: dis 100 and speedDiv 10 give 10
            // steps, so a 60 by 80 offset moves 6 and 8 this tick; dis 7 clamps to one step and
            // covers the whole offset.
            if (dis < speedDiv) {
                dis = speedDiv;
            }
            dis /= speedDiv;
            int dx = (targetX - getX()) / dis;
            int dy = (targetY - getY()) / dis;
            // Integer division can zero both deltas near the end; signum then moves one unit per
            // axis so the head still arrives.
            if (dx == 0 && dy == 0) {
                dx = Integer.signum(targetX - getX());
                dy = Integer.signum(targetY - getY());
            }
            setPosition(getX() + dx, getY() + dy);
            // hd is the length of this tick's step; scaling each trail distance by dx / hd and dy
            // / hd puts the trail straight behind the head along the direction just travelled.
            int hd = GeoMath.distance(getX(), getY(), points[0], points[1]);
            points[0] = getX();
            points[1] = getY();
            for (int i = 2; i < points.length; i += 2) {
                points[i] = getX() - segLengths[(i - 2) / 2] * dx / hd;
                points[i + 1] = getY() - segLengths[(i - 2) / 2] * dy / hd;
            }
            frame++;
            // Loops over the frames of part frameBase.
            if (frame >= sprite.getPartCount(frameBase)) {
                frame = 0;
            }
        }
    }
}
