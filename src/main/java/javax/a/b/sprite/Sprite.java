/*
 * Abstract game view that, on each draw call, paints a blank picture created once at construction
 * at its own top-left corner.
 */
package javax.a.b.sprite;

import javax.ui.GameView;
import javax.ui.Graphics;
import javax.ui.Picture;

public abstract class Sprite extends GameView {

	Picture bitmap;

	private boolean visible;


	protected Sprite(boolean visible) {
		super();
		this.visible = visible;

		bitmap = Picture.createBlank(getWidth(), getHeight());

	}

	@Override
	public void draw(Graphics g) {
		// anchor 20: left/top
		g.drawImage(bitmap, 0, 0, 20);
	}

}
