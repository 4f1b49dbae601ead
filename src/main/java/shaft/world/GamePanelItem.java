/*
 * A scriptable screen panel: a rectangle holding a list of GamePanelItemData entries drawn
 * relative to x and y, such as text, images, animations, shapes, numbers, head icons and cooldown
 * overlays. cycle moves the panel along a byte track or in a fixed direction. It fires periodic,
 * key and touch callbacks into the world script VM using the ids held on GamePanel, and marks the
 * touch flags it handles in UserAction. setCd starts a cooldown that draw shows as a translucent
 * rectangle shrinking toward the bottom. config holds per-item settings indexed by the CONFIG_
 * constants, with the layer at index 0.
 */
package shaft.world;

import com.tordetix.core.animate.AnimatePlayer;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.image.ImageSet;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.util.GraphicsUtil;
import com.tordetix.core.util.UserAction;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameSpriteManager;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shaft._MIDlet;

public class GamePanelItem {

	/**
	 * Each entry's type selects its branch in drawData and decides what class its data must be.
	 */
	public static final  byte DATA_TYPE_STRING=0;
	public static final  byte DATA_TYPE_IMAGE=1;
	public static final  byte DATA_TYPE_IMAGESET=2;
	public static final  byte DATA_TYPE_ANIMATE=3;
	public static final  byte DATA_TYPE_LINE=4;
	public static final  byte DATA_TYPE_RECT=5;
	public static final  byte DATA_TYPE_FILL_RECT=6;
	public static final  byte DATA_TYPE_ALPHA_RECT=7;
	public static final  byte DATA_TYPE_HEAD_ICON=8;
	public static final  byte DATA_TYPE_NUMBER=9;
	public static final  byte DATA_TYPE_IMAGESETS=10;
	public static final  byte DATA_TYPE_CDTIME=11;

	//配置项
	public static final byte CONFIG_LAYER=0; // 层
	public static final byte CONFIG_CANTOUCH=1; // 是否可以点击
	public static final byte CONFIG_CORLOR=2; //填充颜色
	public static final byte CONFIG_3DCOLOR=3; //3D渲染颜色
	public static final byte CONFIG_3DSTRING=4; //3D是否渲染
	
	//标志位属性
	private static final byte ITEM_ACTION=0; //动作标志
	private static final byte ITEM_SELECTED=1; //选中
	private static final byte ITEM_UNSELECTED=2; //未选中
	
	public int id;
	/**
	 * keyCode -1 means no key binding, and -2, -3 and -4 select special handling in cycle.
	 * callTick -1 disables the periodic callback.
	 */
	public int x,y,w,h,keyCode=-1,callTick;
	public int moveDir,moveSpeed;
	private int cdTime,cdTimeDis;
	
	private boolean keyClear=true,selected=false;
	
	private int moveTick=0;
	
	/**
	 * currentCallTick counts cycles since the last periodic callback; lastCdTime is the clock
	 * reading taken when setCd ran.
	 */
	private long currentCallTick=0,lastCdTime=0;
	
	public int[] config;
	public int layer;
	
	public Vector dataList=new Vector();
	
	public boolean show;
	
	public byte[] moveTrack;
	
	public GamePanelItem(int _id,int[] _config) {
		id=_id;
		moveDir=-1;
		callTick=-1;
		config=_config;
		// layer copies config[0] only here. GamePanel sorts on layer while cycle and draw filter
		// on config[0], so the two diverge if config[0] changes later.
		layer=config[0];
	}
	
	public void setPanelItem(int _x,int _y,int _w,int _h,int _keyCode,int _callTick) {
		x=_x;
		y=_y;
		w=_w;
		h=_h;
		//如果是ff这类标识
		if ((_keyCode | 0xff000000) == 0xff000000) {
			keyCode=_keyCode>>24;
			keyClear=false;
		} else {
			keyCode=_keyCode;
			keyClear=true;
		}
		callTick=_callTick;
	}
	
	public void setMove(int _moveDir,int _moveSpeed,byte[] _moveTrack) {
		moveDir=_moveDir;
		moveSpeed=_moveSpeed;
		moveTrack=_moveTrack;
		// Resetting moveTick restarts the track from its first pair.
		moveTick=0;
	}
	
	public void addItemData(Object data,int offX,int offY,byte type,int subData) {
		GamePanelItemData itemData = new GamePanelItemData();
		itemData.data=data;
		itemData.x=offX;
		itemData.y=offY;
		itemData.type=type;
		itemData.subData=subData;
		dataList.addElement(itemData);
		
	}
	
	public int getItemDataCount() {
		return dataList.size();
	}
	
	public void removeItemData(int index) {
		dataList.removeElementAt(index);
	}
	
	public void draw(Graphics g) {
		if (!show||dataList.size()==0) {
			return;
		}
		int clipX,clipY;
		// The clip origin is clamped to at least 0, but width and height are not reduced, so a
		// panel partly off the left or top edge keeps its full clip size measured from the screen
		// edge.
		if (x>0) {
			clipX=x;
		} else {
			clipX=0;
		}
		
		if (y>0) {
			clipY=y;
		} else{
			clipY=0;
		}
		
		g.setClip(clipX,clipY,w,h);
		int disTime;
		boolean skipCDTime=false;
		for (int i=0;i<dataList.size();i++) {
			GamePanelItemData data = (GamePanelItemData)dataList.elementAt(i);
			// An exception from one entry, for example data of the wrong class for its type, is
			// dropped so the remaining entries still draw.
			try {
				drawData(g,data);
				if (data.type==DATA_TYPE_CDTIME) {
					skipCDTime=true;
				}
			} catch (Exception e) {
			}
		}
		//绘制CD时间
		if (!skipCDTime&&cdTime>0) {
			disTime=(int)(System.currentTimeMillis()-lastCdTime);

			// cdTimeDis is time already elapsed when setCd ran. With cdTime 1000, cdTimeDis 200
			// and h 40, at 300 ms showDis is (200+300)*40/1000 = 20, so the lower 20 pixels are
			// shaded; at 800 ms the cooldown clears.
			if (disTime>=cdTime-cdTimeDis) {
				cdTime=0;
				cdTimeDis=0;
			} else {
				int showDis=(cdTimeDis+disTime)*h/cdTime;
				GraphicsUtil.fillAlphaRect(g, 0x88000000, x, y+showDis, w, h-showDis);
			}
		}
	}
	
	private void drawData(Graphics g,GamePanelItemData itemData) {
		Object data=itemData.data;
		int drawX=x+itemData.x;
		int drawY=y+itemData.y;
		
		switch (itemData.type) {
			case DATA_TYPE_STRING: {
				// subData packs the font size in the high 16 bits and the anchor in the low 16; a
				// size of 0 keeps the current font.
				int fontSize=itemData.subData>>16;
				int anchor=itemData.subData & 0xffff;
				if (fontSize==0) {
					if (config[CONFIG_3DSTRING]!=0) {
						GraphicsUtil.drawMixedText(g, (String)data, drawX, drawY, config[CONFIG_CORLOR], config[CONFIG_3DCOLOR], true, anchor);
					} else {
						GraphicsUtil.drawMixedText(g, (String)data, drawX, drawY, config[CONFIG_CORLOR], config[CONFIG_3DCOLOR], false, anchor);
					}
				} else {
					Font oldFont=g.getFont();
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize));
					if (config[CONFIG_3DSTRING]!=0) {
						GraphicsUtil.drawMixedText(g, (String)data, drawX, drawY, config[CONFIG_CORLOR], config[CONFIG_3DCOLOR], true, anchor);
					} else {
						GraphicsUtil.drawMixedText(g, (String)data, drawX, drawY, config[CONFIG_CORLOR], config[CONFIG_3DCOLOR], false, anchor);
					}
					// Restoring the previous font keeps later drawing unaffected.
					g.setFont(oldFont);
				}
				break;
			}
			case DATA_TYPE_IMAGE:
				g.drawImage((Image)data, drawX, drawY, itemData.subData);
				break;
			case DATA_TYPE_IMAGESET:
				// subData packs the frame index in the low 16 bits and drawFrame's last argument
				// in the high bits; a negative value hides the entry.
				if (itemData.subData>=0) {
					((ImageSet)data).drawFrame(g, itemData.subData &0xffff, drawX, drawY, itemData.subData>>16);
				}
				break;
			case DATA_TYPE_ANIMATE: {
				AnimatePlayer ap=((AnimatePlayer)data);
				ap.draw(g,drawX,drawY);
				// The frame advances once per draw call, so animation speed follows the draw rate.
				// The frame resets only after it exceeds getAnimateLength, so the frame equal to
				// the length is also drawn.
				ap.frame++;
				if (ap.frame>ap.getAnimateLength()) {
					ap.frame=0;
				}
				break;
			}
			case DATA_TYPE_LINE: {
				// Line data is x1, y1, x2, y2 relative to the draw point. The rect types read
				// index 0 and 1 as width and height, and use subData as the color.
				data=(int[])data;
				int[] rect=(int[])data;
				g.setColor(itemData.subData);
				g.drawLine(rect[0]+drawX, rect[1]+drawY, rect[2]+drawX, rect[3]+drawY);
				break;
			}
			case DATA_TYPE_RECT: {
				data=(int[])data;
				int[] rect=(int[])data;
				g.setColor(itemData.subData);
				g.drawRect(drawX, drawY, rect[0], rect[1]);
				break;
			}
			case DATA_TYPE_FILL_RECT: {
				data=(int[])data;
				int[] rect=(int[])data;
				g.setColor(itemData.subData);
				g.fillRect(drawX, drawY, rect[0], rect[1]);
				break;
			}
			case DATA_TYPE_ALPHA_RECT: {
				data=(int[])data;
				int[] rect=(int[])data;
				GraphicsUtil.fillAlphaRect(g, itemData.subData, drawX, drawY, rect[0], rect[1]);
				break;
			}
			case DATA_TYPE_HEAD_ICON:
				// data is the sprite id as an Integer, and subData 1 passes true to drawHeadIcon.
				// Nothing is drawn when no sprite has that id.
				GameSprite sp = GameSpriteManager.getSprite((Integer)data);
				if (sp!=null) {
					sp.drawHeadIcon(g, drawX, drawY, itemData.subData==1);
				}
				break;
			case DATA_TYPE_CDTIME: {
				if (cdTime>0) {
					int disTime=(int)(System.currentTimeMillis()-lastCdTime);
					if (disTime>=cdTime-cdTimeDis) {
						cdTime=0;
						cdTimeDis=0;
					} else {
						data=(int[])data;
						int[] rect=(int[])data;
						// Uses the same cooldown arithmetic as the panel-wide shade, but sized by
						// this entry's own width and height instead of the panel's.
						int showDis=(cdTimeDis+disTime)*(rect[1])/cdTime;
						GraphicsUtil.fillAlphaRect(g, 0x88000000, drawX, drawY+showDis, rect[0], rect[1]-showDis);

					}
				}
				break;
			}
			case DATA_TYPE_NUMBER:
				GraphicsUtil.drawImageNumber(g, ((Integer)data).intValue(), drawX, drawY, itemData.subData, false);
				break;
			case DATA_TYPE_IMAGESETS:
				if (itemData.subData>=0) {
					// x and y each pack an offset in the low 16 bits and a count in the high 16. A
					// positive x count draws a row; otherwise a positive y count draws a column.
					drawX=x+(itemData.x &0xffff);
					drawY=y+(itemData.y &0xffff);
					if (itemData.x>>16>0) {
						GraphicsUtil.drawSpellRow(g, drawX, drawY, itemData.x>>16, (ImageSet)data, itemData.subData &0xffff, itemData.subData>>16);
					} else if (itemData.y>>16>0) {
						GraphicsUtil.drawSpellCol(g, drawX, drawY, itemData.y>>16, (ImageSet)data, itemData.subData &0xffff, itemData.subData>>16);
					}
				}
				break;
		}
	}
	
	public void cycle() {
		if (!show) {
			return;
		}
		
		if (moveTrack!=null) {
			// moveTrack holds dx, dy byte pairs, and one pair is subtracted per cycle. Once the
			// pairs are used up the track is cleared, and moveDir movement takes over from the
			// next cycle.
			if (moveTick<moveTrack.length/2) {
				// 偏移
				x-=moveTrack[moveTick*2];
				y-=moveTrack[moveTick*2+1];
				moveTick++;
			} else {
				moveTrack=null;
			}
		} else {
			if (moveDir!=-1) {
				// Directions 0 to 3 move down, right, left and up, with screen y growing downward;
				// any other value leaves the panel still.
				switch (moveDir) {
					case 0:
						y+=moveSpeed;
						break;
					case 1:
						x+=moveSpeed;
						break;
					case 2:
						x-=moveSpeed;
						break;
					case 3:
						y-=moveSpeed;
						break;
				}

			}
		}
		if (callTick>=0) {
			currentCallTick++;
			// With callTick 3 the callback fires on every third cycle; with callTick 0 it fires
			// every cycle.
			if (currentCallTick>=callTick) {
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.callFunctionId, new int[]{id});
				currentCallTick=0;
			}
		}
		
		//有不透明界面时，只处理层次不低于100的面板
		if (GTLManager.unTransparentCount>0&&config[CONFIG_LAYER]<100) {
			return;
		}
		
		// A matching key press reports id and keyCode and returns, so touch handling is skipped
		// for that cycle.
		if (keyCode>=0) {
			if (UserAction.isKeyPressed(keyCode, keyClear)) {
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.keyFunctionId, new int[]{id,keyCode});
				return;
			}
		} else {
			// -2 only clears key states, with no callback; -4 clears them and also calls back on
			// any key press.
			if (keyCode==-2) {
				if (UserAction.keyFlagCache==0||UserAction.keyChecker!=0) {
					UserAction.clearKeyStates();
				}
			} else if (keyCode==-3) {
				if (UserAction.isAnyKeyPressed()) {
					GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.keyFunctionId, new int[]{id,keyCode});
					return;
				}
			} else if (keyCode==-4) {
				if (UserAction.isAnyKeyPressed()) {
					if (UserAction.keyFlagCache==0||UserAction.keyChecker!=0) {
						UserAction.clearKeyStates();
					}
					GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.keyFunctionId, new int[]{id,keyCode});
					return;
				}
			}
			
		}
		
		// A pointer flag with bit 31 clear packs y above bit 15 and x in the low 15 bits;
		// 0x00A00050 gives x 80 and y 320. The bounds are strict, so the panel's border does not
		// count. A hit sets bit 31 so later panels skip it, and reports id with 0x10000 as a
		// press.
		if (config[CONFIG_CANTOUCH]==1&&UserAction.pointPressedFlag1>>31==0) {
			int data = UserAction.pointPressedFlag1&0x3FFFFFFF;
			int touchX=data&0x7FFF;
			int touchY=data>>15;
			// Bits are raised before the bounds test and masked on a hit, so 0x08 stays set only
			// when the press misses this panel, while 0x40 stays set either way.
			GameMain.oldTouchState |= 0x48;
			if (touchX>x&&touchX<x+w&&touchY>y&&touchY<y+h) {
				UserAction.pointPressedFlag1=0x80000000;
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[]{id|0x10000});
				selected=true;
				GameMain.oldTouchState &= 0x77;
			}
		}
		
		// Index 1 is CONFIG_CANTOUCH. Unlike the check above, this one ignores hits while
		// _MIDlet.needClearPressed is true and also removes event 6.
		if (config[1]==1&&UserAction.pointPressedFlag>>31==0) {
			int data = UserAction.pointPressedFlag&0x3FFFFFFF;
			int touchX=data&0x7FFF;
			int touchY=data>>15;
			GameMain.oldTouchState |= 0x41;
			if (touchX>x&&touchX<x+w
				&&touchY>y&&touchY<y+h
				&&!_MIDlet.needClearPressed) {		//处于TriggerAction的状态中，不执行Touch中的操作
				UserAction.pointPressedFlag=0x80000000;
				//降低ClearKeyStates造成的杀伤
				EventManager.removeEvent(6);
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[]{id|0x10000});
				selected=true;
				GameMain.oldTouchState &= 0x7E;
			}
		}

		// A drag hit marks the flag as handled but makes no callback.
		if (config[CONFIG_CANTOUCH]==1&&UserAction.pointDraggedFlag>>31==0) {
			int data = UserAction.pointDraggedFlag&0x3FFFFFFF;
			int touchX=data&0x7FFF;
			int touchY=data>>15;
			GameMain.oldTouchState |= 0x42;
			GameMain.oldTouchState |= 1<<4;
			if (touchX>x&&touchX<x+w
				&&touchY>y&&touchY<y+h
				&&!_MIDlet.needClearPressed) {
				UserAction.pointDraggedFlag=0x80000000;
				//降低ClearKeyStates造成的杀伤
				EventManager.removeEvent(8);
				GameMain.oldTouchState &= 0x7D;
				GameMain.oldTouchState &= 0x6F;
			}
		}
		
		if (config[CONFIG_CANTOUCH]==1&&UserAction.pointReleaseFlag1>>31==0) {
			int data = UserAction.pointReleaseFlag1&0x3FFFFFFF;
			int touchX=data&0x7FFF;
			int touchY=data>>15;
			GameMain.oldTouchState |= 0x30<<1;
			if (touchX>x&&touchX<x+w&&touchY>y&&touchY<y+h) {
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[]{id|0x0000});
				UserAction.pointReleaseFlag1=0x80000000;
				GameMain.oldTouchState &= 0x5F;
			}
			// On a hit the release reports id alone. Every release, inside or outside the panel,
			// then reports id with 0x20000 and clears selected. The flag is marked only on a hit.
			GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[]{id|0x20000});
			selected=false;
		}
		
		
		if (config[CONFIG_CANTOUCH]==1&&UserAction.pointReleaseFlag>>31==0) {
			int data = UserAction.pointReleaseFlag&0x3FFFFFFF;
			int touchX=data&0x7FFF;
			int touchY=data>>15;
			GameMain.oldTouchState |= 0x22<<1;
			if (!_MIDlet.needClearPressed&&touchX>x&&touchX<x+w&&touchY>y&&touchY<y+h) {
				GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[]{id|0x0000});
				UserAction.pointReleaseFlag=0x80000000;
				//降低ClearKeyStates造成的杀伤
				EventManager.removeEvent(7);
				GameMain.oldTouchState &= 0x7B;
			}
			GameMIDlet.inst.getWorld().gameWorldGtl.getVM().callback(GamePanel.touchFunctionId, new int[]{id|0x20000});
			selected=false;
		}
	}
	
	public void setCd(int time,int dis) {
		cdTime=time;
		cdTimeDis=dis;
		// Cooldown progress in draw is measured from this moment.
		lastCdTime=System.currentTimeMillis();
	}
	
	public void setData(int itemDataIndex,Object _data) {
		GamePanelItemData itemData = (GamePanelItemData)dataList.elementAt(itemDataIndex);
		itemData.data=_data;
	}
	
	public void setSubData(int itemDataIndex,int _subData) {
		GamePanelItemData itemData = (GamePanelItemData)dataList.elementAt(itemDataIndex);
		itemData.subData=_subData;
	}
	
	public void setDataPosition(int itemDataIndex, int _x, int _y) {
		GamePanelItemData itemData = (GamePanelItemData)dataList.elementAt(itemDataIndex);
		itemData.x=_x;
		itemData.y=_y;
	}
	

}
