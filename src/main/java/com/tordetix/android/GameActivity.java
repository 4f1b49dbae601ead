/*
 * Hosts an ActivityHost application inside an Android activity and keeps it in step with the
 * activity lifecycle. The first onResume starts a MidletThread, which calls createMidlet: that
 * loads jad.properties into the system properties and builds the class named by MIDlet-Class.
 * Later lifecycle calls pause or resume the stored host. post and runAndWait send work to the
 * thread recorded in onCreate, so onCreate must run before either is used. Static fields such as
 * active, hasWindowFocus and the screen size are shared with ScreenStateReceiver and other code.
 * Subclasses supply the main class, the game size, key hooks and resource bytes.
 */
package com.tordetix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordetix.android.audio.SoundPlayer;
import com.tordetix.android.opengl.TextureCache;
import com.tordetix.android.ui.ViewHandler;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.ui.GameView;
import javax.ui.ChoiceOption;
import javax.ui.Panel;
import javax.ui.TextStyle;
import javax.ui.Form;
import javax.a.host.ActivityHost;
import javax.microedition.khronos.opengles.GL10;

public abstract class GameActivity extends Activity implements ViewHandler {

	/**
	 * Created in onCreate; styleText reads its typeface, so labels can only be styled after
	 * onCreate.
	 */
	private static TextStyle displayManager;

	public static File filesDir;

	/**
	 * These three are filled by updateDisplayMetrics from the default display, once in
	 * createMidlet and again on each configuration change while active.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int screenOrientation;
	private static String sdkVersion;
	private static String screenChangedTag = "screenChanged";
	/**
	 * True after onResume or onRestart, false after onPause or onStop; ScreenStateReceiver also
	 * writes it on screen off, screen on and unlock, and onLowMemory finishes the activity while
	 * it is false.
	 */
	public static boolean active;

	private Handler handler;
	protected View gameView;
	private ScreenStateReceiver screenReceiver;
	public Panel currentScreen;
	/**
	 * Stays null until MidletThread stores the instance built by createMidlet; that store happens
	 * on the background thread, not the UI thread.
	 */
	protected ActivityHost midlet;
	private Thread mainThread;
	boolean screenChanged;

	private Menu optionsMenu;
	private PowerManager.WakeLock wakeLock = null;
	public static AudioManager audioManager;
	public static int maxVolume;

	public GameActivity() {
		// Keeps the latest constructed activity in a static field so the static helpers below can
		// reach system services.
		instance = this;
	}

	public static GameActivity instance;

	public static String getSdkVersion() {
		return sdkVersion;
	}

	/** Returns the phone number of line 1 of the device. */
	public static String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) instance
				.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		return number;
	}

	/**
	 * Looks up network type 0 (ConnectivityManager.TYPE_MOBILE) and returns an empty string when
	 * there is no such network or it has no extra info, so the result is never null.
	 */
	public static String getNetworkExtraInfo() {
		ConnectivityManager conmanager = (ConnectivityManager) instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conmanager.getNetworkInfo(0);
		String net = "";
		if (info == null)
			return net;
		net = info.getExtraInfo();
		if (net == null)
			return "";
		return net;
	}

	/**
	 * Runs on MidletThread, not the UI thread. A missing jad.properties makes load throw, and that
	 * error is rethrown as a RuntimeException naming the path.
	 */
	final ActivityHost createMidlet() {
		updateDisplayMetrics();

		// get the jad properties
		Properties jadProperties = new Properties();
		String jadPropertiesPath = "/jad.properties";
		try {
			jadProperties.load(getClass().getResourceAsStream(jadPropertiesPath));
		} catch (Exception e) {
			throw new RuntimeException("error loading " + jadPropertiesPath, e);
		}

		// get the system properties
		Properties systemProperties = System.getProperties();

		// copy properties from the jad to the system properties
		for (Enumeration keys = jadProperties.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			// A jad key that matches an existing system property replaces its value.
			systemProperties.put(key, jadProperties.get(key));
		}
		// For example, device model M with release R gives Android.M-R.
		systemProperties.put("microedition.platform", "Android."
				+ android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);

		System.out.println("microedition.platform="
				+ systemProperties.getProperty("microedition.platform"));
		// get the MIDlet class name
		String midletClassName = jadProperties.getProperty("MIDlet-Class");

		// create it...
		ClassLoader loader = getClassLoader();

		// These statics are set before the instance exists, so they are already in place when its
		// constructor runs.
		ActivityHost.activity = this;
		ActivityHost.scheduler = this;
		ActivityHost.defaultProperties = jadProperties;

		ActivityHost midlet;
		try {
			// If MIDlet-Class is absent the name is null, Class.forName fails, and the failure is
			// rethrown with the class name.
			midlet = (ActivityHost) Class.forName(midletClassName, true, loader)
					.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("unable to load class " + midletClassName, e);
		}

		// set the menu for the MIDlet
		if (optionsMenu != null) {
			midlet.setMenu(optionsMenu);
			optionsMenu = null;
		}
		Log.v("",  "midletClassName=" + midletClassName);
		return midlet;
	}

	private String readSdkVersion() {
		String version = null;
		try {
			version = android.os.Build.VERSION.SDK;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	public int getResourceId(String fullName) {
		// Resolves a dotted name against the main class. For "layout.main" it finds the directly
		// nested class whose binary name ends in "$layout", then reads its static int field main.
		// A single name such as "icon" reads a field of the main class itself.
		String[] names = fullName.split("\\.");
		Class c = getMainClass();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (i < names.length - 1) {
				Class[] cs = c.getDeclaredClasses();
				Class cResult = null;
				for (int j = 0; j < cs.length; j++) {
					Class c2 = cs[j];
					if (c2.getName().endsWith("$" + name)) {
						cResult = c2;
						break;
					}
				}

				if (cResult == null) {
					throw new RuntimeException("no class " + fullName + "(" + name
							+ ") in " + c.getName());
				}
				c = cResult;
			} else {
				try {
					// getInt(null) works only for a static field; an instance field or a missing
					// field ends in the RuntimeException below.
					return c.getField(name).getInt(null);
				} catch (Exception e) {
					throw new RuntimeException("no field " + name + " in " + c.getName());
				}
			}
		}
		// Reached only when the split yields no parts, for example a name made only of dots.
		throw new RuntimeException("no resource " + fullName);
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void styleText(TextView label) {
		label.setTypeface(displayManager.getPaint().getTypeface());

		label.setTextSize(TextStyle.SIZE_LARGE);
	}

	@Override
	public void post(Runnable runnable) {
		// On the recorded UI thread the runnable runs at once. From any other thread it is queued
		// on the handler and this method returns without waiting.
		if (Thread.currentThread() == mainThread) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	public void setCurrentScreen(Panel current) {
		this.currentScreen = current;
	}

	protected abstract void onScreenStateChanged(boolean applicationActive);

	public void updateDisplayMetrics() {
		Display display =
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		screenOrientation = display.getOrientation();
	}

	/**
	 * Runs the runnable synchronously on the UI thread. Off that thread it blocks until
	 * GameRunnable signals completion.
	 */
	@Override
	public void runAndWait(Runnable runnable) {
		if (Thread.currentThread() == mainThread) {
			runnable.run();
		} else {
			GameRunnable task = new GameRunnable(this, runnable);
			// The lock is taken before posting and released only inside wait(). GameRunnable needs
			// the same lock before it can notify, so the notify cannot happen before this thread
			// is waiting.
			synchronized (waitLock) {
				handler.post(task);

				try {
					// An interrupt ends the wait early, and the runnable may not have run yet.
					waitLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Package-private so that GameRunnable can synchronize and notify on it.
	 */
	Object waitLock = new Object();

	public abstract byte[] loadResourceBytes(String name);

	// ******************************************************//
	// -------------- abstracts -------------------------//
	// *****************************************************//

	protected abstract boolean onMenuKey();

	protected abstract boolean onVolumeDown();

	protected abstract boolean onVolumeUp();

	protected abstract boolean onBackKey();

	protected abstract Class getMainClass();

	/**
	 * Returns the view created to render the game.
	 * 
	 * @return the view created to render the game.
	 */
	public View getGameView() {
		return gameView;
	}

	/**
	 * The width of the game.
	 * 
	 * @return the width of the game to display.
	 */
	public abstract int getGameWidth();

	/**
	 * The height of the game.
	 * 
	 * @return the height of the game to display.
	 */
	public abstract int getGameHeight();

	/**
	 * Calls finish().
	 */
	public void quit() {
		finish();
	}

	// *******************************************************************//
	// ------------- override public methods--------------------- //
	// *******************************************************************//

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		System.out
				.println("-----GameActivity.onConfigurationChanged()-----------");
		Log.d("", "onConfigurationChanged");
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d("", "********this is a portrait");
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("", "this is a landscape *************");
		}
		// Screen metrics are refreshed only while the activity is active.
		if (active)
			updateDisplayMetrics();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so getSdkVersion already has a value during the rest of
		// creation.
		sdkVersion = readSdkVersion();
		super.onCreate(savedInstanceState);
		displayManager = TextStyle.createDefault();
		filesDir = getBaseContext().getFilesDir();
		if (GameView.useGlSurface)
			TextureCache.init(this);
		TelephonyManager telmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listener stays registered for call-state changes for as long as the process lives.
		telmgr.listen(new CallStateListener(this),
				PhoneStateListener.LISTEN_CALL_STATE);

		// The Handler binds to this thread's looper. mainThread is the thread post() and
		// runAndWait() treat as the UI thread.
		handler = new Handler();
		// Both are bound to the thread running onCreate, which post and runAndWait then treat as
		// the UI thread.
		mainThread = Thread.currentThread();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before any content view is set, so a subclass has to
		// call super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu goes straight to the host if it exists; otherwise createMidlet passes it on
		// later.
		if (midlet != null) {
			midlet.setMenu(menu);
			
		} else
			optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		try {
			if (midlet != null) {
				midlet.setEnabled(true);
				midlet = null;
			}
		} catch (Exception e) {
			throw new RuntimeException("unable to destroy", e);
		}
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		super.onDestroy();
		// With a GL surface, the texture cache is reset and restoreAll is called with no GL
		// context.
		if (GameView.useGlSurface) {
			try {
				TextureCache.reset();
				TextureCache.restoreAll((GL10) null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		Log.d("onDestroy()", "onDestroy()" + ", screenChanged=");
		// Ends the whole process after cleanup, so static state such as instance and active starts
		// over on the next launch.
		System.exit(0);
	}

	public static boolean hasWindowFocus;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On a Form screen, Back fires the first command whose label starts or ends with this
			// text. Back is consumed even when none matches.
			if (this.currentScreen instanceof Form) {
				Form f = (Form) this.currentScreen;
				Vector items = f.getItems();
				int size = items.size();
				for (int i = 0; i < size; i++) {
					// Every item of a Form must be a ChoiceOption; any other type throws a
					// ClassCastException here.
					ChoiceOption item = (ChoiceOption) items.elementAt(i);
					String label = item.getLabel();
					
					if (label.startsWith("返回") || label.endsWith("返回")) {
						f.getHandler().onTransition(item, f);
						break;
					}
				}
				return true;
			}
			// Outside a Form, the subclass hook decides whether Back is consumed.
			handled = onBackKey();
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				// The results of the menu and volume hooks are ignored; super.onKeyDown still
				// handles these keys and supplies the return value.
				onMenuKey();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				onVolumeDown();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				onVolumeUp();
			}
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (!active)
			finish();
	}

	@Override
	protected void onPause() {
		Log.d("GameActivity", "onPause()" + ", screenChanged");
		try {
			if (midlet != null) {
				// A failure while pausing the host is rethrown and aborts the pause.
				midlet.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("unable to freeze app", e);
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Cleared before super.onPause, so a configuration change that arrives while paused does
		// not refresh the metrics.
		active = false;
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("onRestart()", "onRestart()" + ", screenChanged=");
		active = true;
		// Undoes the sound pause applied in onStop.
		SoundPlayer.paused = false;
		SoundPlayer.resumeAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		Log.d("onResume()",
				"onResume()"
						+ ", ----------------------------------------------");

		// The receiver is registered on the first resume and stays until onDestroy, since the
		// screen turning off reaches it after onPause.
		if (screenReceiver == null) {
			screenReceiver = new ScreenStateReceiver(this);
			this.registerReceiver(
					screenReceiver, new IntentFilter() {
						{
							addAction(Intent.ACTION_SCREEN_ON);
							addAction(Intent.ACTION_SCREEN_OFF);
							addAction(Intent.ACTION_USER_PRESENT);
						}
					});
		}

		// The first resume builds the host on a background thread. Later resumes call resume() on
		// the stored instance directly, on the UI thread.
		if (midlet == null) {
			new MidletThread(
					this).start();

		} else {
			try {
				midlet.resume();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("couldn't start MIDlet");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("GameActivity", "onSaveInstanceState()" + ", screenChanged=");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("GameActivity", "onStart()" + ", screenChanged=");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("GameActivity", "onStop()" + ", screenChanged=");
		try {
			if (midlet != null) {
				// Pauses the host again even after onPause, then stops all sound; onRestart or
				// regained window focus starts the sound again.
				midlet.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("unable to freeze app", e);
		}
		SoundPlayer.paused = true;
		SoundPlayer.pauseAll();
		active = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Saved for ScreenStateReceiver, which resumes sound on screen-on only when the window has
		// focus.
		hasWindowFocus = hasFocus;
		if (hasWindowFocus) {
			SoundPlayer.paused = false;
			SoundPlayer.resumeAll();
		}
	}
}
