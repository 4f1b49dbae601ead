/*
 * Holds game-wide settings as mutable static fields that other classes read and change directly,
 * such as animateCacheType, which GameWorld.loadMap checks before it loads a map. The string
 * lookups read application properties from GameMIDlet.inst and fall back to fixed strings when a
 * property is absent. The device model comes from Android's Build.MODEL.
 */
package com.tordetix.core.world;

import android.os.Build;

import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.image.ImageSet;

import java.util.Hashtable;

public class GameConfig
{
	public static ImageSet numberImage = null;
	public static AnimatePlayer[] clientAnimates;
	public static AnimatePlayer[] specialAnimates;
	public static int LAYER_CNT = 7;
	public static final int LAYER_BASEGROUND_INDEX = 0; // 基础地形层
	public static final int LAYER_MASKGROUND_INDEX = 1; // 遮罩层
	public static final int LAYER_LAND_INDEX = 2; // 地面层
	public static final int LAYER_ROOF_INDEX = 3; // 屋顶层
	public static final int LAYER_SKYFLOOR_INDEX = 4; // 天空地板层
	public static final int LAYER_FLY_INDEX = 5; // 高空飞行层

	
	public static final int MILLIS_PRE_UPDATE = 80;
	public static final int AVERAGE_PARA = (1000);
	public static final int AVERAGE_LIMIT = 3;
	/**
	 * Starts at the 80 ms per-update interval given by MILLIS_PRE_UPDATE.
	 */
	public static int averageMillis = MILLIS_PRE_UPDATE;
	public static int animateCacheType = 0;//0表示彻底清空图片数据,1表示不清空只清标志,2表示不清空也不清标志
	public static Hashtable needCacheVm = new Hashtable();
	public static int numberImageIndex = 0;
	
	/**飞数字的起始点*/
	public static int flyNumberIndex = 0; 
	public static int flyNumberBlockCount = 12;
	
	public static int spriteFlyingStringDelay = 2;
	public static int spritePlayAnimateDelay = 2;
	public static int netplayerShowMaxCount = 20;
	/** 锁屏时游戏地图中人物可行走的像素距离 */
	public static int keepGoingDistance = 0;
	/** 是否弹出键盘 */
	public static boolean keyBoard = (false);
	public static int keyBoardHeight = 0;
	public static int draw3DStringLevel = 0;
	
	public static boolean initializing = false;

	
	/**
	 * Only stores the given level in draw3DStringLevel; the value is not range-checked.
	 */
	public static void vm_world_set_3dstring_level(int level){
	    draw3DStringLevel = level;
	}
	public static String getChannelCode(){
		// A missing ChannelCode property gives the built-in default code, so this method never
		// returns null.
		String code = GameMIDlet.inst.getAppProperty("ChannelCode");
		if (code == null)
		{
			code = "CGWPIP99";
		}
		return code;
	}

	public static String getUIModel()
	{
		return "Android2";
	}
	public static String getModel(){
		return "Android2";
	}
	public static String getJVMCode(){
		// Reports the Android device model string, not anything read from the Java runtime.
		return Build.MODEL;
	}

	/** 客户端版本 */
	public static String getClientVersion()
	{
		// Works like getChannelCode: a missing MIDlet-Version property gives the built-in default,
		// so the result is never null.
		String code = GameMIDlet.inst.getAppProperty("MIDlet-Version");
		if (code == null)
		{
			code = "2.1";
		}
		return code;
	}

	public static int COLLISION_MAX_STEP = 10;
	public static int COLLISION_STEP_ADD = 1;

	public static boolean MAP_DATA_BUFFER_OPTIMIZE = false;// 是否使用地图数据优化
	
	public static boolean compressHk=false;
	public static boolean bufferUIComponents=false;
}
