package shaft.hud;

import static org.junit.Assert.assertSame;

import android.view.KeyEvent;

import com.tordetix.android.PortTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import shaft.GameRig;
import shaft.control.AutoMoveController;
import shaft.control.Ally;
import shaft.control.Avatar;
import shaft.control.Chest;
import shaft.control.Unit;
import shaft.control.Wall;

@RunWith(PortTestRunner.class)
public class TargetSelectorTest extends GameRig.Case {
	private static Unit place(Unit unit, int x, int y, int team) {
		unit.setPosition(x, y);
		unit.team = team;
		return unit;
	}

	/** A step left: the walking avatar looks for a target. */
	private void step() {
		rig.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		rig.frame();
		rig.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		rig.frame();
	}

	@Test
	public void theNearestTargetIsSelectedAndTheSelectionMovesOn() throws Exception {
		rig.enterMap(100, 100);
		// nearer than the targets: a wall, and a monster of no team; farther than the range: one more
		place(new Wall(20), 105, 100, 0);
		place(new Chest(21), 110, 100, 0);
		Unit first = place(new Chest(22), 130, 100, 1);
		Unit second = place(new Ally(23), 100, 145, 0);
		Unit third = place(new Chest(24), 160, 100, 2);
		place(new Chest(25), 100, 290, 1);

		step();
		assertSame(first, Avatar.instance.target);
		// as syscall 20611 asks: on to the next nearest, then round again
		AutoMoveController.instance.restoreTarget();
		assertSame(second, Avatar.instance.target);
		AutoMoveController.instance.restoreTarget();
		assertSame(third, Avatar.instance.target);
		AutoMoveController.instance.restoreTarget();
		assertSame(first, Avatar.instance.target);

		// a target out of range is dropped for the nearest one
		first.setPosition(300, 100);
		step();
		assertSame(second, Avatar.instance.target);
		second.setPosition(100, 300);
		AutoMoveController.instance.restoreTarget();
		assertSame(third, Avatar.instance.target);
	}
}
