package shaft.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.tordetix.android.PortTestRunner;
import com.tordetix.network.Packet;
import com.tordetix.util.GeoMath;

import org.junit.Test;
import org.junit.runner.RunWith;

import shaft.GameRig;

/** On MapFixture's map, whose tile at column 4, row 3 (x 64-79, y 48-63) is blocked. */
@RunWith(PortTestRunner.class)
public class AutoMoveControllerTest extends GameRig.Case {
	private void key(int action, int code) {
		rig.getView().dispatchKeyEvent(new KeyEvent(action, code));
	}

	private static boolean onBlockedTile(Unit unit) {
		return unit.getX() >= 64 && unit.getX() < 80 && unit.getY() >= 48 && unit.getY() < 64;
	}

	@Test
	public void theAvatarWalksByKeysAndReportsItsPosition() throws Exception {
		rig.enterMap(72, 100);
		Avatar avatar = Avatar.instance;

		// up stops below the blocked tile
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(rig.frames(() -> avatar.getY() < 70));
		for (int i = 0; i < 10; i++) {
			rig.frame();
		}
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
		int y = avatar.getY();
		assertTrue(y >= 64);
		assertEquals(72, avatar.getX());

		// right walks on until the key is let go, and the position goes to the server
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(rig.frames(() -> avatar.getX() > 110));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		rig.frame();
		assertFalse(avatar.isWalking());
		int x = avatar.getX();
		rig.frame();
		assertEquals(x, avatar.getX());
		Packet report;
		do {
			report = rig.receive(1638);
		} while (report != null && report.getShort() != x);
		assertEquals(y, report.getShort());
	}

	@Test
	public void autoMoveWalksAroundTheBlockedTileToTheTargetAndCancels() throws Exception {
		rig.enterMap(40, 56);
		Avatar avatar = Avatar.instance;
		Chest target = new Chest(9);
		target.setPosition(120, 56);

		// as syscall 21045 asks: a path is found and the server told
		assertTrue(AutoMoveController.instance.tryTarget(9));
		assertEquals(9, rig.receive(1687).getInt());
		boolean[] crossed = { false };
		assertTrue(rig.frames(() -> {
			crossed[0] |= onBlockedTile(avatar);
			return GeoMath.distance(avatar.getX(), avatar.getY(), 120, 56) <= 20;
		}));
		assertFalse(crossed[0]);
		assertEquals(9, AutoMoveController.pendingItemId);

		// as syscall 21048 asks: the approach ends and the server is told
		AutoMoveController.instance.cancelPending(true);
		assertNotNull(rig.receive(1688));
		assertEquals(0, AutoMoveController.pendingItemId);
		assertNull(AutoMoveController.pendingItemName);
	}
}
