package com.tordetix.android.ui;

import android.os.Handler;
import android.widget.TextView;

/**
 * The activity side of the port that views and hosts call: UI-thread tasks, resource ids and the
 * text style of form views. GameActivity implements it.
 */
public interface ViewHandler {

	/** Resolves a dotted resource name such as "drawable.icon" to its id. */
	int getResourceId(String fullName);

	/** The handler bound to the UI thread. */
	Handler getHandler();

	/** Gives a label, field or button the port's typeface and text size. */
	void styleText(TextView label);

	/** Runs the task on the UI thread, inline there and queued from other threads. */
	void post(Runnable runnable);

	/** Runs the task on the UI thread and returns once it has run. */
	void runAndWait(Runnable runnable);
}
