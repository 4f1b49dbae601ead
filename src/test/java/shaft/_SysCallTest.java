package shaft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.PortTestRunner;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.engine.GameScreen;
import com.tordetix.map.render.MapFixture;
import com.tordetix.map.render.MapRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;

import shaft.control.AutoMoveController;
import shaft.control.Avatar;
import shaft.scene.WorldView;

@RunWith(PortTestRunner.class)
public class _SysCallTest extends GameRig.Case {
	@Test
	public void theMapChangeLoadsTheMapAndPlacesTheAvatar() throws Exception {
		// 20629 to a map not loaded: its package is downloaded, loaded, and the world told (10122)
		rig.enterMap(40, 100);
		GameScreen screen = rig.midlet.getCurrentScreen();
		assertEquals(MapFixture.MAP_ID, screen.getLevel().id);
		assertTrue(screen.renderer instanceof WorldView);
		assertSame(screen.renderer, MapRenderer.instance);
		assertEquals(MapFixture.MAP_ID, rig.receive(133).getInt());
		Avatar avatar = Avatar.instance;
		assertEquals(MapFixture.MAP_ID, avatar.getMapId());
		assertEquals(40, avatar.getX());
		assertEquals(100, avatar.getY());
		assertEquals(40, AutoMoveController.instance.lastX);

		// 20629 within the loaded map only moves the avatar
		rig.world().invoke("Enter", new Object[] { MapFixture.MAP_ID, 120, 150 });
		assertEquals(2, ScriptRunner.getIntVariable("varEntered"));
		assertEquals(120, avatar.getX());
		assertEquals(150, avatar.getY());
		assertSame(screen.renderer, MapRenderer.instance);
	}
}
