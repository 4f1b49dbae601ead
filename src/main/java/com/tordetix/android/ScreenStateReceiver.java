/*
 * Turns screen broadcasts into changes of the shared GameActivity.active flag and the global sound
 * state, then reports each change to the activity through onScreenStateChanged. Screen off pauses
 * all sound, and unlock only marks the activity active.
 */
package com.tordetix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tordetix.android.audio.SoundPlayer;

class ScreenStateReceiver extends BroadcastReceiver {
	final GameActivity activity;

	ScreenStateReceiver(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			GameActivity.active = false;
			SoundPlayer.paused = true;
			SoundPlayer.pauseAll();
			Log.d("", "action.equals(Intent.ACTION_SCREEN_OFF)");
			activity.onScreenStateChanged(GameActivity.active);
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			GameActivity.active = true;

			// Sound restarts on screen-on only when the window has focus; otherwise it waits for
			// onWindowFocusChanged.
			if (GameActivity.hasWindowFocus) {
				SoundPlayer.paused = false;
				SoundPlayer.resumeAll();
			}
			Log.d("", "action.equals(Intent.ACTION_SCREEN_ON)");
			activity.onScreenStateChanged(GameActivity.active);

		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			GameActivity.active = true;
			Log.d("", "action.equals(Intent.ACTION_USER_PRESENT)");
			activity.onScreenStateChanged(GameActivity.active);

		}
	}
}
