package com.tordetix.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Properties;

import javax.a.host.ActivityHost;

import org.robolectric.Robolectric;

/**
 * The smallest activity and host of the port, for tests: the game's own activity and MIDlet
 * stand on the whole engine.
 */
public class PortActivity extends GameActivity {
	protected void onScreenStateChanged(boolean applicationActive) {}
	public byte[] loadResourceBytes(String name) { return null; }
	protected boolean onMenuKey() { return false; }
	protected boolean onVolumeDown() { return false; }
	protected boolean onVolumeUp() { return false; }
	protected boolean onBackKey() { return false; }
	protected Class getMainClass() { return PortActivity.class; }
	public int getGameWidth() { return screenWidth; }
	public int getGameHeight() { return screenHeight; }

	public static class Host extends ActivityHost {
		protected void setEnabledState(boolean enabled) {}
		protected void onResume() {}
		protected void onPause() {}
	}

	/** Creates the activity, then a host on it as createMidlet does. */
	public static Host start() {
		PortActivity activity = Robolectric.buildActivity(PortActivity.class).create().get();
		activity.updateDisplayMetrics();
		ActivityHost.activity = activity;
		ActivityHost.scheduler = activity;
		ActivityHost.defaultProperties = new Properties();
		return new Host();
	}

	/** The first view of the type under root, with the text if one is given. */
	public static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
