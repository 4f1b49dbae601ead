/*
 * Moves a sprite along straight legs at a speed in pixels per second, placing it by linear
 * interpolation on GameClock time. moveTo sets the start to the sprite's position and picks a
 * target, sometimes splitting the trip into a catch-up leg plus a queued lead leg. startMoving
 * then fixes distance, start time and deadline. tick sets the position and calls arrive at the
 * target cell or deadline, and arrive either starts the queued leg or stops.
 */
package com.tordetix.motion;

import com.tordetix.engine.AppConfig;
import com.tordetix.engine.GameClock;
import com.tordetix.util.GeoMath;

/**
 * Moves the owner sprite from a start point to a target over time, in two legs when a lead point
 * is queued.
 */
public class Navigator {
    public Sprite owner;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int speed;
    public int startTime;
    public int deadline;
    public int distance;
    public int angle;
    public int leadX;
    public int leadY;
    public int leadSpeed;
    public boolean leading = false;
    public boolean moving;
    public boolean retreat = false;

    /**
     * Returns the facing angle toward the target. At zero distance the start time and deadline
     * stay as they were.
     */
    public int startMoving() {
        this.distance = GeoMath.distance(this.startX, this.startY, this.targetX, this.targetY);
        int angle = GeoMath.directionOf(this.startX, this.startY, this.targetX, this.targetY, this.owner.allowVertical);
        if (this.distance > 0) {
            this.startTime = GameClock.elapsedMillis();
            this.deadline = this.startTime;
            setSpeed(this.speed);
        }
        return angle;
    }

    public void setSpeed(int speedPerSecond) {
        this.speed = speedPerSecond;
        // Speed zero means no deadline, so tick never forces arrival.
        if (this.speed == 0) {
            this.deadline = Integer.MAX_VALUE;
        } else {
            // Travel time rounded up by about a millisecond: distance 100 at speed 30 gives
            // (100000 + 30) / 30 = 3334 ms after startTime.
            this.deadline = this.startTime + (((this.distance * 1000) + this.speed) / this.speed);
        }
    }

    public void moveTo(int targetX, int targetY, int speedPerSecond) {
        moveTo(targetX, targetY, false, 0, 0, speedPerSecond, false, -1);
    }

    /**
     * A locked owner ignores the call. The bonus path runs only when applyBonus is set,
     * packedTarget is negative and AppConfig.keepGoingDistance is positive.
     */
    public void moveTo(int targetX, int targetY, boolean applyBonus, int angle, int startMs, int speed, boolean updateAngle, int packedTarget) {
        if (this.owner.locked) {
            return;
        }
        if (!applyBonus || packedTarget >= 0 || AppConfig.keepGoingDistance <= 0) {
            this.startX = this.owner.getX();
            this.startY = this.owner.getY();
            // A packedTarget of 0 uses the explicit coordinates; 6553650 = 100 * 65536 + 50 gives
            // x 100, y 50.
            if (packedTarget > 0) {
                // high 16 bits hold x, low 16 bits hold y
                this.targetX = (packedTarget >> 16) & 65535;
                this.targetY = 65535 & packedTarget;
            } else {
                this.targetX = targetX;
                this.targetY = targetY;
            }
            this.speed = speed;
            this.leading = false;
        } else {
            int elapsedMs = GameClock.elapsedMillis() - startMs;
            int bonusPixels = AppConfig.keepGoingDistance;
            int bonusOriginX = targetX;
            int bonusOriginY = targetY;
            // Projects the point along angle by the distance covered since startMs. Dividing by
            // 10000 treats the trig values as fixed-point at that scale, and the long cast keeps
            // the product within range.
            if (elapsedMs > 0) {
                int leadPixels = elapsedMs * speed / 1000;
                bonusOriginX += (int) ((GeoMath.cos(angle) * ((long) leadPixels)) / 10000);
                bonusOriginY += (int) ((GeoMath.sin(angle) * ((long) leadPixels)) / 10000);
            }
            int distanceToBonusOrigin = GeoMath.distance(this.owner.getX(), this.owner.getY(), bonusOriginX, bonusOriginY);
            if (distanceToBonusOrigin == 0) {
                this.startX = this.owner.getX();
                this.startY = this.owner.getY();
                this.targetX = bonusOriginX + ((int) ((GeoMath.cos(angle) * ((long) bonusPixels)) / 10000));
                this.targetY = bonusOriginY + ((int) ((GeoMath.sin(angle) * ((long) bonusPixels)) / 10000));
                this.speed = speed;
                this.leading = false;
            } else {
                // Two legs: first reach where the moving point will be after catchUpMs, then go on
                // to the lead point at the given speed. Example: 60 px away with max speed 120
                // gives catchUpMs 500, and the point moves 60 px further in that time.
                int maxSpeed = Math.max(this.speed, speed);
                int catchUpMs = Math.max(1, distanceToBonusOrigin * 1000 / maxSpeed);
                int bonusCatchUpPixels = speed * catchUpMs / 1000;
                int catchUpX = bonusOriginX + ((int) ((GeoMath.cos(angle) * ((long) bonusCatchUpPixels)) / 10000));
                int catchUpY = bonusOriginY + ((int) ((GeoMath.sin(angle) * ((long) bonusCatchUpPixels)) / 10000));
                int catchUpBonusSpeed = GeoMath.distance(this.owner.getX(), this.owner.getY(), catchUpX, catchUpY) * 1000 / catchUpMs;
                this.startX = this.owner.getX();
                this.startY = this.owner.getY();
                this.targetX = catchUpX;
                this.targetY = catchUpY;
                this.speed = catchUpBonusSpeed;
                // The lead point is measured from the projected origin, not from the catch-up
                // point.
                this.leadX = bonusOriginX + ((int) ((GeoMath.cos(angle) * ((long) bonusPixels)) / 10000));
                this.leadY = bonusOriginY + ((int) ((GeoMath.sin(angle) * ((long) bonusPixels)) / 10000));
                this.leadSpeed = speed;
                this.leading = true;
            }
        }
        if (updateAngle) {
            // Folds a negative angle into range: -30 becomes 330, and -720 becomes 360, then 0.
            if (angle < 0) {
                angle += (((-angle) / 360) + 1) * 360;
            }
            this.angle = angle % 360;
        }
        this.moving = true;
        int facing = startMoving();
        this.owner.updateState(facing, true, false);
    }

    public void arrive(boolean allowFrameChange) {
        // Starts the queued leg from where the sprite stopped, keeping its current direction
        // rather than the angle startMoving returns.
        if (this.leading) {
            this.startX = this.owner.getX();
            this.startY = this.owner.getY();
            this.targetX = this.leadX;
            this.targetY = this.leadY;
            this.speed = this.leadSpeed;
            this.leading = false;
            this.moving = true;
            startMoving();
            this.owner.setState(this.owner.getDirection());
            this.owner.updateState(this.owner.getDirection(), true, false);
            return;
        }
        this.moving = false;
        if (this.retreat) {
            this.owner.setDirection(this.owner.getDirection());
            this.owner.setState(this.owner.getDirection());
        }
        if (allowFrameChange && this.owner != null) {
            this.owner.updateState(this.owner.getDirection(), false, false);
        }
    }

    public void tick() {
        if (GameClock.elapsedMillis() <= this.deadline && !this.owner.locked) {
            // Arrival is tested per 5-pixel cell: x 103 and target 104 both give cell 20, so the
            // sprite snaps the rest of the way.
            if ((this.owner.getX() / 5) == (this.targetX / 5) && (this.owner.getY() / 5) == (this.targetY / 5)) {
                this.owner.setPosition(this.targetX, this.targetY);
                arrive(true);
                return;
            }
            // Re-anchors the leg each tick, so a later nonzero speed interpolates from here.
            if (this.speed == 0) {
                this.startTime = GameClock.elapsedMillis();
                this.startX = this.owner.getX();
                this.startY = this.owner.getY();
                return;
            }
            // Computes the position 50 ms ahead of the clock. Example: from (0,0) toward (100,0)
            // at speed 100, with 450 ms elapsed, this gives 500 ms and 50 px, so x = 50.
            int elapsedMs = (GameClock.elapsedMillis() - this.startTime) + 50;
            int deltaX = this.targetX - this.startX;
            int deltaY = this.targetY - this.startY;
            int elapsedPixelDistance = elapsedMs * this.speed / 1000;
            int interpolatedX = this.distance == 0 ? this.targetX : deltaX * elapsedPixelDistance / this.distance + this.startX;
            int interpolatedY = this.distance == 0 ? this.targetY : elapsedPixelDistance * deltaY / this.distance + this.startY;
            this.owner.setPosition(interpolatedX, interpolatedY);
            return;
        }
        this.owner.setPosition(this.targetX, this.targetY);
        arrive(true);
    }
}
