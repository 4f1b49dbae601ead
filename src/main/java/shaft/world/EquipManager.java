/*
 * Tracks equipment resource names, each with a level, in a static table whose size is bounded by
 * cacheMax and counted by cacheCount. add raises or records a level. When the table is full, add
 * evicts the lowest-level entry only if the new level is higher, first unequipping that resource
 * from each GameSpriteEx that AnimateCache lists as its owner. remove drops a name only when
 * AnimateCache reports at most one owner.
 */
package shaft.world;

import com.tordetix.core.animate.AnimateCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import shaft.sprite.GameSpriteEx;

// 装备资源Cache管理
public class EquipManager {

	public static int cacheMax=100;
	public static int cacheCount=0;
	
	private static Hashtable cache = new Hashtable(cacheMax);
	
	public static boolean add(String name, int level) {
		boolean result = true;
		Integer lv = (Integer)cache.get(name);
		if (lv != null) {
			//Cache中已经存在
			int i = lv.intValue() >= level ? lv.intValue() + 1 : level;
			cache.put(name, new Integer(i));
		} else {
			if (cacheCount < cacheMax) {
				//Cache没有满
				cache.put(name, new Integer(level));
				cacheCount++;
			} else {
				//找到级别最低的装备
				String miniLevelName = null;
				// 1000 is the starting bound, so entries at level 1000 or above are never picked
				// as the lowest.
				int miniLevel = 1000;
				for (Enumeration keys = cache.keys();keys.hasMoreElements();) {
					String key = (String)keys.nextElement();
					Integer tmpLevel = (Integer)cache.get(key);
					if (tmpLevel.intValue() < miniLevel) {
						miniLevelName = key;
						miniLevel = tmpLevel.intValue();
					}
					
				}
				// The comparison is strict, so a new level equal to the lowest is refused and add
				// returns false.
				if (level > miniLevel) {
					//将添加的装备高于其中等级最低的,换掉该等级最低的装备资源
					
					//取下该资源对应的部件
					Vector owners = AnimateCache.getResourceOwner(miniLevelName);
					for (int i=0; i<owners.size(); i++) {
						Object obj = owners.elementAt(i);
						if (obj instanceof GameSpriteEx) {
							GameSpriteEx sprite = (GameSpriteEx)obj;
							String partName = sprite.getPartName(miniLevelName);
							sprite.unequip(partName);
						}
					}

					//替换资源
					if (cacheCount >= cacheMax) {
						cache.remove(miniLevelName);
						cacheCount--;
					}
					cache.put(name, new Integer(level));
					cacheCount++;
				} else {
					//比所有的装备资源等级都低，不允许装备
					result = false;
				}
			}
		}
		return result;
	}
	
	public static void remove(String name) {
		Integer lv = (Integer)cache.get(name);
		if (lv != null) {
			Vector owners = AnimateCache.getResourceOwner(name);
			// A name whose owner list is null or has more than one owner stays in the table.
			if (owners != null && owners.size() <= 1) {
				cache.remove(name);
				cacheCount--;
			}
		}
	}
	
}
