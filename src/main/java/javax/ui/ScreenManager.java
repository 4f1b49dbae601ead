package javax.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.tordetix.android.GameActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.a.host.ActivityHost;

/**
 * A screen manager is responsible for showing, hiding and transitioning screens.
 */
public class ScreenManager {

  /**
   * A global table of associations between hosts and their ScreenManager.
   */
  private static final Hashtable managers = new Hashtable(1);

  /**
   * The global host context for this screen manager.
   */
  ActivityHost activityContext;

  /**
   * Set as soon as navigateTo runs, before the posted task adds the view, so it can be ahead of
   * screenStack.
   */
  private Panel currentScreen;

  /**
   * current view stack
   */
  List screenStack = new ArrayList();

  /**
   * the root frame holding the screens' views
   */
  public FrameLayout contentFrame;

  /**
   * The constructor.
   * 
   * @param display
   *          the host
   */
  private ScreenManager(ActivityHost display) {
    activityContext = display;
    // contentFrame stays null until this posted task runs, so screen pushes posted later rely on
    // running after it.
    activityContext.runAndWait(new ContentFrameSetup(this));
  }

  /**
   * Returns the ScreenManager associated with a host, creating it if needed.
   * 
   * @param activity
   *          the host
   * @return a ScreenManager instance
   */
  public static ScreenManager forActivity(ActivityHost activity) {
    // One manager per host, created on first request.
    ScreenManager sm = (ScreenManager) managers.get(activity);
    if (sm == null) {
      sm = new ScreenManager(activity);
      managers.put(activity, sm);
    }

    return sm;
  }

  /**
   * Returns the screen that is currently being displayed, or null if none are
   * being displayed at the moment.
   * 
   * @return the displayed screen
   */
  public Panel getCurrentScreen() {
    return currentScreen;
  }

  /**
   * Transitions to the given parent screen and then shows the alert on top of it.
   * 
   * @param alert
   *          the alert to show
   * @param parent
   *          the screen to transition to
   */
  public void showModal(AlertDisplayable alert, Panel parent) {
    navigateTo(parent);
    GameActivity context = (GameActivity) ActivityHost.activity;
    context.runAndWait(new ShowDialogTask(this, alert));    
  }

  /**
   * Transitions this UserInterface to be showing the given screen instead of
   * any screen currently being shown.
   */
  public void navigateTo(Panel destinationScreen) {
    if (destinationScreen != null) {
      // Alerts are not pushed as screens. They are shown over the current screen.
      if (destinationScreen instanceof AlertDisplayable) {
        showModal((AlertDisplayable) destinationScreen, currentScreen);
        return;
      }

      // Navigating to the screen already current does nothing.
      if (destinationScreen != currentScreen) {
        Panel sourceScreen = currentScreen;
        // Set to the screen being left unless the screen is already stacked. PushScreenTask resets
        // it to the stack top when the screen is new.
        if (!screenStack.contains(destinationScreen)) {
          destinationScreen.parent = sourceScreen;
        }
        // Leaving a form for a game view hides the soft keyboard.
        if (destinationScreen instanceof GameView && sourceScreen instanceof Form) {
          InputMethodManager mgr = (InputMethodManager)ActivityHost.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr.hideSoftInputFromWindow(ActivityHost.activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (sourceScreen != null) {
          // The old screen loses its surface at once, but its view stays in the frame.
          sourceScreen.setSurface(null);
        }

        currentScreen = destinationScreen;
        // The view change runs later, while currentScreen already names the new screen.
        activityContext.runAndWait(new PushScreenTask(this, destinationScreen));
      }
    }
  }

  public ActivityHost getContext() {
    return activityContext;
  }
}
