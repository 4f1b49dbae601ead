/*
 * Tracks keyboard and touch input in static fields shared by the whole game. Key events pass
 * through keyMapping to a key id, and each id owns two adjacent bits in keyFlagCache: a press sets
 * both bits, and a release clears only the upper one. flushKeyCache copies that cache into
 * keyChecker, which isKeyPressed, multiKeyCheck and isAnyKeyPressed read, so queries see a
 * snapshot taken once per flush. Passing clear to a query consumes the key in both words. The
 * sendKey methods inject ids directly and forward them to the GUI's simulation input manager, and
 * the pointer methods pack a coordinate pair into one int.
 */
package com.tordetix.core.util;

import com.tordetix.core.entry.GameMain;
import com.tordetix.core.gui.GGui;
import com.tordetix.core.gui.Input.GInputManager;
import com.tordetix.core.io.UASocketConnection;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.world.EventManager;

public class UserAction
{

	/** 方向键上 */
	public static final byte UP_PRESSED = 0;
	/** 方向键下 */
	public static final byte DOWN_PRESSED = 1;
	/** 方向键左 */
	public static final byte LEFT_PRESSED = 2;
	/** 方向键右 */
	public static final byte RIGHT_PRESSED = 3;
	/** 开火按钮 */
	public static final byte FIRE_PRESSED = 4;
	public static final byte GAME_A_PRESSED = 5;
	public static final byte GAME_B_PRESSED = 6;
	public static final byte GAME_C_PRESSED = 7;
	public static final byte GAME_D_PRESSED = 8;
	/** 第一软键 */
	public static final byte SOFT_FIRST_PRESSED = 9;
	/** 最后一个软键 */
	public static final byte SOFT_LAST_PRESSED = 10;
	public static final byte KEY_NUM0_PRESSED = 11;
	public static final byte KEY_NUM1_PRESSED = 12;
	public static final byte KEY_NUM2_PRESSED = 13;
	public static final byte KEY_NUM3_PRESSED = 14;
	public static final byte KEY_NUM4_PRESSED = 15;
	public static final byte KEY_NUM5_PRESSED = 16;
	public static final byte KEY_NUM6_PRESSED = 17;
	public static final byte KEY_NUM7_PRESSED = 18;
	public static final byte KEY_NUM8_PRESSED = 19;
	public static final byte KEY_NUM9_PRESSED = 20;
	public static final byte POUND_PRESSED = 21;
	public static final byte STAR_PRESSED = 22;
	
	public static final int KEY_NUM0 = '0';
	public static final int KEY_NUM1 = '1';
	public static final int KEY_NUM2 = '2';
	public static final int KEY_NUM3 = '3';
	public static final int KEY_NUM4 = '4';
	public static final int KEY_NUM6 = '6';
	public static final int KEY_NUM7 = '7';
	public static final int KEY_NUM8 = '8';
	public static final int KEY_NUM9 = '9';
	public static final int KEY_NUM5 = '5';
	public static final int KEY_POUND = '#';
	public static final int KEY_STAR = '*';
	
	/**
	 * Raw key codes that keyMapping recognises for the direction, fire and soft keys; digit, star
	 * and pound keys are matched by the character codes above.
	 */
	public static final byte KEY_UP = 1;
	public static final byte KEY_DOWN = 2;
	public static final byte KEY_LEFT = 3;
	public static final byte KEY_RIGHT = 4;
	public static final byte KEY_FIRE = 5;
	public static final byte KEY_LEFT_SOFT = 6;
	public static final byte KEY_RIGHT_SOFT = 7;

	/**
	 * The OK and menu ids are the same key id, so querying either one tests the same two bits.
	 */
	public static final byte BUTTON_OK_PRESSED = SOFT_FIRST_PRESSED;
	public static final byte BUTTON_BACK_PRESSED = SOFT_LAST_PRESSED;
	public static final byte BUTTON_MENU_PRESSED = SOFT_FIRST_PRESSED;

	/*! \brief  每一个键对应两个bit的标志位，这样的话就可以搜索一个键被按下还是松开 */
	public static long keyChecker;
	/**
	 * Live flags written by the key event and sendKey methods; queries read the keyChecker
	 * snapshot instead, so a change here is seen only after the next flushKeyCache.
	 */
	public static long keyFlagCache;

	/**
	 * Each pointer field holds x in its low 15 bits and y shifted left by 15, or 0x80000000 after
	 * clearTouchStates; the fields ending in 1 hold a second set packed the same way.
	 */
	public static int pointPressedFlag;
	public static int pointPressedFlag1;
	public static int pointDraggedFlag;
	public static int pointDraggedFlag1;
	public static int pointReleaseFlag;
	public static int pointReleaseFlag1;

	/**
	 * Takes the snapshot for the next queries; a key pressed and released since the last flush
	 * still shows, because its lower bit stays set until it is consumed.
	 */
	public static void flushKeyCache()
	{
		keyChecker = keyFlagCache;
	}

	public static void keyPressed(int keyCode)
	{
		// Negative codes are handled by their absolute value, so -1 maps the same as KEY_UP.
		int key = Math.abs(keyCode);
		int keycode = keyMapping(key);
		if (keycode >= 0)
		{
			// Key id k owns bits 2k and 2k+1; for FIRE_PRESSED (4) this sets 0x300.
			keyFlagCache |= (3L << (keycode << 1));
		}

		// 按顺序输入调试键序列时切换调试模式和离线模式
		if (key == GameMain.debugKeyOrder[GameMain.debugTestIndex])
		{
			// The debug sequence is matched on raw key codes, not on mapped ids, and advances one
			// position per matching key.
			++GameMain.debugTestIndex;
			// Matching all but the last entry toggles debug mode and passes the new value to the
			// script VM; matching the last entry as well also toggles offline mode and restarts
			// the count.
			if (GameMain.debugTestIndex == GameMain.debugKeyOrder.length - 1)
			{
				GameMain.debugMode = !GameMain.debugMode;
				VMExcutor.setGlobalValue("varDebugModel", new Integer((GameMain.debugMode ? 1 : 0)));
			}
			if (GameMain.debugTestIndex >= GameMain.debugKeyOrder.length)
			{
				GameMain.debugTestIndex = 0;
				UASocketConnection.offlineMode = !UASocketConnection.offlineMode;
			}
		}
		else
		{
			// Any other key restarts the sequence at 0, and that key is not itself checked against
			// the first entry.
			GameMain.debugTestIndex = 0;
		}
	}

	public static void keyReleased(int keyCode)
	{
		int key = Math.abs(keyCode);
		int keycode = keyMapping(key);
		if (keycode >= 0)
		{
			// Only the upper bit is cleared, leaving for example 0x100 for FIRE_PRESSED, so a
			// short tap between two flushes is not lost.
			keyFlagCache &= (~(2L << (keycode << 1)));
		}
	}

	/** 查询是否按下指定的键 */
	public static final boolean isKeyPressed(int key, boolean clear)
	{
		// key is a key id such as FIRE_PRESSED, not a raw key code; ids go up to 22, so the shift
		// reaches at most bit 45 and fits in the long.
		key <<= 1;
		// Either bit counts, so a key that was released but not yet consumed still reports true.
		boolean pressed = (keyChecker & (3L << key)) != 0;

		if (clear && pressed)
		{
			// Clearing both words makes a press report only once; if the cache were left set, the
			// next flush would bring the press back.
			keyFlagCache &= ~(3L << key);
			keyChecker &= ~(3L << key);
		}
		return pressed;
	}

	public static final boolean isAnyKeyPressed()
	{
		// Also true for released keys whose lower bit is still waiting to be consumed.
		return keyChecker != 0;
	}

	public static void clearKeyStates()
	{
		keyChecker = 0;
		keyFlagCache = 0;
	}

	public static void clearTouchStates()
	{
		// 0x80000000 marks that no touch is pending; a packed position reaches the sign bit only
		// when y is 65536 or more.
		pointPressedFlag = 0x80000000;
		pointPressedFlag1 = 0x80000000;
		pointDraggedFlag = 0x80000000;
		pointDraggedFlag1 = 0x80000000;
		pointReleaseFlag = 0x80000000;
		pointReleaseFlag1 = 0x80000000;

		// Touch events already queued under these ids are removed too, so none of them fire after
		// the reset.
		EventManager.removeEvent(6);
		EventManager.removeEvent(7);
		EventManager.removeEvent(8);
	}

	/**
	 * Checks ids in array order and returns the first one that is pressed, consuming only that one
	 * when clear is set; an empty array or no match gives -1.
	 */
	public static int multiKeyCheck(int[] key, boolean clear)
	{
		for (int i = 0; i < key.length; i++)
		{
			if (isKeyPressed(key[i], clear))
			{
				return key[i];
			}
		}
		return -1;
	}

	/**
	 * 根据keycode映射按钮的id
	 * 
	 * @param keyCode
	 *            KeyBoard上的键值
	 * @return 返回该键值映射得到的id，无映射时返回-1
	 */
	public static int keyMapping(int keyCode)
	{
		switch (keyCode)
		{
		case KEY_UP: // 上
			return UP_PRESSED;
		case KEY_DOWN: // 下
			return DOWN_PRESSED;
		case KEY_LEFT: // 左
			return LEFT_PRESSED;
		case KEY_RIGHT: // 右
			return RIGHT_PRESSED;
		case KEY_FIRE: // 确定键
			return FIRE_PRESSED;
		case KEY_LEFT_SOFT:
			return SOFT_FIRST_PRESSED;
		case KEY_RIGHT_SOFT:
			return SOFT_LAST_PRESSED;
		case KEY_STAR:
			return STAR_PRESSED;
		case KEY_POUND:
			return POUND_PRESSED;
		default:
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			{
				// Digits map in order from KEY_NUM0_PRESSED: for example, '7' (55) gives 55 - 48 +
				// 11 = 18, which is KEY_NUM7_PRESSED.
				return keyCode - KEY_NUM0 + KEY_NUM0_PRESSED;
			}
			break;
		}
		return -1;
	}

	/**
	 * 发送一个按键消息
	 * 
	 * @param keyId
	 */
	public static void sendKeyPressed(int keyId)
	{

		// Setting both bits and then clearing the upper one leaves only the lower bit, the same
		// state as a press followed by a release: one tap that stays visible until it is consumed.
		if (keyId >= 0)
		{
			keyFlagCache |= (3L << (keyId * 2));
		}
		if (keyId >= 0)
		{
			keyFlagCache &= (~(2L << (keyId * 2)));
		}
		// A negative keyId skips the flags but is still forwarded; forwarding needs the GUI not to
		// be forbidden and a UI VM to exist.
		if (!GameMain.forbidGUI)
		{
			GInputManager inputMan = GGui.getInstance().getSimulationInputManager();
			if (GTLManager.isUIVmExisted())
			{
				// The tap reaches the GUI as a BUTTON_OK_PRESSED entry followed by a
				// BUTTON_BACK_PRESSED entry, which is what sendKeyDown and then sendKeyUp would
				// send.
				inputMan.gatherInput(UserAction.BUTTON_OK_PRESSED, keyId, -1);
				inputMan.gatherInput(UserAction.BUTTON_BACK_PRESSED, keyId, -1);
			}
		}
	}
	public static void sendKeyDown(int keyId)
	{

		if (keyId >= 0)
		{
			// Acts like keyPressed for an id that is already mapped, but without the debug
			// sequence check.
			keyFlagCache |= (3L << (keyId * 2));
		}
		if (!GameMain.forbidGUI)
		{
			GInputManager inputMan = GGui.getInstance().getSimulationInputManager();
			if (GTLManager.isUIVmExisted())
			{
				inputMan.gatherInput(UserAction.BUTTON_OK_PRESSED, keyId, -1);
			}
		}
	}
	
	public static void sendKeyUp(int keyId)
	{

		if (keyId >= 0)
		{
			// Acts like keyReleased for an id that is already mapped; the lower bit stays set
			// until the key is consumed.
			keyFlagCache &= (~(2L << (keyId * 2)));
		}
		if (!GameMain.forbidGUI)
		{
			GInputManager inputMan = GGui.getInstance().getSimulationInputManager();
			if (GTLManager.isUIVmExisted())
			{
				inputMan.gatherInput(UserAction.BUTTON_BACK_PRESSED, keyId, -1);
			}
		}
	}
	public static void pointerPressed(int x, int y)
	{
		pointPressedFlag = x;
		// x must lie in 0..32767, or it overlaps the y bits; for example, x=100 and y=200 pack to
		// 100 | 6553600 = 6553700.
		pointPressedFlag |= (y << 15);
	}
	
	public static void pointerPressed1(int x, int y)
	{
		pointPressedFlag1 = x;
		pointPressedFlag1 |= (y << 15);
	}

	public static void pointerReleased(int x, int y)
	{
		pointReleaseFlag = x;
		pointReleaseFlag |= (y << 15);
	}
	public static void pointerReleased1(int x, int y)
	{
		pointReleaseFlag1 = x;
		pointReleaseFlag1 |= (y << 15);
	}

	public static void pointerDragged(int x, int y)
	{
		pointDraggedFlag = x;
		pointDraggedFlag |= (y << 15);
	}
	public static void pointerDragged1(int x, int y)
	{
		pointDraggedFlag1 = x;
		pointDraggedFlag1 |= (y << 15);
	}
}
