/*
 * Android activity that hosts the game and turns hardware keys into game events. onCreate switches
 * on the GL surface path and sets two GlCanvas flags, all before the base onCreate runs. It then
 * installs a full-screen vertical LinearLayout with id 100 as both gameView and the content view.
 * onKeyUp maps back, menu and gamepad keys to EventScheduler.schedule codes and passes other keys
 * to the base class. backPressTime is shared by onBackKey, which sets it, and the back branch of
 * onKeyUp, which clears it.
 */
package shaft.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.engine.EventScheduler;

import javax.ui.GameView;

public class XuanyuanActivity extends GameActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected Class getMainClass() {
		return GameScreen.class;
	}

	/**
	 * Zero means no back press is pending. onBackKey stores the press time here, and a back key-up
	 * resets it to zero.
	 */
	long backPressTime = 0;
	
	@Override
	public byte[] loadResourceBytes(String name) {
		return GameLoop.resourceLoader.load(name);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These flags are set before super.onCreate so they are already in place when the base
		// activity sets itself up.
		GameView.useGlSurface = true;
		if (GameView.useGlSurface) {
			GlCanvas.tightCoords = false;
			GlCanvas.clipRegionActive = true;
		}
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// onKeyUp looks this id up with findViewById(100) to decide whether a back key-up finishes
		// the activity.
		layout.setId(100);
		gameView = layout;
		setContentView(gameView);
	}

	@Override
	protected boolean onMenuKey() {
		return false;
	}

	@Override
	public int getGameWidth() {
		return 0;
	}
	
	@Override
	public int getGameHeight() {
		return 0;
	}
	
	@Override
	protected void onScreenStateChanged(boolean active) {
	}
	
	@Override
	protected boolean onVolumeDown() {
		return false;
	}

	@Override
	protected boolean onVolumeUp() {
		return false;
	}

	@Override
	public void styleText(TextView tv) {
		
	}
	
	@Override
	protected boolean onBackKey() {
		// The first press only records the time. A later press finishes the activity once more
		// than 3000 ms have passed: a press at 1000 and another at 4500 differ by 3500, so finish
		// runs. The key is reported as handled in every case.
		if (backPressTime != 0) {
			if ((GameLoop.now() - backPressTime > 3000))
				finish();
		} else {
			backPressTime = GameLoop.now();
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A back key-up finishes the activity when view 100 is in the window, clears the
			// pending press, and still schedules code 11 with the scan code.
			if (getWindow().findViewById(100) != null) {
				finish();
			}
			backPressTime = 0;
			EventScheduler.schedule(11, event.getScanCode(), false);
			break;
		case KeyEvent.KEYCODE_MENU:
			EventScheduler.schedule(996, event.getScanCode(), false);
			break;
		case KeyEvent.KEYCODE_BUTTON_A:
			EventScheduler.schedule(997, event.getScanCode(), false);
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
			// B reuses code 11 from the back key, but passes the fixed value 305 instead of the
			// event's scan code.
			EventScheduler.schedule(11, 305, false);
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			EventScheduler.schedule(994, event.getScanCode(), false);
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			EventScheduler.schedule(995, event.getScanCode(), false);
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
			EventScheduler.schedule(998, event.getScanCode(), false);
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			EventScheduler.schedule(997, event.getScanCode(), false);
			break;
		case KeyEvent.KEYCODE_SYSRQ:
			EventScheduler.schedule(998, event.getScanCode(), false);
			break;
		default:
			// Unmapped keys keep the base class's handling and its return value.
			res = super.onKeyUp(keyCode, event);
			break;
		}
		return res;
	}
	
}
