package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;

/**
 * The ProgressBar displays increase or decrease in value over time. The
 * ProgressBar is rendered either from frames held in a Sprite resource handle;
 * or rendered using solid colors.
 * 
 *  
 */
public class ProgressBar extends ViewNode {
	
    protected FrameSprite frames = null;
    protected FrameSprite glyphs = null;
    protected int style;
    protected int frameIndex;
    protected int spacing;

    /**
     * Construct a ProgressBar instance with the specified frame properties and
     * initial values.
     * 
     * @param context
     *            the scene manager the element belongs to
     * @param attributes
     *            an integer vector of property attributes
     * @param name
     *            the symbolic name associated with the element
     * @param frames
     *            an optional sprite containing the frame of the bar
     * @param glyphs
     *            an optional sprite containing the glyphs of the progress
     *            indicator
     * @param frameIndex
     *            the frame of the bar to draw
     * @param spacing
     *            the spacing between each glyph of the progress indicator
     * @param frameCount
     *            the maximum value
     * @param initialValue
     *            the initial value of the progress indicator
     * @param style
     *            16 to draw the glyphs inside the frame, 32 to draw the frame
     *            only
     * @param showPercentage
     *            non-zero if the percent done should be shown
     */
    public ProgressBar(SceneManager context, int[] attributes, String name, FrameSprite frames, FrameSprite glyphs,
            int frameIndex, int spacing, int frameCount, int initialValue, int style, int showPercentage) {
        super(context, attributes, name);

        setMax(frameCount);
        setValue(initialValue);
        setShowText(false);
        setShowText((showPercentage != 0));

        this.style = style;
        this.frames = frames;
        this.glyphs = glyphs;
        this.frameIndex = frameIndex;
        this.spacing = spacing;

        setKind(13);
    }

    /**
     * Attribute 50 holds the maximum and 51 the value; the getters read the same slots.
     */
    public void setMax(int value) {
        attributes[50] = value;
    }

    public void setValue(int value) {
        attributes[51] = value;
    }

    /**
     * Attribute 54 is 1 when the percentage is shown; isShowText treats any other value as hidden.
     */
    public void setShowText(boolean showPercentage) {
        attributes[54] = (!showPercentage ? 0 : 1);
    }

    public int getMax() {
        return attributes[50];
    }

    public int getValue() {
        return attributes[51];
    }

    public boolean isShowText() {
        return (attributes[54] == 1);
    }

    @Override
    public void draw(Graphics g) {
        super.draw(g);
        getInnerBounds(scratchRect);
        computeAbsolutePosition(tmpPoint);
        int value = getValue();
        int maxValue = getMax();
        int fillWidth = attributes[53];
        int textColor = getTextColor();

        scratchRect.x += tmpPoint.x;
        scratchRect.y += tmpPoint.y;
        
        if (frames != null && glyphs != null) {
        	// the filled share of the inner width, which drawGlyphRow covers with glyphs
        	int glyphFill = (value - fillWidth) * scratchRect.width / maxValue;
        	
        	// Style 32 draws the frame only; style 16 also draws glyphFill glyphs inset by 2
        	// pixels. Other styles draw nothing here.
        	switch (style) {
        	case 32:
        		frames.paintFrameWithAnchor(g, frameIndex, scratchRect.x, scratchRect.y,
        				7, 20);
        		break;
        	case 16:
        		frames.paintFrameWithAnchor(g, frameIndex, scratchRect.x, scratchRect.y,
        				0, 20);
        		DrawHelper.drawGlyphRow(g, 
        								scratchRect.x + 2, 
        								scratchRect.y + 2,
        								glyphFill,
        								glyphs,
        								spacing,
        								0);
        		break;
        	default:
        		// do nothing
        	}
        } else {
        	// The same share of the inner width: value 4 of 10 fills 12 pixels of a 30-wide bar.
        	int offset = (value - fillWidth) * scratchRect.width / maxValue;
        	// Styles 16 and 32 draw alike: first the whole bar, then the filled part from the left
        	// over it.
        	switch (style) {
        	case 16:
        		g.setColor(16777215);
        		g.fillRect(scratchRect.x, scratchRect.y, scratchRect.width, scratchRect.height);
        		g.setColor(getBackgroundImageId());
        		g.fillRect(scratchRect.x, scratchRect.y, offset, scratchRect.height);
        		break;
        	case 32:
        		g.setColor(16777215);
        		g.fillRect(scratchRect.x, scratchRect.y, scratchRect.width, scratchRect.height);
        		g.setColor(getBackgroundImageId());
        		g.fillRect(scratchRect.x, scratchRect.y, offset, scratchRect.height);
        		break;
        	default:
        		// do nothing
        	}
        }

        if (isShowText()) {
            // Integer percentage: value 4 of 10 gives 40. A maximum of 0 throws ArithmeticException.
            String percentCompleteLabel = String.valueOf((getValue() - fillWidth) * 100 / getMax());
            g.setColor(textColor);
            // The label is centred by subtracting half its measured width from the middle of the
            // bar.
            int labelWidth = DrawHelper.font.measureString(percentCompleteLabel);

            DrawHelper.drawTextAt(g, 
            		              percentCompleteLabel, 
            		              scratchRect.x + (scratchRect.width / 2) - (labelWidth / 2),
            		              scratchRect.y, 
            		              20);
        }
    }
}
