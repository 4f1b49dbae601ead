/*
 * Draws the minimap image in a screen window and overlays markers or small images for units. World
 * coordinates are shifted right by layout[6] and then offset by offsetX/offsetY. centerOnPlayer
 * computes those offsets so the actor sits in the window's middle while the image edges stay
 * outside the window. decode and setLayout both call updateLayout. That method sizes the window to
 * at most 70x70, pins it 5 px from the right of the view and recenters it. draw paints the image,
 * then the units, then an outline.
 */
package shaft.hud;

import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.cache.AnimationPlayer;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.map.render.Texture;
import com.tordetix.motion.Sprite;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.sprite.FrameSprite;

import javax.ui.Graphics;

import shaft.control.Ally;
import shaft.control.Avatar;
import shaft.control.AutoMoveController;
import shaft.control.Unit;
import shaft.paint.SpriteUtil;

public class MiniMap extends Texture {

	/**
	 * Static, so every instance shares it. setLayout replaces the whole array, while updateLayout
	 * overwrites entries 1, 3 and 4 in place. A shift of 3 maps 8 world units to one minimap
	 * pixel.
	 */
	public static int[] layout = {
		175, // alpha
		5, // x
		5, // y
		70, // width
		70, // height
		4, // marker size
		3, // shift from map to minimap coordinates
	};
	
	/**
	 * Screen position of the minimap image's top-left corner, which is usually left of or above
	 * the window.
	 */
	protected int offsetX;
	protected int offsetY;
	
	private void drawMarker(Graphics g, int x, int y, int color, int color2, boolean clip) {
		// With x 400, shift 3, offsetX 150 and marker size 4, the marker lands at 50+150-2 = 198,
		// centered on the unit.
		x = x >> layout[6];
		y = y >> layout[6];
		x += offsetX - (layout[5] >> 1);
		y += offsetY - (layout[5] >> 1);
		if (clip) {
			// Clipping pins markers for off-window units to the window edge instead of hiding
			// them.
			int[] p = clipToSubTexture(x, y, layout[5], layout[5]);
			x = p[0];
			y = p[1];
		} else {
			if (isOutside(x, y, layout[5], layout[5])) {
				return;
			}
		}
		// The base color is set first, so color2 only overrides it in frames 5 to 7 of each
		// 8-frame cycle. A color2 of -1 turns blinking off.
		g.setColor(color);
		// blink between the two colors
		if (color2 != -1 && GameLoop.frameCounter % 8 > 4) {
			g.setColor(color2);
		}
		g.fillRect(x, y, layout[5], layout[5]);
	}
	
	private boolean isOutside(int x, int y, int width, int height) {
		// The right and bottom tests add the item's size as slack, but the left and top tests do
		// not.
		return x < layout[1] || x > layout[1] + layout[3] + width || y < layout[2] || y > layout[2] + layout[4] + height;
	}
	
	private void drawObject(Graphics g, Object object, int ordinal, int x, int y, boolean clip) {
		if (object == null) {
			return;
		}
		// For AnimationPlayer, transformBox fills this array: entries 2 and 3 give the size, and
		// entries 0 and 1 give an origin offset that is subtracted before drawing.
		int[] boundingBox = new int[4];
		int width = 0;
		int height = 0;
		AnimationPlayer animationPlayer = null;
		javax.ui.Picture portrait = null;
		FrameSprite portraitSprite = null;
		if (object instanceof FrameSprite) {
			portraitSprite = (FrameSprite) object;
			width = portraitSprite.getFrameWidth(ordinal);
			height = portraitSprite.getFrameHeight(ordinal);
		} else if (object instanceof AnimationPlayer) {
			animationPlayer = (AnimationPlayer) object;
			boundingBox = animationPlayer.transformBox(boundingBox, ordinal);
			width = boundingBox[2];
			height = boundingBox[3];
		} else if (object instanceof javax.ui.Picture) {
			portrait = (javax.ui.Picture) object;
			width = portrait.getWidth();
			height = portrait.getHeight();
		} else {
			return;
		}
		x = x >> layout[6];
		y = y >> layout[6];
		x += offsetX - (width >> 1);
		y += offsetY - (height >> 1);
		if (clip) {
			int[] p = clipToSubTexture(x, y, width, height);
			x = p[0];
			y = p[1];
		} else {
			if (isOutside(x, y, width, height)) {
				return;
			}
		}
		if (object instanceof AnimationPlayer) {
			// This shifts the animation so the box's top-left, not the animation's origin, lands
			// on the computed point.
			x -= boundingBox[0];
			y -= boundingBox[1];
		}
		if (portrait != null) {
			g.drawImage(portrait, x, y, 20);
		} else if (portraitSprite != null) {
			portraitSprite.paintFrame(g, ordinal, x, y);
		} else if (animationPlayer != null) {
			animationPlayer.draw(g, x, y);
		}
	}

	private int[] clipToSubTexture(int x, int y, int width, int height) {
		// Clamps the item so its whole box stays inside the window. With window x 245, width 70
		// and item width 8, x 320 becomes 307.
		if (x < layout[1]) {
			x = layout[1];
		} else if (x > layout[1] + layout[3] - width) {
			x = layout[1] + layout[3] - width;
		}
		if (y < layout[2]) {
			y = layout[2];
		} else if (y > layout[2] + layout[4] - height) {
			y = layout[2] + layout[4] - height;
		}
		return new int[] { x, y };
	}
	
	private void drawUnits(Graphics g) {
		int size = ObjectRegistry.activeList.size();
		for (int i = 0; i < size; ++i) {
			Unit unit;
			// A failed cast or lookup ends the pass for all remaining units, not just this one.
			try {
				unit = (Unit) ObjectRegistry.activeList.elementAt(i);
			} catch (Exception e) {
				return;
			}
			// Marker 0 or below is hidden. Allies show only on the avatar's map and line, while
			// other units show wherever they are.
			if (unit.mapMarker > 0 && 
					(unit.getMapId() == Avatar.instance.getMapId() && unit.getZoneId() == Avatar.instance.getZoneId() || !(unit instanceof Ally))) {
				// Markers 1 to 3 draw markers (3 is clamped to the edge). Marker 4 draws a clamped
				// object, and marker 5 draws an object that is skipped when outside.
				switch (unit.mapMarker) {
					case 1:
						drawMarker(g, unit.getX(), unit.getY(), unit.fillColor, -1, false);
						break;
					case 2:
						drawMarker(g, unit.getX(), unit.getY(), unit.fillColor, unit.borderColor, false);
						break;
					case 3:
						drawMarker(g, unit.getX(), unit.getY(), unit.fillColor, -1, true);
						break;
					case 5:
						drawObject(g, unit.userData, unit.level, unit.getX(), unit.getY(), false);
						break;
					case 4:
						drawObject(g, unit.userData, unit.level, unit.getX(), unit.getY(), true);
						break;
				}
			}
		}
	}
	
	@Override
	public void draw(Graphics g) {
		if (!enabled) {
			return;
		}
		// Recentering only happens while the actor walks or follows a path. A standing actor keeps
		// the previous offsets.
		if (AutoMoveController.instance.getActor() != null && 
				(AutoMoveController.instance.getActor().isWalking() || AutoMoveController.instance.getActor().animator.hasPath)) 
			centerOnPlayer();
		// An alpha of 0 hides only the image; units and the outline are still drawn.
		if (image != null && layout[0] > 0) {
			g.resetClip(layout[1], layout[2], layout[3], layout[4]);
			// The GL path applies alpha as the top byte of a white tint, which for 175 is 175<<24
			// | 0xffffff. The software path relies on alpha already baked in by updateLayout.
			if (javax.ui.GameView.useGlSurface) {
				((GlCanvas) g).drawFrame(glTexture, 0, 0, offsetX, offsetY, 
						layout[0] << 24 | 0xffffff);
			} else {
				g.drawImage(image, offsetX, offsetY, 20);
			}
		}
		drawUnits(g);
		// The clip is reset to the full view because the outline sits one pixel outside the
		// minimap window.
		g.resetClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
		g.setColor(0x98c5ff);
		int ax = layout[1];
		int ay = layout[2];
		int bx = layout[3];
		int by = layout[4];
		g.drawRectOutline(ax - 1, ay - 1, bx + 1, by + 1);
	}

	public void setLayout(int[] layout) {
		MiniMap.layout = layout;
		updateLayout();
	}
	
	@Override
	protected void decode(byte[] a) {
		super.decode(a);
		updateLayout();
	}
	
	public int[] getLayout() {
		return layout;
	}
	
	public void updateLayout() {
		if (image != null) {
			// Alpha is baked into the image only on the software path, and only for values 1 to
			// 254.
			if (layout[0] > 0 && layout[0] < 255) {
				if (!javax.ui.GameView.useGlSurface) {
					image = SpriteUtil.withAlpha(image, layout[0]);
				}
			}
			if (image.getWidth() < 70) {
				layout[3] = image.getWidth();
			} else {
				layout[3] = 70;
			}
			if (image.getHeight() < 70) {
				layout[4] = image.getHeight();
			} else {
				layout[4] = 70;
			}
			// This right-aligns the window: view width 320 with width 70 gives x 245.
			layout[1] = MapRenderer.viewWidth - layout[3] - 5;
			centerOnPlayer();
		}
	}
	
	public void centerOnPlayer() {
		int ax = layout[1];
		int ay = layout[2];
		Sprite player = AutoMoveController.instance.getActor();
		if (player == null) {
			return;
		}
		// With ax 245, width 70, player x 800 and shift 3, the result is 245+35-100 = 180. The
		// checks below then keep the image's edges from entering the window, using the inherited
		// width and height.
		offsetX = ax + (layout[3] >> 1) - (player.getX() >> layout[6]);
		offsetY = ay + (layout[4] >> 1) - (player.getY() >> layout[6]);
		if (offsetX > ax) {
			offsetX = ax;
		} else if (offsetX + width < ax + layout[3]) {
			offsetX = ax + layout[3] - width;
		}
		if (offsetY > ay) {
			offsetY = ay;
		} else if (offsetY + height < ay + layout[4]) {
			offsetY = ay + layout[4] - height;
		}
	}
	
}
