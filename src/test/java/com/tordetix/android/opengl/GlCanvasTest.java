package com.tordetix.android.opengl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tordetix.android.PortTestRunner;

@RunWith(PortTestRunner.class)
public class GlCanvasTest {
	@Test
	public void recordsWhatIsDrawnIntoShapesWithoutGl() {
		GlCanvas.viewportWidth = 320;
		GlCanvas.viewportHeight = 480;
		GlCanvas canvas = new GlCanvas();
		canvas.setColor(0xff0000);
		canvas.fillRect(0, 0, 10, 10);
		// the outline goes through GlCanvas's own drawRectOutline: four segments
		canvas.drawRectOutline(0, 0, 10, 10);
		assertEquals(1, canvas.getShapeCount());
		assertEquals(6 + 8, canvas.countVertices());

		// a new origin starts a new shape
		canvas.translate(5, 5);
		canvas.drawLine(0, 0, 5, 5);
		assertEquals(2, canvas.getShapeCount());
		assertEquals(16, canvas.countVertices());

		// a string is drawn as the cached brush of its glyphs, moved where it is asked again
		canvas.drawString("AB", 20, 0, 20);
		canvas.drawString("AB", 40, 10, 20);
		assertEquals(4, canvas.getShapeCount());
		GlyphLayout moved = (GlyphLayout) canvas.shapes.get(2);
		assertEquals(25, (int) moved.getOriginX());
		assertEquals(15, (int) moved.getOriginY());
		assertEquals(12, ((GlyphLayout.Run) moved.runs.get(0)).brush.count);

		// inside a clip, what is not wholly inside is dropped
		canvas.resetClip(0, 0, 50, 50);
		canvas.fillRect(40, 0, 20, 10);
		canvas.fillRect(10, 10, 10, 10);
		assertEquals(4, canvas.getShapeCount());
		assertEquals(22, canvas.countVertices());

		// a permanent canvas's shapes are drawn by the frame, and outlive its end
		GlCanvas cache = new GlCanvas(canvas);
		cache.permanent = true;
		cache.fillRect(0, 0, 5, 5);
		canvas.addShapesOffset(cache, 0, 0);
		assertEquals(6, canvas.getShapeCount());
		assertEquals(28, canvas.countVertices());
		canvas.endFrame();
		assertEquals(0, canvas.getShapeCount());
		assertEquals(6, cache.countVertices());
	}
}
