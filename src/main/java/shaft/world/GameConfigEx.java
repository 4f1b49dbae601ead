/*
 * Holds tunable world settings as static fields, including fields inherited from GameConfig, and
 * fills them in one pass from a flat integer table through setConfig.
 */
package shaft.world;

import com.tordetix.core.world.GameConfig;

public class GameConfigEx extends GameConfig {
	
	//自动选中怪物距离
	public static int autoSelectDistance=140;
	
	//怪物切换距离
	public static int lostSelectDistance=160;
	
	//位置更新阀值
	public static int positionDistance=20;
	
	//同步位置时间间隔(MS)
	public static int sendPositionLimit=2000;
	
	//跟随状态下，跟随角色和主角的最大距离
	public static int followMaxDis=80;
	
	//是否自动显示精灵的名称
	public static boolean autoShowSpriteName=true;
	
	//自动显示所有精灵名称的距离
	public static int autoShowSpriteNameDistance=80;
	
	//是否可以直接拖动视图
	public static boolean canMoveView=true;
	
	//是否显示方向控制
	public static boolean showDirHandler=false;
	
	//是否方向控制只在屏幕一定区域内有效 x y w h
	public static int[] handleBoxArea=new int[4];
	
	//从配置表中设置变量
	public static void setConfig(int[] config) {
		// Indices 0 to 19 are read in fixed order, and the flags at 12, 14 and 15 are true only
		// for the value 1. Any exception, such as a table shorter than 20, is swallowed: fields
		// assigned before it keep their new values and the rest keep their old ones.
		try {
			numberImageIndex=config[0];
			flyNumberIndex=config[1];
			flyNumberBlockCount=config[2];
			spriteFlyingStringDelay=config[3];	
			spritePlayAnimateDelay=config[4];
			netplayerShowMaxCount=config[5];
			keepGoingDistance=config[6];
			
			autoSelectDistance=config[7];
			lostSelectDistance=config[8];
			positionDistance=config[9];
			sendPositionLimit=config[10];	
			followMaxDis=config[11];
			
			autoShowSpriteName=config[12]==1;
			autoShowSpriteNameDistance=config[13];

			canMoveView=config[14]==1;

			showDirHandler=config[15]==1;
			// The four entries are x, y, width and height, taken from indices 16 to 19.
			handleBoxArea[0]=config[16];
			handleBoxArea[1]=config[17];
			handleBoxArea[2]=config[18];
			handleBoxArea[3]=config[19];
		} catch	(Exception e) {
		}
	}
	
	
}
