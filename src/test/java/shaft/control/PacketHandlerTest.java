/*
 * Feeds server packets through the test rig and checks that units appear in ObjectRegistry, move,
 * change and are removed. Each rig.send passes an opcode and its fields in order, and rig.frames
 * is given a condition to wait on across frames.
 */
package shaft.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.PortTestRunner;
import com.tordetix.engine.ObjectRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;

import shaft.GameRig;

@RunWith(PortTestRunner.class)
public class PacketHandlerTest extends GameRig.Case {
	@Test
	public void serverPacketsMakeMoveUpdateAndRemoveUnits() throws Exception {
		// another player named Bob walking at 200 px/s, and a monster of team 3
		rig.send(1643, 7, (byte) 1, (short) 100, (short) 120, (byte) 0, (byte) 0, 1 << 8 | 1 << 12, "Bob", (short) 200);
		rig.send(1644, (byte) 1, 9, (byte) 2, (short) 300, (short) 200, (byte) 0, (byte) 0, 42, (byte) 5, (byte) 0, 1 << 13,
				(byte) 3);
		assertTrue(rig.frames(() -> ObjectRegistry.findById(9) != null));
		Unit bob = (Unit) ObjectRegistry.findById(7);
		assertTrue(bob instanceof Ally);
		assertEquals("Bob", bob.getName2());
		assertEquals(200, bob.getMoveSpeed());
		assertEquals(100, bob.getX());
		assertEquals(120, bob.getY());
		Chest chest = (Chest) ObjectRegistry.findById(9);
		assertEquals(2, chest.getKind());
		assertEquals(42, chest.ownerId);
		assertEquals(3, chest.team);
		assertEquals(300, chest.getX());

		// Bob walks to (200, 120) over frames; the monster jumps
		rig.send(1639, 7, (short) 200, (short) 120);
		rig.send(1686, 9, (short) 320, (short) 210);
		assertTrue(rig.frames(() -> chest.getX() == 320));
		assertEquals(210, chest.getY());
		assertTrue(bob.navigator.moving);
		// Bob is checked in the frame where the monster has already landed, so his move is still
		// in progress rather than done at once.
		assertTrue(bob.getX() < 200);
		assertTrue(rig.frames(() -> bob.getX() == 200 && !bob.navigator.moving));
		assertEquals(120, bob.getY());

		// an update renames Bob and changes the monster's team
		rig.send(1646, 7, 1 << 8, "Robert");
		rig.send(1646, 9, 1 << 13, (byte) 0);
		assertTrue(rig.frames(() -> chest.team == 0));
		assertEquals("Robert", bob.getName2());

		// removal takes both units out of the world; the avatar stays
		rig.send(1641, 7);
		rig.send(1642, (byte) 2, 9, 1);
		assertTrue(rig.frames(() -> ObjectRegistry.findById(7) == null && ObjectRegistry.findById(9) == null));
		// Only the avatar, with id 1, remains active.
		assertEquals(1, ObjectRegistry.activeList.size());
		assertEquals(Avatar.instance, ObjectRegistry.findById(1));
	}
}
