/*
 * Base class for a game world that owns the current map, its view and the pending map switch, and
 * gives the script VM its data and a command callback. A map change goes through setNextMap and
 * then loadMap, which destroys removable sprites, loads the map from gamePackage, swaps the view
 * through setCurrentMap and calls the loadMapFinished hook. collisionWorld limits a move first
 * against boxes that lie outside the map edges, which getWorldCollisionBox builds lazily and each
 * load resets, and then against the map's own collision data. Subclasses supply init and may
 * override spriteCanRemove, draw and loadMapFinished.
 */
package com.tordetix.core.world;

import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.animate.IVMGameProcessor;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.map.GamePackage;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.script.GTL;
import com.tordetix.core.script.VM;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.MathUtil;
import com.tordetix.core.util.SysHashtable;
import com.tordetix.core.util.UAUtil;
import com.tordetix.core.util.XHashtable;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameWorld implements IVMGameProcessor {

	public GamePackage gamePackage;
	public GameView gameView;
	public GTL gameWorldGtl;
	public byte[] pkgData = null;
	public int playerNextMap;
	public int playerNextMapInstanceId;

	public int playerNextX;
	public int playerNextY;
	public boolean inLoading = false;
	public GameMap currentMap;
	/**
	 * Lazy cache of the four out-of-bounds boxes for currentMap; loadMap sets it to null so the
	 * next collision check rebuilds it from the new map size.
	 */
	public int[][] mapCollisionBox = null;

	public int currentAreaId = -1;
	private int[] vmData;
	private XHashtable gameData = new SysHashtable();

	protected GameWorld() {
		// Stays at -1 until setNextMap stores an instance id.
		playerNextMapInstanceId = -1;
	}

	public GameMap getCurrentMap() {
		return currentMap;
	}

	public void setCurrentMap(GameMap map) {
		this.currentMap = map;
		if (gameView != null)
		{
			gameView.destroy();
		}
		// Needs GameMIDlet.inst; the role's map id is updated only when a role exists, and pending
		// downloads are cleared before the loading-finished message names the new map.
		gameView = GameMIDlet.inst.createGameView(currentMap);
		if (GameMIDlet.inst.getRole() != null) {
			GameMIDlet.inst.getRole().setMapId(currentMap.id);
		}
        UAUtil.clearDownloads();
		UAUtil.sendLoadingFinish(currentMap.id);
	}

	public synchronized void sendCommand(int arg0, Object obj) {
		// Holds both this world's lock and the GTL's lock, so commands from different threads
		// reach the GameCommand callback one at a time; gameWorldGtl must be non-null.
		synchronized (gameWorldGtl) {
			int[] callbackParams = new int[3];
			// The callback gets three ints: a temporary VM handle for this world, the command
			// code, and a temporary handle for obj.
			callbackParams[0] = VM.makeTempObject(this);
			callbackParams[1] = arg0;
			callbackParams[2] = VM.makeTempObject(obj);
			gameWorldGtl.gtvm.callback("GameCommand", callbackParams);
		}
	}

	public abstract void init();

	@Override
	public XHashtable getHashtableData() {
		return gameData;
	}

	public void draw(Graphics g, int x, int y) throws Exception {
	}

	public void clear() {
		gamePackage = null;
		currentAreaId = -1;
		currentMap = null;
		if (gameView != null)
		{
			gameView.destroy();
		}
		gameView = null;
		// Unlike clearAllGameSprites, this clears the sprite manager without any spriteCanRemove
		// filter.
		GameSpriteManager.clear();
	}

	/**
	 * Sprites are updated before quests on every cycle.
	 */
	public void cycle() {
		GameSpriteManager.cycle();
		Quest.cycle();
	}

	public int collisionWorld(int spx, int spy, int boxWidth, int boxHeight,
			int direct, int maxDis, int initSpx, int initSpy, boolean fly) {
		int distance = maxDis;
		if ((GameView.inst != null) && (GameView.inst.mapData != null)
				&& (GameView.inst.mapData.map != null)) {
			int[] mapCollisionBox = getWorldCollisionBox(direct);
			// 第一步先将x,y 贴到地图边缘去
			if (mapCollisionBox != null) {
				// When the sprite box at (spx, spy) measures a distance of 0 or less to the
				// out-of-bounds box, the distance is measured again from the start position
				// (initSpx, initSpy).
				if (MathUtil.calculateDistance(mapCollisionBox[0],
						mapCollisionBox[1], mapCollisionBox[2],
						mapCollisionBox[3], spx, spy, boxWidth,
						boxHeight, direct) <= 0) {
					distance = MathUtil.calculateDistance(mapCollisionBox[0],
							mapCollisionBox[1], mapCollisionBox[2],
							mapCollisionBox[3], initSpx, initSpy, boxWidth,
							boxHeight, direct);
				}
			} else {
				// 处于游戏空间的两级
				distance = 0;
			}
			// The edge distance is kept within 0..maxDis before the map check; for example, 15
			// with a maxDis of 10 becomes 10.
			if (distance > maxDis) {
				distance = maxDis;
			} else if (distance < 0) {
				distance = 0;
			}
			// 第二步走地图碰撞需要走多远
			byte collide = 2;
			// Flying sprites test the map with collision value 4 instead of 2.
			if (fly)
				collide = 4;

			distance = GameView.inst.mapData.collisionMap(spx, spy, boxWidth,
					boxHeight, direct, initSpx, initSpy, distance, collide);
			maxDis = distance;
		}
		// When there is no view, map data or map, the requested maxDis comes back unchanged.
		return maxDis;
	}

	public final void loadMap() {
		try {
			clearAllGameSprites();

			if (GameConfig.animateCacheType == 1) {
				AnimateCache.clearPendingReleaseAnimate();
			}

			// Only the low 4 bits of playerNextMap pick the map; for example, 0x23 loads map 3.
			currentMap = gamePackage.loadMap(playerNextMap & 0xF);

			setCurrentMap(currentMap);
			gamePackage = null;
			currentMap.owner = null;
			// Dropping the package and the collision cache after the switch frees the package and
			// makes the next check build boxes for the new map size.
			mapCollisionBox = null;
			loadMapFinished();
		} catch (Exception e) {
			// Any failure, such as a null gamePackage, is printed and swallowed, so
			// loadMapFinished is skipped and the world may be left partly switched.
			e.printStackTrace();
		}
	}

	public void loadMapFinished() {

	}

	public final void clearAllGameSprites() {
		// 先收集再销毁，避免遍历时修改列表
		Vector needRemove = new Vector();
		for (int i = 0; i < GameSpriteManager.gameSprites.size(); i++) {
			GameSprite sprite = (GameSprite) GameSpriteManager.gameSprites
					.elementAt(i);
			if (spriteCanRemove(sprite)) {
				needRemove.addElement(sprite);
			}
		}
		for (int i = 0; i < needRemove.size(); i++) {
			GameSpriteManager.doDestorySprite((GameSprite) needRemove.elementAt(i));
		}
	}

	/**
	 * The base version returns true, so loadMap destroys every sprite unless a subclass keeps
	 * some.
	 */
	public boolean spriteCanRemove(GameSprite sprite) {
		return true;
	}

	public void setNextMap(int mapNo, int instanceId, int x, int y) {
		this.playerNextMap = mapNo;
		this.playerNextMapInstanceId = instanceId;
		this.playerNextX = x;
		this.playerNextY = y;
	}

	@Override
	public int[] getVMData() {
		return vmData;
	}

	@Override
	public void setVMData(int[] data) {
		vmData = data;
	}

	/**
	 * 按方向返回地图边界之外的碰撞框（x, y, 宽, 高），方向无效时返回null
	 * 
	 * @param direct
	 * @return
	 */
	private int[] getWorldCollisionBox(int direct) {

		int[] result = null;
		if (mapCollisionBox == null) {
			mapCollisionBox = new int[4][];
			// Boxes start as {x1, y1, x2, y2}: index 0 covers y at or beyond height-1, 1 covers x
			// at or beyond width-1, 2 covers x up to 0 and 3 covers y up to 0, each spanning the
			// other axis fully.
			mapCollisionBox[0] = new int[] { -536870912,
					(currentMap.height - 1), 536870911,
					536870911 };
			mapCollisionBox[2] = new int[] { -536870912,
					-536870912, 0, 536870911 };
			mapCollisionBox[1] = new int[] { (currentMap.width - 1),
					-536870912, 536870911,
					536870911 };
			mapCollisionBox[3] = new int[] { -536870912,
					-536870912, 536870911, 0 };

			// Converts each box to {x, y, width, height}; the largest span, 536870911 + 536870912
			// = 1073741823, still fits in an int.
			for (int i = 0; i < mapCollisionBox.length; i++) {
				mapCollisionBox[i][2] -= mapCollisionBox[i][0];
				mapCollisionBox[i][3] -= mapCollisionBox[i][1];
			}
		}
		// Directions 0..3 pick the matching box; any other value returns null, which
		// collisionWorld treats as a distance of 0.
		switch (direct) {
		case 0:
		case 1:
		case 2:
		case 3:
			result = this.mapCollisionBox[direct];
			break;
		default:
			break;
		}

		return result;
	}
}
