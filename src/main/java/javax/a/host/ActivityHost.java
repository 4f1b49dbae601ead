package javax.a.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Menu;

import com.tordetix.android.ui.ViewHandler;

import java.util.Properties;

import javax.ui.Panel;
import javax.ui.ScreenManager;

/**
 * Defines a static application entry-point for use by views and UI objects. It
 * specifies that there should be a handful of static properties available for
 * immediate use.
 */
public abstract class ActivityHost {

	/**
	 * a static reference to the application
	 */
	public static ActivityHost instance;

	/**
	 * default android app activity, must be set on startup
	 */
	public static Activity activity;


	/**
	 * the task scheduler, must be set on startup
	 */
	public static ViewHandler scheduler;

	/**
	 * default properties, must be set on startup
	 */
	public static Properties defaultProperties;

	/**
	 * the current android app activity
	 */
	private Activity currentActivity;


	/**
	 * the task scheduler of this host
	 */
	private ViewHandler taskRunner;

	/**
	 * app properties
	 */
	private Properties properties;

	private Menu menu;

	/**
	 * Initializes the host with the static default values.
	 */
	protected ActivityHost() {
		// The static activity, scheduler and default properties must be set before any subclass is
		// constructed; each host keeps the values it saw here, so later changes to the statics do
		// not reach it.
		this.currentActivity = activity;
		this.taskRunner = scheduler;
		this.properties = defaultProperties;
		// The most recently constructed host replaces any earlier one as the shared instance.
		instance = this;
	}

	/**
	 * Stores the host's menu container and rebinds the current screen.
	 *
	 * @param menu the menu container for the parent activity
	 */
	public void setMenu(Menu menu) {
		// The menu is stored before the current screen is rebound, so the host already holds the
		// new menu during the rebind.
		this.menu = menu;

		ScreenManager manager = ScreenManager.forActivity(this);

		Panel panel = manager.getCurrentScreen();
		// With no current screen there is nothing to rebind.
		if (panel != null) {
			panel.bindAll(manager);
		}
	}

	/**
	 * Sets the enabled state of the menu controller.
	 *
	 * @param enabled the menu controller flag
	 */
	protected abstract void setEnabledState(boolean enabled);

	/**
	 * Sets the enabled state of the menu controller.
	 */
	public final void setEnabled(boolean enabled) {
		setEnabledState(enabled);
	}

	/**
	 * Runs the task on the UI thread and returns once it has run.
	 *
	 * @param task
	 *            the task to run
	 */
	public void runAndWait(Runnable task) {
		this.taskRunner.runAndWait(task);
	}

	/**
	 * Posts the task to the task runner.
	 * @param task
	 *            the task to run
	 */
	public void postTask(Runnable task) {
		taskRunner.post(task);
	}

	/**
	 * Opens the given URL with a view intent, or a dial intent for "tel:" URLs.
	 * @param url uniform resource locator of data to be rendered
	 * @return always false
	 */
	public boolean openUrl(String url) {

		Uri uri = Uri.parse(url);

		String intent = android.content.Intent.ACTION_VIEW;
		// Only a lowercase "tel:" prefix switches to the dial action; every other URL uses the
		// view action.
		if (url.startsWith("tel:")) {
			intent = android.content.Intent.ACTION_DIAL;
		}

		Intent viewUrlIntent = new Intent(intent, uri);
		// This uses the activity captured when the host was constructed.
		getActivity().startActivity(viewUrlIntent);

		return false;
	}

	/**
	 * Gives the value of a setting.
	 *
	 * @param key short name for the key
	 * @return the value for the defined key
	 */
	public String getSetting(String key) {

		// Properties gives null for a key that has no value.
		return properties.getProperty(key);

	}

	/**
	 * Called by {@link #resume()}.
	 */
	protected abstract void onResume();

	/**
	 * Called by {@link #pause()}.
	 */
	protected abstract void onPause();

	/**
	 * Returns the handler of the task runner.
	 *
	 * @return the UI handler as a shared resource
	 */
	public Handler getHandler() {
		return this.taskRunner.getHandler();
	}

	/**
	 * Returns the Android application framework activity for this context.
	 *
	 * @return the activity of this host
	 */
	public Activity getActivity() {
		return this.currentActivity;
	}

	/**
	 * Returns the shared object taskRunner.
	 *
	 * @return the taskRunner handler
	 */
	public ViewHandler getTaskRunner() {
		return this.taskRunner;
	}

	/**
	 * Closes down the current activity.
	 *
	 * @see android.app.Activity#finish()
	 */
	public final void finishActivity() {
		currentActivity.finish();
	}

	/**
	 * Pauses the host.
	 */
	public final void pause() {
		onPause();
	}

	/**
	 * Resumes the host.
	 */
	public final void resume() {
		onResume();
	}

}
