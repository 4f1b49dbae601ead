/*
 * Keeps one static list of panel items, shared by every GamePanel instance and sorted by layer in
 * ascending order. cycle and draw act only on items whose config[0] lies in the half-open range
 * from low to high. cycle walks the list backward and draw walks it forward, so later items draw
 * over earlier ones. The three static ids name the script callbacks that GamePanelItem invokes.
 */
package shaft.world;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GamePanel {
	
	public static int callFunctionId;
	public static int keyFunctionId;
	public static int touchFunctionId;
	
	private static Vector itemList = new Vector();

	public void cycle(int low,int high) {
		// Walking from the end lets items be removed during cycle without skipping unvisited ones.
		// If the list shrank, the index is clamped to the new last element.
		int i=itemList.size()-1;
		while (i>=0) {
			GamePanelItem item = (GamePanelItem)itemList.elementAt(i);
			
			if (item.config[0]<low||item.config[0]>=high) {
				i--;
				continue;
			}
			
			item.cycle();
			//调用cycle之后，item可能会被其他的逻辑Remove掉
			if (i>=itemList.size()) {
				i=itemList.size()-1;
			}
			i--;
		}
	}
	
	public void draw(Graphics g,int low,int high) {
		for(int i=0;i<itemList.size();i++) {
			GamePanelItem item = (GamePanelItem)itemList.elementAt(i);
			
			if (item.config[0]<low||item.config[0]>=high) {
				continue;
			}
			
			item.draw(g);
		}
	}
	
	public void addItem(GamePanelItem item) {
		itemList.addElement(item);
		item.show=true;
		
        //按照层次重新排布
		int count=itemList.size();
        // Selection sort on layer: each pass finds the lowest layer from i onward and moves it to
        // slot i. Ties keep the first one found, so a newly added item lands after existing items
        // of the same layer.
        for (int i=0; i<count; i++) {
        	GamePanelItem minLayer=(GamePanelItem)itemList.elementAt(i);
			for (int j=i; j<count; j++) {
				GamePanelItem tmpLayer=(GamePanelItem)itemList.elementAt(j);
				if (tmpLayer.layer < minLayer.layer) {
					minLayer=tmpLayer;
				}
			}
			int index=itemList.indexOf(minLayer);
            if (index>i) {
            	itemList.removeElementAt(index);
            	itemList.insertElementAt(
                            minLayer, i);
            }
        }

	}
	
	public void clear() {
		itemList.removeAllElements();
	}
	
	public void removeItem(GamePanelItem item) {
		itemList.removeElement(item);
	}
	
	public void removeItem(int itemId) {
		for (int i=0;i<itemList.size();i++) {
			GamePanelItem item = (GamePanelItem)itemList.elementAt(i);
			if (item.id==itemId) {
				itemList.removeElementAt(i);
				// Stepping back rechecks the element shifted into slot i, so every item with this
				// id is removed, not just the first.
				i--;
			}
		}
	}
	
	public GamePanelItem getItem(int itemId) {
		for (int i=0;i<itemList.size();i++) {
			GamePanelItem item = (GamePanelItem)itemList.elementAt(i);
			if (item.id==itemId) {
				return item;
			}
		}
		return null;
	}

}
