/*
 * Rebuilds a GameView as a plain SurfaceView after GL was turned off, replacing every view in the
 * content frame.
 */
package javax.ui;

class ViewSwapTask implements Runnable {
  final GameView owner;
  ViewSwapTask(GameView owner) {
    this.owner = owner;
  }

  public void run() {
    // Clearing the view makes show() build a new one on the now-selected canvas path.
    owner.surfaceView = null;
    owner.show(owner.surface.getContext());
    owner.surface.contentFrame.removeAllViews();
    owner.surface.contentFrame.addView(owner.getView());
    // Cleared so that the next drawFrame creates a Graphics instead of reusing the GlCanvas.
    GameView.sharedCanvas = null;
  }
}
