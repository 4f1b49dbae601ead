package stubs.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for a device's screen surface: Robolectric's SurfaceView holder gives no canvas, so
 * this one draws on a Bitmap the size of the view and keeps each frame the view posts. GL views
 * take GlView, whose pause and resume do nothing, as in Robolectric's own shadow: their GL thread
 * never gets a surface.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	/** The last posted frame, and how many frames were posted. */
	static Bitmap screen;
	static int frames;

	private final Holder holder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	class Holder extends FakeSurfaceHolder {
		private Bitmap bitmap;

		@Override
		public Canvas lockCanvas(Rect dirty) {
			int width = realView.getWidth();
			int height = realView.getHeight();
			// as on a device, a surface that is not laid out yet gives no canvas
			if (width <= 0 || height <= 0) {
				return null;
			}
			if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (ShadowBitmapSurfaceView.class) {
				screen = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				frames++;
			}
		}
	}

	@Implements(GLSurfaceView.class)
	public static class GlView extends ShadowBitmapSurfaceView {
		@Implementation
		protected void onPause() {
		}

		@Implementation
		protected void onResume() {
		}
	}
}
