/*
 * Moves its owner sprite along a list of pixel waypoints; each advance() steers the navigator
 * toward the first waypoint and drops it once reached. startPath() fills the list from the map's
 * cell path. A target id makes the walk stop within tolerance of that sprite and, when looping,
 * replan as the sprite moves. reset() clears the walk and, through resetQueued(), the owner's
 * separate queue of pending moves, which advanceQueued() walks the same way.
 */
package com.tordetix.motion;

import com.tordetix.map.render.MapRenderer;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.util.GeoMath;

import java.util.Vector;

public class PathWalker
{
	public Sprite owner;

	public boolean hasPath;

	/**
	 * Holds the sprite to follow, or -1 when walking to a fixed point.
	 */
	protected int targetId;

	/**
	 * Holds the stop distance to the reference point; 0 turns the early stop off.
	 */
	public int tolerance;

	public int[] waypointIds;

	protected int speed;

	protected Vector waypoints = new Vector();

	/**
	 * Holds the last waypoint handed to the navigator, so moveTo is sent only when the waypoint
	 * changes.
	 */
	protected short[] lastPoint;

	protected boolean looping;

	public PathWalker(Sprite owner)
	{
		this.owner = owner;
	}

	/**
	 * The reference point is the final waypoint, or the target's current position while the target
	 * exists. Within tolerance of it the walk ends at once. Otherwise a reached first waypoint is
	 * dropped and the next one is tried in the same call.
	 */
	public void advance()
	{
		if (this.waypoints.size() > 0)
		{
			short[] dest = (short[]) this.waypoints.lastElement();
			short[] ref = { dest[0], dest[1] };

			if (this.targetId != -1)
			{
				Sprite target = ObjectRegistry.findById(this.targetId);

				if (target != null)
				{
					ref[0] = (short) target.getX();
					ref[1] = (short) target.getY();
				}
			}

			if (this.tolerance > 0 && GeoMath.distance(this.owner.getX(),this.owner.getY(),ref[0],ref[1]) <= this.tolerance)
			{
				this.owner.navigator.arrive(true);
				this.waypoints.removeAllElements();
			}
			else
			{
				dest = (short[]) this.waypoints.firstElement();

				if (this.owner.getX() == dest[0] && this.owner.getY() == dest[1])
				{
					this.waypoints.removeElementAt(0);
					advance();
					return;
				}

				if (this.lastPoint == null || this.lastPoint[0] != dest[0] || this.lastPoint[1] != dest[1])
				{
					this.owner.navigator.moveTo(dest[0],dest[1],this.speed);
					this.lastPoint = dest;
				}
			}
		}

		if (this.waypoints.size() == 0)
			if (!this.looping)
			{
				// The ids are kept before reset() clears them, then sent with command 10120 after
				// onUpdate.
				int[] ids = this.waypointIds;
				reset();
				this.owner.onUpdate();

				if (ids != null)
					this.owner.sendCommand(10120,ids);
			}
			else if (this.targetId != -1)
			{
				// While looping after a target with no waypoints left, the walk replans from the
				// owner's position if the target is more than tolerance away, and stops if the
				// target is gone.
				short[] last;

				if (this.waypoints.size() > 0)
					last = (short[]) this.waypoints.lastElement();
				else
					last = new short[] { (short) this.owner.getX(), (short) this.owner.getY() };

				Sprite target = ObjectRegistry.findById(this.targetId);

				if (target != null && GeoMath.distance(last[0],last[1],target.getX(),target.getY()) > this.tolerance)
					startPath(this.owner.getX(),this.owner.getY(),target.getX(),target.getY(),this.tolerance,this.speed,this.targetId,
							this.waypointIds,this.looping);
				else if (target == null)
					reset();
			}
			else
				reset();
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	/**
	 * Returns false without change when the owner has properties or no map exists. After reset it
	 * returns false if findPath gives null, though a looping request has already set hasPath and
	 * looping by then.
	 */
	public boolean startPath(int srcX,int srcY,int destX,int destY,int tol,int step,int target,int[] ids,boolean looping)
	{
		if (this.owner.properties.size() > 0 || MapRenderer.instance == null)
			return false;

		reset();
		// Converts pixels to collision cells: with 8-pixel cells, x 40 is column 5.
		int fromCol = srcX / MapRenderer.instance.data.cellWidth;
		int fromRow = srcY / MapRenderer.instance.data.cellHeight;
		int toCol = destX / MapRenderer.instance.data.cellWidth;
		int toRow = destY / MapRenderer.instance.data.cellHeight;
		int strategy = 2;

		if (this.owner.isFlying())
			strategy = 4;

		// Without autoPosition an empty path is used, so the waypoints are just the start and end
		// points.
		short[][] path = this.owner.autoPosition ? MapRenderer.instance.findPath(fromCol,fromRow,toCol,toRow,(byte) strategy)
				: new short[0][];

		if (looping)
		{
			this.hasPath = true;
			this.looping = true;
		}

		if (path != null)
		{
			this.hasPath = true;
			this.tolerance = tol;
			this.speed = step;
			this.targetId = target;
			this.lastPoint = null;
			this.waypointIds = ids;

			// The first and last cells are replaced by the exact start and destination pixels, so
			// only cells 1 to length-2 become cell centres.
			this.waypoints.addElement(new short[] { (short) srcX, (short) srcY });

			// intermediate tiles are walked through their centres
			for (int i = 1; i < path.length - 1; i++)
			{
				// With 8-pixel cells, cell (3,5) gives (28,44).
				int px = path[i][0] * MapRenderer.instance.data.cellWidth + MapRenderer.instance.data.cellWidth / 2;
				int py = path[i][1] * MapRenderer.instance.data.cellHeight + MapRenderer.instance.data.cellHeight / 2;
				this.waypoints.addElement(new short[] { (short) px, (short) py });
			}

			this.waypoints.addElement(new short[] { (short) destX, (short) destY });
			return true;
		}

		return false;
	}

	/**
	 * Speed returns to the owner's move speed, and the navigator is told to arrive with the
	 * inverse of moveEnabled.
	 */
	public void reset()
	{
		this.hasPath = false;
		this.looping = false;
		this.tolerance = 0;
		this.targetId = -1;
		this.speed = this.owner.getMoveSpeed();
		this.waypoints.removeAllElements();
		this.lastPoint = null;
		this.waypointIds = null;
		this.owner.navigator.arrive(!this.owner.moveEnabled);
		resetQueued();
	}

	/**
	 * Walks owner.pendingMoves the way advance() walks the waypoints, with lastTarget preventing
	 * repeated moveTo calls; once the queue is empty its state is reset.
	 */
	public void advanceQueued()
	{
		if (this.owner.pendingMoves.size() > 0)
		{
			int[] pos = (int[]) this.owner.pendingMoves.firstElement();

			if (this.owner.getX() == pos[0] && this.owner.getY() == pos[1])
			{
				this.owner.pendingMoves.removeElementAt(0);
				advanceQueued();
				return;
			}

			if (this.owner.lastTarget == null || this.owner.lastTarget[0] != pos[0] || this.owner.lastTarget[1] != pos[1])
			{
				this.owner.navigator.moveTo(pos[0],pos[1],this.owner.queuedSpeed);
				this.owner.lastTarget = pos;
			}
		}

		if (this.owner.pendingMoves.size() == 0)
			resetQueued();
	}

	/**
	 * Also clears trackingPath and restores queuedSpeed to the owner's move speed.
	 */
	public void resetQueued()
	{
		this.owner.pendingMoves.removeAllElements();
		this.owner.lastTarget = null;
		this.owner.trackingPath = false;
		this.owner.queuedSpeed = this.owner.getMoveSpeed();
	}
}
