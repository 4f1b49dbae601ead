/*
 * Creates a FrameLayout on the host's activity, makes it the activity's content view, and stores
 * it in the manager's contentFrame.
 */
package javax.ui;

import android.widget.FrameLayout;

class ContentFrameSetup implements Runnable {
  final ScreenManager manager;
  ContentFrameSetup(ScreenManager screenManager) {
    this.manager = screenManager;
  }
  public void run() {
    manager.contentFrame = new FrameLayout(manager.activityContext.getActivity());
    manager.activityContext.getActivity().setContentView(manager.contentFrame);
  }
}
