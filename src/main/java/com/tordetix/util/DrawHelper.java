package com.tordetix.util;

import java.util.Hashtable;
import java.util.Vector;

import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.engine.AppConfig;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.sprite.SpriteSheet;
import com.tordetix.geom.Rect2;
import javax.ui.GameView;
import javax.ui.TextStyle;
import javax.ui.Graphics;
import javax.ui.Picture;

/**
 * Static drawing and text helpers. All state is static, so the font, its metrics and the tile
 * cache are shared by every caller.
 */
public class DrawHelper {
	public static TextStyle font;
	public static int fontHeight;
	public static int baselineOffset = 0;
	public static int lineHeight;
	public static int cjkCharWidth;
	public static Graphics canvas;
	
	private static Picture cachedFontImage = null;
	
	static {
		// These metrics are computed once, when the class loads, and later changes to font do not
		// update them. getFontHeight, by contrast, asks the font on every call.
		font = TextStyle.create(0, 0, TextStyle.SIZE_MEDIUM);
		fontHeight = font.getLineHeight();
		baselineOffset = 0;
		lineHeight = fontHeight;
		cjkCharWidth = font.measureString("国");
	}
	
    /**
     * Keyed by Integer ARGB color. createColorTile adds one 16x16 tile per distinct color, and
     * this class never removes entries.
     */
    private static Hashtable imageCache = new Hashtable();

	public static int getFontHeight() {
		return font.getLineHeight();
	}
	
	/* ================================
	 * Public Methods : Coordinate Helpers
	 * ================================*/
	/**
	 * Swaps a direction with its paired direction (0-2, 1-3, 4-5, 6-7).
	 * Other values are returned unchanged.
     * 
	 * @param direction An integer describing the direction
	 * @return the paired direction value
	 */
	public static int mapDirection(int direction) {
		// The pairs are symmetric, so mapDirection(mapDirection(d)) == d for every int d.
		switch (direction) {
			case 0: return 2;
			case 1: return 3;
			case 2: return 0;
			case 3: return 1;
			case 4: return 5;
			case 5: return 4;
			case 6: return 7;
			case 7: return 6;
			default: return direction;
		}
	}
	
	/* ================================
	 * Public Methods : Text Methods
	 * ================================*/
	/**
	 * Helper function to compute the width of a string for the default font
	 * @param str
	 * @return the width of the string in pixels
	 */
	public static int getStringWidth(String str) {
		// A null string counts as zero width.
		if (str == null) return 0;
		return font.measureString(str);
	}
	
	/** 
	 * Helper method to draw a series of frames from a glyph collection, 
	 * typically used to draw bitmap numbers, a fixed typeset, etc
	 * 
	 * @param g Graphics object
	 * @param handler FrameSprite object containing the image data and info.
	 * @param startFrame int A number representing the first frame to use for the glyphs.
	 * @param data String object containing the text to be drawn.
	 * @param x int the x coordinate to draw the images.
	 * @param y int the y coordinate to draw the images.
	 * @param margin The spacing to put between the two glyphs.
	 * @param anchor The anchor (1 horizontal center, 8 right, 2 vertical center, 32 bottom)
	 * @return The length of the total string rendered.
	 */
	public static int drawGlyphString(Graphics g, FrameSprite handler, int startFrame,
			String data, int x, int y, int margin, int anchor) {
		
		// Every glyph is assumed to be as wide as the startFrame frame. totalWidth ignores margin,
		// but the return value includes it. For example, 3 glyphs 8 px wide with margin 2 are
		// anchored on 24 px, yet 30 is returned.
		int length = 0;
		
		// Only handler is checked for null; data must be non-null.
		if (handler == null) return 0;
        
        int fwidth = handler.getFrameWidth(startFrame);
        int fheight = handler.getFrameHeight(startFrame);
        
        int textLength = data.length();
        int totalWidth = textLength * fwidth;
        int drawX = x;
        
        // If both flags are set, 1 wins over 8. With neither set, drawing starts at x.
        if ((anchor & 1) > 0) drawX = x - (totalWidth / 2);
        else if ((anchor & 8) > 0) drawX = x - totalWidth; 
        
        int drawY = y;
        // Flag 2 wins over 0x20. With neither set, y is the top.
        if ((anchor & 2) > 0) {
        	drawY = y - fheight / 2;
        } else if ((anchor & 0x20) > 0) {
        	drawY = y - fheight;
        }
        
        // And then just draw 'em.
        for (int i = 0; i < textLength; i++) {
            char ch = data.charAt(i);
            
            // draw the current frame
            int num = -1;
            
            // Digits use frames startFrame+0 to +9. The signs use +10 to +15, which match the 10
            // and 11 that toDigitArray emits for '+' and '-'.
            if (ch >= '0' && ch <= '9') {
            	num = ch - '0';
            } else if (ch == '+') {
                num = 10;
            } else if (ch == '-') {
            	num = 11;
            } else if (ch == '/') {
                num = 12;
            } else if (ch == '(') {
            	num = 13;
            } else if (ch == ')') {
                num = 14;
            } else if (ch == '%') {
                num = 15;
            }
            
            // Draw the individual image
            if (g != null) {
            	handler.paintFrame(g, num + startFrame, drawX, drawY);
            }
            
            // update the drawing positioning
            drawX += fwidth + margin;
            length += fwidth + margin; 
        }
		return length;
	}
	
	/**
	 * Draws an underline below the text starting at x1, y1.
	 * @param g Graphics object
	 * @param str String object containing the text to underline
	 * @param x1 int the x location 
	 * @param y1 int the y location
	 * @param margin unused
	 * @param color int the line color
	 * @return int the unchanged x location.
	 */
	public static int drawUnderline(Graphics g, String str, int x1, int y1, int margin, int color) {
		if (str != null && g != null) {
			g.setColor(color);
			int x2 = x1 + font.measureString(str);
			g.drawLine(x1, y1 + font.getLineHeight() - 3, x2, y1 + font.getLineHeight() - 3);
		}
		return x1;
	}
	
	/**
	 * If str holds both <i> and </i>, only the text between them is drawn, as bitmap glyphs
	 * starting at frame AppConfig.mode. Otherwise the whole string is drawn. Returns x advanced by
	 * the drawn width. str must be non-null.
	 */
	public static int drawMarkedText(Graphics g, String str, int x, int y, int anchor,
			int textColor, int outlineColor, boolean outline, boolean bg) {
		int drawX = x;
		String italic = extractItalic(str);
		if (italic != null) {
			// we've got italic text, draw with the glyph system.
			drawX += drawGlyphString(g, AppConfig.numberImage, AppConfig.glyphStartFrame, 
					italic, drawX, y + lineHeight / 2, 0, 6);
			drawX += 2;
		} else  {
			if (g != null) {
				if (outline) {
					drawOutlinedText(g, str, x, y, textColor, outlineColor, anchor);
				} else {
					g.setColor(textColor);
					g.drawString(str, x, y, anchor);
				}
				
			}
			// x advances even when g is null, so a null g measures without drawing.
			drawX += font.measureString(str);
		}
		return drawX;
	}
	
	/** 
	 * Helper method to draw a string possibly with markup.
	 * This will make sure the text is justified and aligned using the default text style.
	 * 
	 * @param g Graphics
	 * @param str String
	 * @param x int
	 * @param y int
	 * @param color int
     * @param outlineColor int Outline color.
     * @param outline boolean
	 * @param anchor int
	 * @return int
	 */
	public static int drawText(Graphics g, String str, int x, int y, int color,
            int outlineColor, boolean outline, int anchor) {
		// Parsing and drawing both use DrawHelper.font here.
		Vector parsed = TextUtil.wrapMarkup(str, 100000, font, true);
		
		return drawItemsStyled(g, parsed, x, y, color, outlineColor, outline, anchor);
	}
    
    /** 
     * Helper method to draw a string possibly with markup, wrapped using a non-standard font.
     * It's suggested, if possible, that you use the default drawText() method that assumes the default font.
     * 
     * @param g Graphics
     * @param str String
     * @param x int
     * @param y int
     * @param color int
     * @param outlineColor int Outline color.
     * @param outline boolean
     * @param anchor int
     * @param font font used for wrapping
     * @return int
     */
    public static int drawTextWithFont(Graphics g, String str, int x, int y, int color,
            int outlineColor, boolean outline, int anchor, TextStyle font) {
        // Only the parsing uses the font argument. drawItemsStyled draws with DrawHelper.font.
        Vector parsed = TextUtil.wrapMarkup(str, 100000, font, true);

        return drawItemsStyled(g, parsed, x, y, color, outlineColor, outline, anchor);
    }
	
    
	public static void drawTextAt(Graphics g, String str, int x, int y, int align) {
        // Every copy of the text, including each outline pass, is raised by baselineOffset.
        g.drawString(str, x, y - DrawHelper.baselineOffset, align);
	}
	
	/**
	 * Draws text with an outline or shadow; the style is chosen by AppConfig.textOutlineStyle.
	 */
	public static void drawOutlinedText(Graphics g, String str, int x, int y, int color, int outColor, int align) {
	    // When GameView.useGlSurface is set, g must be a GlCanvas, because the cast is unconditional.
	    if (GameView.useGlSurface) {
	        GlCanvas glCanvas = (GlCanvas)g;
	        // Styles: 2 draws a 1 px shadow, then the text at x,y. Values 0 and 1 use the
	        // GlCanvas shadow call. Any other value draws a single copy at x+1,y+1.
	        switch (AppConfig.textOutlineStyle) {
    	        case 2:
    	            g.setColor(outColor);
    	            drawTextAt(g, str, x + 1, y + 1, align);
    	            g.setColor(color);
    	            drawTextAt(g, str, x, y, align);
    	            break;
    	        case 1:
    	        case 0:
    	            glCanvas.setColor(color);
    	            glCanvas.drawTextWithShadow(str, x, y, align, outColor);
    		        break;
    	        default:
    	            g.setColor(color);
    	            drawTextAt(g, str, x + 1, y + 1, align);
    	            break;
            }
	    } else {
    		// Style 0 paints the outline color on all 8 cells around (x+1, y+1). Style 1 paints
    		// only the 4 edge neighbours. Both then fall through to draw the text at (x+1, y+1),
    		// centred in that ring.
    		switch (AppConfig.textOutlineStyle) {
    		    case 0:
    		    	g.setColor(outColor);
    		        drawTextAt(g, str, x + 2, y, align);
    		        drawTextAt(g, str, x, y + 2, align);
    		        drawTextAt(g, str, x, y, align);
    		        drawTextAt(g, str, x + 2, y + 2, align);
    		        drawTextAt(g, str, x + 1, y, align);
    		        drawTextAt(g, str, x + 1, y + 2, align);
    		        drawTextAt(g, str, x, y + 1, align);
    		        drawTextAt(g, str, x + 2, y + 1, align);
    		        break;
    		    case 1:
    		    	g.setColor(outColor);
    		    	drawTextAt(g, str, x + 1, y, align);
    		        drawTextAt(g, str, x + 1, y + 2, align);
    		        drawTextAt(g, str, x, y + 1, align);
    		        drawTextAt(g, str, x + 2, y + 1, align);
    		        break;
    	    	case 2:
    		        g.setColor(outColor);
    		        drawTextAt(g, str, x + 1, y + 1, align);
    		        g.setColor(color);
    		        drawTextAt(g, str, x, y, align);
    		        // Returning here keeps the shared tail below from painting a second copy at
    		        // x+1,y+1 over the shadow.
    		        return;
    		    default:
    		        break;
    		}
    		// Reached by styles 0 and 1 and by unknown values. The text lands at x+1,y+1, one
    		// pixel right and down from the style 2 position.
    		g.setColor(color);
    		drawTextAt(g, str, x + 1, y + 1, align);
	    }
	}
    
    
    /**
     * Helper function to draw the underlines of an array of styled / formatted items.
     * 
     * @param g Graphics
     * @param items A Vector of Items
     * @param x int
     * @param y int
     * @param margin int default color for items without one
     * @param anchor int
     * @return int
     */
    public static int drawItems(Graphics g, Vector items, int x, int y, int margin, int anchor) {
        // Each item is an Object[]. [1] is an Integer color or null, and -1 marks an inline image,
        // with the sprite in [2] and the frame in [4]. A null color falls back to margin. anchor
        // is passed as drawUnderline's unused margin.
        int len = items.size();
        int color;
        for (int i = 0; i < len; i++)
        {
            Object[] item = (Object[])items.elementAt(i);
            if(item[1] != null) {
            	color = ((Integer)item[1]).intValue();
            	if (color == -1) { // and the item is an inline image
            		// draw inline image
                	if (g != null) {
                		((FrameSprite)item[2]).paintFrameWithAnchor(g, ((Integer)item[4]).intValue(), x, y + DrawHelper.font.getLineHeight() / 2, 0, 6);
                	}
                	// and update our x coord
                	x += ((FrameSprite)item[2]).getFrameWidth(((Integer)item[4]).intValue());
                	continue;
            	}
            } else {
            	color = margin;
            }
			// drawUnderline returns x unchanged, so only inline images move x here.
			x = drawUnderline(g, (String)item[2], x, y, anchor, color);
        }
        
        return x;
    }
    
    /**
     * Helper function to draw an array of styled / formatted items.
     * 
     * @param g Graphics
     * @param items Vector
     * @param x int
     * @param y int
     * @param margin int default color for items without one
     * @param outlineColor int
     * @param outline boolean
     * @param anchor int
     * @return int
     */
    public static int drawItemsStyled(Graphics g, Vector items, int x, int y, int margin,
            int outlineColor, boolean outline, int anchor) {
        return drawItemsWithFont(g, items, x, y, margin, outlineColor, outline, anchor, DrawHelper.font);
    }
    
    /**
     * Item [5] overrides the outline flag: 1 forces it off, 2 forces it on. Item [6] equal to "u"
     * adds an underline. The font argument only positions inline images; text is drawn by
     * drawMarkedText with DrawHelper.font.
     */
    public static int drawItemsWithFont(Graphics g, Vector items, int x, int y, int margin,
            int outlineColor, boolean outline, int anchor, TextStyle font) {
        int len = items.size();
        int color;
        for (int i = 0; i < len; i++)
        {
            String str;
            Object[] item = (Object[])items.elementAt(i);
            if(item[1] != null) {
                color = ((Integer)item[1]).intValue();
                if (color == -1) { // and the item is an inline image
                    // draw inline image
                    if (g != null) {
                        ((FrameSprite)item[2]).paintFrameWithAnchor(g, ((Integer)item[4]).intValue(), x, y + font.getLineHeight() / 2, 0, 6);
                    }
                    // and update our x coord
                    x += ((FrameSprite)item[2]).getFrameWidth(((Integer)item[4]).intValue());
                    continue;
                }
            } else {
                color = margin;
            }
            str = (String)item[2];
            if (item[6] != null && item[6].equals("u")) {
                Vector v = new Vector();
                v.addElement(item);
                // The underline pass leaves x where it was, so the underline and the text start at
                // the same x.
                x = drawItems(g, v, x, y, color, anchor);
            }
            
            boolean doOutline = outline;
            if (item[5] != null && ((Integer)item[5]).intValue() == 1) {
                doOutline = false;
            } else  if (item[5] != null && ((Integer)item[5]).intValue() == 2) {
                doOutline = true;
            }
            // The returned x is where the next item starts.
            x = drawMarkedText(g, str, x, y, anchor, color, outlineColor, doOutline, true);
        }
        
        return x;
    }
	
	/* ================================
	 * Public Methods : Box Methods
	 * ================================*/
	/**
	 * Creates a rectangle with the standard nested border, used for dialogue boxes and such.
	 * 
	 * @param g Graphics object
	 * @param x int the x location of the box
	 * @param y int the y location of the box
	 * @param w int the width of the box
	 * @param h int the height of the box
	 */
	public static void drawBorderedRect(Graphics g, int x, int y, int w, int h) {
        drawNestedFrame(g, x, y, w, h, 0, 0);
	}
	
	/** 
	 * Fills a rectangle with a color. Fully transparent colors draw nothing, opaque
	 * colors are filled directly, others are tiled from a cached 16x16 image.
	 * @param g Graphics
	 * @param color int ARGB color
	 * @param x int
	 * @param y int
	 * @param width int
	 * @param height int
	 */
	public static void drawTiledBox(Graphics g, int color, int x, int y, int width, int height) {
        // fully transparent: nothing to draw; opaque: plain fill
        if ((color & 0xFF000000) == 0x00000000) {
            return;
        } else if ((color & 0xFF000000) == 0xFF000000) {
            g.setColor(color & 0x00FFFFFF);
            g.fillRect(x, y, width, height);
            return;
        } if (GameView.useGlSurface) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else {
            cachedFontImage = (Picture)imageCache.get(new Integer(color));
            if (cachedFontImage == null) {
                cachedFontImage = createColorTile(color);
            }
            
    	    // These four values are read in the order X, Y, Height, Width and handed back to resetClip
    	    // in the order X, Y, Width, Height.
    	    int oldClipX = g.getClipX();
    	    int oldClipY = g.getClipY();
    	    int oldClipHeight = g.getClipHeight();
    	    int oldClipWidth = g.getClipWidth();
    	    int rectX = x;
    	    
            // Rounds up to whole tiles. A height of 40 gives (55)>>4 = 3 rows covering 48 px, so
            // the last row or column can overhang by up to 15 px.
            int numrows = (height + 15) >> 4;
            int numcols = (width + 15) >> 4;
    	    
    	    g.clip(x, y, width, height);
            for (int row = 0; row < numrows; row++) {
                for (int col = 0; col < numcols; col++) {
        	        g.drawImage(cachedFontImage, rectX, y, 20);
    	            rectX += 16;
                }
                y += 16;
                // Only the local copies of x and y move.
                rectX = x;
            }
            g.resetClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
	}
    
    /** 
     * Draws a filled rectangle with four nested outlines.
     * @param g Graphics
     * @param x int
     * @param y int
     * @param w int
     * @param h int
     * @param colorType int selects the color set and how brightness is applied
     * @param brightness int
     */
    public static void drawNestedFrame(Graphics g, int x, int y, int w, int h, int colorType, int brightness) {
        // A fresh array is built on every call, so adjusting brightness in place never leaks into
        // later calls. Type 0 and unknown types ignore brightness. Type 1 adjusts only when
        // brightness is non-zero. Types 2 and 4 always brighten, and type 3 darkens.
        int[] colors = (new int[] {0xf9d597, 0xc07425, 0xe2a45c, 0xe3b366, 0xe8c590});
        switch (colorType) {
        case 0:
            colors = (new int[] {0xf9d597, 0xc07425, 0xe2a45c, 0xe3b366, 0xe8c590});
            break;
        case 1:
            colors = (new int[] {0xcccccc, 0x737373, 0xa0a0a0, 0xa9a9a9, 0xbfbfbf});
            if (brightness != 0) {
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = SpriteSheet.brighten(colors[i], brightness);
                }    
            }
            break;
        case 2:
            for (int i = 0; i < colors.length; i++) {
                colors[i] = SpriteSheet.brighten(colors[i], brightness);
            }
            break;
        case 3:
            for (int i = 0; i < colors.length; i++) {
                colors[i] = SpriteSheet.darken(colors[i], brightness);
            }
            break;
        case 4:
            colors = (new int[] {0x97f9a0, 0x24bf34, 0x5de36a, 0x66e373, 0x90e899});
            for (int i = 0; i < colors.length; i++) {
                colors[i] = SpriteSheet.brighten(colors[i], brightness);
            }
            break;
        default:
            break;
        }
        // colors[0] fills the box. colors[1..4] are outlines inset 1 px each: for w=100 their
        // widths are 100, 98, 96 and 94. w and h below 6 give the inner outlines negative sizes.
        g.setColor(colors[0]);
        g.fillRect(x, y, w, h);
        
        g.setColor(colors[1]);
        g.drawRectOutline(x, y, w, h);
        g.setColor(colors[2]);
        g.drawRectOutline(x + 1, y + 1, w - 2, h - 2);
        g.setColor(colors[3]);
        g.drawRectOutline(x + 2, y + 2, w - 4, h - 4);
        g.setColor(colors[4]);
        g.drawRectOutline(x + 3, y + 3, w - 6, h - 6);
    }
    
    /** 
     * Convenience method to draw a number using the bitmapped font, offset by the given frame.
     * 
     * @param g Graphics
     * @param val int
     * @param x int
     * @param y int
     * @param dimension int frame offset
     * @param spaces boolean prefix positive values with a plus sign
    */
    public static void drawDigits(Graphics g, int val, int x, int y, int dimension, boolean spaces) {
        // Sign entries are 10 and 11, so frames dimension+10 and dimension+11 must hold '+' and
        // '-'. For example, -42 with dimension 20 paints frames 31, 24 and 22.
        int[] digits = toDigitArray(val, spaces);
        for (int i = 0; i < digits.length; i++) {
            int frameNum = digits[i] + dimension;
            
            // draw 'em
            AppConfig.numberImage.paintFrame(g, frameNum, x, y);
            // Each frame advances x by its own width.
            x += AppConfig.numberImage.getFrameWidth(frameNum);
        }
    }
    
    /** 
     * Draw an optionally filled rectangle, and n number of nested outlines
     * of varying color. 
     * @param g Graphics
     * @param x int
     * @param y int
     * @param w int
     * @param h int
     * @param colors int[]
     * @param fill boolean fill with the first color
    */
    public static void drawLayeredRect(Graphics g, int x, int y, int w, int h, int[] colors, boolean fill) {
        int i = 0;
        int len = colors.length;
        
        // With fill, colors[0] fills (w-1)x(h-1) and the outlines start at colors[1]. Without
        // fill, colors[0] becomes the outer outline. colors must be non-empty when fill is set.
        if (fill) {
            g.setColor(colors[0]);
            g.fillRect(x, y, w - 1, h - 1);
            i++;
        }
        
        int ox = x - 1;
        int oy = y - 1;
        int ow = w + 1;
        int oh = h + 1;
        while (i < len) {
            // Each layer moves in 1 px and shrinks by 2. For w=10, the first outline is 9 wide at
            // x and the next is 7 wide at x+1.
            ox++; oy++; ow -= 2; oh -= 2;
            g.setColor(colors[i]);
            g.drawRectOutline(ox, oy, ow, oh);
            i++;
        }
    }
    
    /** 
     * Draw a string of text on screen raised by a percentage of the text height.
     * Text will be drawn in the foreground color, optionally outlined in black.
     * @param g Graphics object
     * @param centerX int
     * @param baseY int
     * @param text String
     * @param fgColor int
     * @param textHeight int
     * @param percent int
     * @param lineDimension int
     * @param outline boolean
     */
    public static void drawPercentText(Graphics g, int centerX, int baseY, String text, int fgColor,
            int textHeight, int percent, int lineDimension, boolean outline) {
        // Integer arithmetic: textHeight 20 at percent 50 raises the text 10 px, and percent 33
        // raises it 6 px.
        int offY = baseY - textHeight * percent / 100;
        if (outline) {
            drawOutlinedText(g, text, centerX, offY, fgColor, 0, 33);
        } else {
            g.setColor(fgColor);
            g.drawString(text, centerX, offY, 33);
        }
    }
    
    public static void drawNumberSprites(Graphics g, int centerX, int baseY, int[] digits, int dimension, 
            int mode, int percent, int lineHeight, int lineDimension) {
        // A dimension of 0 means AppConfig.difficulty is used. With dimension 3, mode 2 and
        // maxLevel 10, startDimension is 23 and digit 5 paints frame 28. The centring width
        // assumes every frame is as wide as frame 23.
        int startDimension = (dimension == 0 ? AppConfig.defaultDigitSet : dimension) + mode * AppConfig.framesPerDigitSet;
        int totalWidth = digits.length * AppConfig.numberImage.getFrameWidth(startDimension);
        int offX = centerX - totalWidth / 2;
        int offY = baseY - (lineHeight * percent / 100);
        
        for (int i = 0; i < digits.length; i++) {
            int frameNum = digits[i] + startDimension;
            AppConfig.numberImage.paintFrame(g, frameNum, offX, offY);
            offX += AppConfig.numberImage.getFrameWidth(frameNum);
        }
   }
    
	/**
	 * Moves rect in place, so reusing one Rect2 across calls accumulates the offsets. Null or
	 * empty text leaves rect unchanged. Horizontal: 4 left, 1 centre, 8 right. Vertical: 16 top, 2
	 * centre, 32 bottom. Other values leave that axis as it is.
	 */
	protected static void alignText(Graphics g, Rect2 rect, String text, boolean outline, int hAlign, int vAlign) {
		if (text != null && text.length() > 0) {
			int w = 0, h = 0;
			if (outline) {
				// Outlined text is measured with the extra pixels that the outline styles add.
				w = getTextWidthPadded(text);
				h = getTextOffsetY();
			} else {
				w = font.measureString(text);
				h = font.getLineHeight();
			}
			// horizontal alignment
			switch (hAlign) {
				case 4: {
					break;
				} case 1: {
					rect.x += ((rect.width - w) / 2);
					break;
				} case 8: {
					rect.x += (rect.width - w);
					break;
				}
			}
			
			// vertical alignment
			switch (vAlign) {
				case 16: {
					break;
				} case 2: {
					rect.y += ((rect.height - h) / 2);
					break;
				} case 32: {
					rect.y += (rect.height - h);
					break;
				}
			}
		} else {
			return;
		}
	}
	
	public static void drawTextInRect(Graphics g, String str, Rect2 rect,
			int hAlign, int vAlign) {
		alignText(g, rect, str, false, hAlign, vAlign);
		g.drawString(str, rect.x, rect.y, 0);
	}
	
	public static void drawTextInRectPadded(Graphics g, String str, Rect2 rect, 
			int fgColor, int olColor, int hAlign, int vAlign) {
		alignText(g, rect, str, true, hAlign, vAlign);
		DrawHelper.drawOutlinedText(g, str, rect.x, rect.y, fgColor, olColor, 0);
	}
	
	/**
	 * Orientations 4-7 swap the roles of frame width and height. The frame count rounds up:
	 * rowLength 50 with dist 16 gives 4 frames. Only drawX advances, so the row runs left to
	 * right.
	 */
	public static void drawGlyphRow(Graphics g, int x, int y, int rowLength, FrameSprite handler, int dimension, int orientation) {
	    int oldClipX = g.getClipX();
	    int oldClipY = g.getClipY();
	    int oldClipHeight = g.getClipHeight();
	    int oldClipWidth = g.getClipWidth();
	    int numTimes = 0;
	    int fwidth = handler.getFrameWidth(dimension);
	    int fheight = handler.getFrameHeight(dimension);
	    int drawX = x;
	    int drawY = y;
	    int dist = 0;
	    int inc = 0;
    	switch (orientation) {
    	    case 4:
    	    case 5:
    	    case 6:
    	    case 7:
    	        dist = fheight;
    	        inc = fwidth;
    	        break;
    	    default:
    	        dist = fwidth;
    	        inc = fheight;
    	        break;
    	}
        // dist must be non-zero, or this division throws.
        numTimes = (rowLength / dist) + (((rowLength % dist) > 0) ? 1 : 0);
        g.clip(x, y, rowLength, inc);
		for (int i = 0; i < numTimes; i++) {
			handler.paintFrameTransformed(g, dimension, drawX, drawY, orientation);
			drawX += dist;
		}
		g.resetClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	/**
	 * Draws the frame into the corners selected by flags
	 * (1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right).
	 */
	public static void drawGlyphAligned(Graphics g, int x, int y,
			int bgWidth, int bgHeight, FrameSprite handler, int dimension,
			int flags) {
        // Each flag is tested on its own, so any mix of corners is drawn. The corner positions use
        // the untransformed frame size.
        if ((flags & 0x01) != 0) {
			handler.paintFrameTransformed(g, dimension, x, y, 0);
		} if ((flags & 0x02) != 0) {
			handler.paintFrameTransformed(g, dimension, 
					x + bgWidth - handler.getFrameWidth(dimension), 
					y, 2);
		} if ((flags & 0x04) != 0) {
			handler.paintFrameTransformed(g, dimension, 
					x, 
					y + bgHeight - handler.getFrameHeight(dimension), 
					1);
		} if ((flags & 0x08) != 0) {
			handler.paintFrameTransformed(g, dimension, 
					x + bgWidth - handler.getFrameWidth(dimension), 
					y + bgHeight - handler.getFrameHeight(dimension), 
			3);
		}		
	}
	
	public static void drawGlyphStrip(Graphics g, int x, int y, int bgHeight, 
			FrameSprite handler, int dimension, int orientation) {
		int oldClipX = g.getClipX();
	    int oldClipY = g.getClipY();
	    int oldClipHeight = g.getClipHeight();
	    int oldClipWidth = g.getClipWidth();
	    int clipWidth = 0;
	    int clipHeight = 0;
		int drawX = x;
		int drawY = y;
	    switch (orientation) {
    	    case 0:
    	    case 1:
    	    case 2:
    	    case 3:
    	    	clipWidth = handler.getFrameWidth(dimension);
    	    	clipHeight = handler.getFrameHeight(dimension);
    	        break;
    	    case 4:
    	    case 5:
    	    case 6:
    	    case 7:
    	    	clipWidth = handler.getFrameHeight(dimension);
    	    	clipHeight = handler.getFrameWidth(dimension);
    	    	break;
	    }
	    // Rounds up: bgHeight 40 with clipHeight 16 gives 3 frames. An orientation outside 0-7
	    // leaves clipHeight at 0, and this division throws.
	    int numTimes = (bgHeight / clipHeight) + (((bgHeight % clipHeight) > 0) ? 1 : 0);
	    g.clip(x, y, clipWidth, bgHeight);
		for (int i = 0; i < numTimes; i++) {
			handler.paintFrameTransformed(g, dimension, drawX, drawY, orientation);
			drawY += clipHeight;
		}
		g.resetClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	public static void drawTiledArea(Graphics g, int x, int y, int bgWidth, 
			int bgHeight, FrameSprite handler, int dimension, int orientation) {	
		int oldClipX = g.getClipX();
	    int oldClipY = g.getClipY();
	    int oldClipHeight = g.getClipHeight();
	    int oldClipWidth = g.getClipWidth();
	    int fwidth = handler.getFrameWidth(dimension);
	    int fheight = handler.getFrameHeight(dimension);
	    int numDegrees = 0;
	    int numScreens = 0;

		// A grid rounded up on both axes: a 100x50 area with 32x32 frames paints 4x2 = 8 frames.
		// The frame size is taken untransformed for every orientation.
		numDegrees = (bgWidth / fwidth) + (((bgWidth % fwidth) > 0) ? 1 : 0);
		numScreens = (bgHeight / fheight) + (((bgHeight % fheight) > 0) ? 1 : 0);
		g.clip(x, y, bgWidth, bgHeight);
		int temp = x; // starting x of each row
		for (int r = 0; r < numScreens; r++) {
			x = temp;
			for (int i = 0; i < numDegrees; i++) {
				handler.paintFrameTransformed(g,dimension,x,y,orientation);
	        	x += fwidth;
	        }
			y += fheight;
        }
		g.resetClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	/**
	 * The padding matches the extra pixels the outline styles reach: +1 for style 2, +2 for styles
	 * 0 and 1, and none otherwise.
	 */
	public static int getTextOffsetY() {
		int offY = font.getLineHeight();
		switch (AppConfig.textOutlineStyle) {
			case 2:
				offY += 1;
				break;
			case 1:
			case 0:
				offY += 2;
				break;
			default:
				break;
		}
		return offY;
	}
	
	public static int getTextWidthPadded(String dpText) {
	    if (dpText == null) return 0;
		int width = font.measureString(dpText);
		switch (AppConfig.textOutlineStyle) {
			case 2:
				width += 1;
				break;
			case 1:
			case 0:
				width += 2;
				break;
			default:
				break;
		}
		return width;
	}
	
	/** 
	 * Create a tile with the specified color at 16x16 and cache it
	 * @param bgColor int
	 * @return the tile image
	 */
	private static Picture createColorTile(int bgColor) {
		int[] pixels = new int[16 * 16];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = bgColor;
		}
        Picture tileImage = Picture.createFromPixels(pixels, 16, 16, true);
        imageCache.put(new Integer(bgColor), tileImage);
        return tileImage;
	}
	
	/** 
	 * Extract the italic string text, if any
	 * @param str String
	 * @return String
	 */
	public static String extractItalic(String str) {
		// Only the first <i> and the first </i> are used, and text outside them is dropped. For
		// example, "a<i>12</i>b" gives "12". If </i> comes before <i>, substring throws.
		int index = str.indexOf("<i>");
		int end = str.indexOf("</i>");
		String italic = null;
		if (index != -1 && end != -1) {
			index += 3; // remove the <i>
			italic = str.substring(index, end);
		}
		return italic;
	}
	
	public static int isNumeric(String str) {
		if (str == null || str.length() == 0) return 0;
		
		boolean isNeg = false;
		int len = str.length();
		// A leading '+' also sets isNeg; either sign is skipped before the digit check.
		if (len > 0 && (str.startsWith("-") || str.startsWith("+"))) {
			isNeg = true;
		}
		
		for (int i = (isNeg ? 1 : 0); i < len; i++) {
			char ch = str.charAt(i);
			if (!(ch >= '0' && ch <= '9')) {
				return 0;
			}
		}
		return 1;
	}
	
	/** 
	 * Helper method to convert an int to an array of its decimal digits,
	 * preceded by 11 for a minus sign or, if requested, 10 for a plus sign.
	 * @param val int
	 * @param includeSign boolean
	 * @return int[]
	 */
	public static int[] toDigitArray(int val, boolean includeSign) {
		// -305 gives [11,3,0,5]. 7 with includeSign gives [10,7], and without it gives [7].
		Vector digits = new Vector(); 
		if (val < 0) {
			digits.addElement(new Integer(11));
			val = -val;
		} else if (includeSign) {
			digits.addElement(new Integer(10));
		}
		String s = "" + val;
		for (int i = 0; i < s.length(); i++) {
			digits.addElement(new Integer(s.charAt(i) - '0'));
		}
		int[] array = new int[digits.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = ((Integer)digits.elementAt(i)).intValue();
		}
		return array;
	}
	
}
