package shaft.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.PortTestRunner;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.network.Packet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import shaft.GameRig;

@RunWith(PortTestRunner.class)
public class PacketHandlerTest {
	private GameRig rig;

	@After
	public void tearDown() throws Exception {
		rig.close();
	}

	@Test
	public void serverPacketsMakeMoveUpdateAndRemoveUnits() throws Exception {
		rig = GameRig.start();

		// another player named Bob walking at 200 px/s, and a monster of team 3
		Packet player = new Packet(1643);
		player.putInt(7);
		player.putByte((byte) 1);
		player.putShort((short) 100);
		player.putShort((short) 120);
		player.putByte((byte) 0);
		player.putByte((byte) 0);
		player.putInt(1 << 8 | 1 << 12);
		player.putString("Bob");
		player.putShort((short) 200);
		rig.send(player);
		Packet monster = new Packet(1644);
		monster.putByte((byte) 1);
		monster.putInt(9);
		monster.putByte((byte) 2);
		monster.putShort((short) 300);
		monster.putShort((short) 200);
		monster.putByte((byte) 0);
		monster.putByte((byte) 0);
		monster.putInt(42);
		monster.putByte((byte) 5);
		monster.putByte((byte) 0);
		monster.putInt(1 << 13);
		monster.putByte((byte) 3);
		rig.send(monster);
		assertTrue(rig.frames(() -> ObjectRegistry.findById(9) != null));
		Unit bob = (Unit) ObjectRegistry.findById(7);
		assertTrue(bob instanceof Ally);
		assertEquals("Bob", bob.getName2());
		assertEquals(200, bob.getTextMode());
		assertEquals(100, bob.getWidth());
		assertEquals(120, bob.getHeight());
		Chest chest = (Chest) ObjectRegistry.findById(9);
		assertEquals(2, chest.getKind());
		assertEquals(42, chest.ownerId);
		assertEquals(3, chest.team);
		assertEquals(300, chest.getWidth());

		// Bob walks to (200, 120) over frames; the monster jumps
		Packet walk = new Packet(1639);
		walk.putInt(7);
		walk.putShort((short) 200);
		walk.putShort((short) 120);
		rig.send(walk);
		Packet jump = new Packet(1686);
		jump.putInt(9);
		jump.putShort((short) 320);
		jump.putShort((short) 210);
		rig.send(jump);
		assertTrue(rig.frames(() -> chest.getWidth() == 320));
		assertEquals(210, chest.getHeight());
		assertTrue(bob.skin.moving);
		assertTrue(bob.getWidth() < 200);
		assertTrue(rig.frames(() -> bob.getWidth() == 200 && !bob.skin.moving));
		assertEquals(120, bob.getHeight());

		// an update renames Bob and changes the monster's team
		Packet rename = new Packet(1646);
		rename.putInt(7);
		rename.putInt(1 << 8);
		rename.putString("Robert");
		rig.send(rename);
		Packet team = new Packet(1646);
		team.putInt(9);
		team.putInt(1 << 13);
		team.putByte((byte) 0);
		rig.send(team);
		assertTrue(rig.frames(() -> chest.team == 0));
		assertEquals("Robert", bob.getName2());

		// removal takes both units out of the world; the avatar stays
		Packet gone = new Packet(1641);
		gone.putInt(7);
		rig.send(gone);
		Packet many = new Packet(1642);
		many.putByte((byte) 2);
		many.putInt(9);
		many.putInt(1);
		rig.send(many);
		assertTrue(rig.frames(() -> ObjectRegistry.findById(7) == null && ObjectRegistry.findById(9) == null));
		assertEquals(1, ObjectRegistry.activeList.size());
		assertEquals(Avatar.instance, ObjectRegistry.findById(1));
	}
}
