/*
 * Chooses combat targets for the player among ObjectRegistry.activeList entries. Both finders skip
 * the actor and walls, and the nearest finder also skips the player's owner. Each candidate is
 * scored as distance plus its speed. Only units scoring under GameSettings.targetRange that
 * validateTarget accepts are kept. findNextTarget sorts (score, index) pairs with the inherited
 * shellSort and steps past the current target. findNearestTarget keeps a running minimum, and
 * validateTarget applies rules chosen by the unit's kind.
 */
package shaft.hud;

import com.tordetix.engine.core.GameCanvas;
import com.tordetix.map.render.ShellSorter;
import com.tordetix.motion.Sprite;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.engine.ScriptContext;
import com.tordetix.util.GeoMath;

import shaft.control.Avatar;
import shaft.control.Pillar;
import shaft.control.Unit;
import shaft.control.Wall;
import shaft.scene.GameSettings;

public class TargetSelector extends ShellSorter {

	public Sprite findNextTarget(Sprite target) {
		int maxDist = GameSettings.targetRange;
		Unit player = (Unit) GameCanvas.instance2.getActor();
		int py = player.getY();
		Unit e;
		int targetIndex = -1;
		int size = ObjectRegistry.activeList.size();
		// pairs of (distance, index)
		int[] list = new int[ObjectRegistry.activeList.size() << 1];
		int counter = 0;
		for (int i = 0; i < size; ++i) {
			e = (Unit) ObjectRegistry.activeList.elementAt(i);
			if (e == GameCanvas.instance2.getActor() || e instanceof Wall) {
				continue;
			}
			if (e == target) {
				targetIndex = i;
			}
			// Speed is added to the distance, so faster units rank farther: distance 100 with
			// speed 5 scores 105.
			int d = GeoMath.distance(player.getX(), py, e.getX(), e.getY())
					+ e.speed;
			if (d < maxDist) {
				if (validateTarget(e) != null) {
					list[counter++] = d;
					list[counter++] = i;
				}
			}
		}
		int itemCount = counter >> 1;
		int nextIndex = -1;
		if (itemCount > 0) {
			// After sorting, list[1] is taken as the index of the first pair and serves as the
			// fallback choice.
			shellSort(list, itemCount);
			if (targetIndex == -1) {
				nextIndex = list[1];
			} else {
				// pick the one after the current target, wrapping to the nearest
				for (int i = 0; i < counter; i += 2) {
					// With three candidates and the current target at pair 1, itemCount becomes 2
					// and 1 < 2, so pair 2's index (list[5]) is chosen. At pair 2 the test 2 < 2
					// fails, so the choice wraps to list[1].
					if (list[i + 1] == targetIndex) {
						--itemCount;
						if ((i >> 1) < itemCount) {
							nextIndex = list[i + 3];
						} else {
							nextIndex = list[1];
						}
						break;
					}
				}
				// A current target that is out of range or invalid was never listed, so the choice
				// falls back to the first pair.
				if (nextIndex == -1) {
					nextIndex = list[1];
				}
			}
		}
		return nextIndex == -1 ? null : (Unit) ObjectRegistry.activeList.elementAt(nextIndex);
	}

	public Sprite findNearestTarget(boolean revalidate) {
		int maxDist = GameSettings.targetRange;
		Unit player = (Unit) GameCanvas.instance2.getActor();
		Unit e;
		int targetIndex = -1;
		int py = player.getY();
		int size = ObjectRegistry.activeList.size();
		for (int i = 0; i < size; ++i) {
			e = (Unit) ObjectRegistry.activeList.elementAt(i);
			if (e == GameCanvas.instance2.getActor() || e == player.getOwner() || e instanceof Wall) {
				continue;
			}
			int d = GeoMath.distance(player.getX(), py, e.getX(), e.getY())
					+ e.speed;
			if (d < maxDist) {
				if (validateTarget(e) != null) {
					targetIndex = i;
					// Shrinking the limit means only strictly closer units replace the choice, so
					// ties keep the earlier index.
					maxDist = d;
				}
			}
		}
		return targetIndex == -1 ? null : (Unit) ObjectRegistry.activeList.elementAt(targetIndex);
	}
	
	public Sprite validateTarget(Sprite sprite) {
		Unit e, res = null;
		e = (Unit) sprite;
		if (e == null || !e.targetable) {
			return null;
		}
		// Kind 1 needs the avatar's map and zone and must not be both invincible and neutral. Kind
		// 2 needs a nonzero team and no invincibility.
		switch (e.getKind()) {
		case 1:
			res = Avatar.instance.getMapId() == e.getMapId()
			&& Avatar.instance.getZoneId() == e.getZoneId() 
			&& (!e.invincible || !e.neutral) ? e : null;
			break;
		case 2:
			res = e.team != 0
			&& !e.invincible ? e : null;
			break;
		case 7: {
			short[] pixels = ((Pillar) e).pixels;
			if (pixels != null) {
				res = e;
				for (int i = 0; i < pixels.length; ++i) {
					// Entries of -1 are skipped. Any other entry whose context is missing or in
					// state 0 or 2 falls through to res = null, and later entries never restore
					// it.
					switch (pixels[i]) {
					default:
						ScriptContext sc = ScriptContext.find(pixels[i], false);
						if (sc != null) {
							if (sc.state != 2
									&& sc.state != 0) {
								break;
							}
						}
						res = null;
					case -1:
						break;
					}
				}
			}
			}
			break;
		case 35:
			// Kind 35 also excludes the avatar's parent2, while kind 33 needs only the same map
			// and zone. Every other kind is accepted as is.
			res = Avatar.instance.getMapId() == e.getMapId()
			&& Avatar.instance.getZoneId() == e.getZoneId() 
			&& Avatar.instance.parent2 != e ? e : null;
			break;
		case 33:
			res = Avatar.instance.getMapId() == e.getMapId()
			&& Avatar.instance.getZoneId() == e.getZoneId() ? e : null;
			break;
		default:
			res = e;
			break;
		}
		return res;
	}
	
}
