package com.tordetix.android;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tordetix.android.audio.SoundPlayer;

/**
 * Pauses sound while a call rings or is under way, and resumes it when the call ends and the
 * game window has focus.
 */
class CallStateListener extends PhoneStateListener {
	CallStateListener(GameActivity activity) {
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (state != TelephonyManager.CALL_STATE_IDLE) {
			SoundPlayer.paused = true;
			SoundPlayer.pauseAll();
		} else if (GameActivity.hasWindowFocus) {
			SoundPlayer.paused = false;
			SoundPlayer.resumeAll();
		}
	}
}
