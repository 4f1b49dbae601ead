/*
 * Runs through ScreenManager.navigateTo to make a Panel the visible screen. A new screen is linked
 * to the stack top as its parent, shown, and has its view added to the content frame before it is
 * pushed. A screen already on the stack instead has every screen above it popped and their views
 * removed. In both cases the screen is then handed the manager and set as the GameActivity's
 * current screen.
 */
package javax.ui;

import android.view.View;

import com.tordetix.android.GameActivity;

class PushScreenTask implements Runnable {
  final ScreenManager manager;
  final Panel screen;
  PushScreenTask(ScreenManager screenManager, Panel panel) {
    this.manager = screenManager;
    this.screen = panel;
  }
  public void run() {
    int screenIndex = manager.screenStack.indexOf(screen);
    if (screenIndex == -1) {
      // The parent is the stack top before the push, or null when the stack is empty.
      screen.parent = manager.screenStack.size() == 0 ? null
          : (Panel) manager.screenStack.get(manager.screenStack.size() - 1);
      screen.setSurface(manager);
      screen.show(manager.activityContext);
      manager.contentFrame.addView(screen.getView());
      manager.screenStack.add(screen);
    } else {
      // drop every screen stacked above the one being shown again
      while (screenIndex + 1 < manager.screenStack.size()) {
        View removedView = ((Panel) manager.screenStack.get(screenIndex + 1)).getView();
        manager.contentFrame.removeView(removedView);
        manager.screenStack.remove(screenIndex + 1);
      }
      // A re-shown screen is not shown again and its view is not re-added; only its surface is
      // restored.
      screen.setSurface(manager);
    }

    GameActivity context = (GameActivity) manager.activityContext.getActivity();
    context.setCurrentScreen(screen);
  }
}
