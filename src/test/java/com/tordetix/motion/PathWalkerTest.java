package com.tordetix.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.PortTestRunner;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.map.render.MapFixture;
import com.tordetix.map.render.MapRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import shaft.control.Avatar;

@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathWalkerTest {

	@Test
	public void theAvatarWalksAPathFoundAroundABlockedTileToItsGoal() throws Exception {
		MapFixture.enter(96, 64);
		// the avatar, put in play by the scripts, west of the blocked tile (x 64-79, y 48-63)
		Avatar avatar = Avatar.create(1, "me");
		avatar.active = true;
		avatar.setPosition(40, 56);
		// a walk to the tile's east side at 200 px/s, as syscall 22172 starts it
		assertTrue(SpriteHelper.startMove(avatar, 0, 104, 56, 200, null, false));
		// the path turns under the tile: its waypoints are the start, two cell centres, the goal
		assertEquals(4, avatar.animator.waypoints.size());
		assertEquals(68, ((short[]) avatar.animator.waypoints.elementAt(1))[1]);

		// frame by frame the avatar goes round the tile, never on it, and stops at the goal
		byte[][] cells = MapRenderer.instance.data.collisionGrid;
		boolean passedUnder = false;
		int frames = 0;
		while (avatar.animator.hasPath && frames++ < 100) {
			GameCanvas.instance2.onUpdate();
			assertTrue(cells[avatar.getY() / 8][avatar.getX() / 8] != 0);
			passedUnder |= avatar.getX() >= 64 && avatar.getX() < 80;
			Thread.sleep(20);
		}
		assertTrue(passedUnder && frames > 5);
		assertEquals(104, avatar.getX());
		assertEquals(56, avatar.getY());
		assertFalse(avatar.navigator.moving);
	}
}
