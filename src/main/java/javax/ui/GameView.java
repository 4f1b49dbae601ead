/*
 * Runs a full-screen game screen on one of two paths, chosen by the static useGlSurface flag when
 * show() first builds the view. On the canvas path, drawFrame locks the SurfaceView's canvas and
 * calls the subclass's draw directly. On the GL path, drawFrame records draw calls into a shared
 * GlCanvas; waitForFrame then requests a render and blocks briefly until onDrawFrame, on the GL
 * thread, replays them and sets frameRendered. Key and touch events from the view are translated
 * into the protected onKey and onTouch hooks that subclasses override. If a software GL renderer
 * is detected, onSurfaceCreated switches back to the canvas path through ViewSwapTask.
 */
package javax.ui;

import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.android.opengl.TextureCache;

import java.util.HashMap;
import java.util.Map;

import javax.a.host.ActivityHost;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A base class for full screen game views, drawn either on a SurfaceView canvas
 * or through OpenGL. It handles key and touch input and frame scheduling.
 */
public abstract class GameView extends Panel implements GLSurfaceView.Renderer, View.OnKeyListener,
    View.OnTouchListener, com.tordetix.android.opengl.Renderer {

  /**
   * Android key code to the int code passed to onKeyDown, onKeyUp and onKeyRepeat. Codes absent
   * here are ignored by onKey.
   */
  private static Map keyCodeMap = new HashMap();
  /**
   * Filled only by mapKeyPair, linking a game code and its alternate code in both directions; this
   * class never reads these two maps.
   */
  private static Map gameToKeyMap = new HashMap();
  private static Map keyToGameMap = new HashMap();

  /**
   * A single static canvas shared by every GameView: a GlCanvas on the GL path and a Graphics
   * wrapping the locked Canvas otherwise. ViewSwapTask nulls it so that the next drawFrame builds
   * the right kind.
   */
  static Graphics sharedCanvas;
  SurfaceView surfaceView;
  /**
   * Set only on the canvas path. drawFrame draws nothing while it is null.
   */
  private SurfaceHolder sh;
  /**
   * True between a first-pointer down and its up or cancel. It suppresses a repeated onTouchDown
   * and drops move and up events that have no matching down.
   */
  private boolean touchDown;
  /**
   * Handshake between waitForFrame on the caller's thread and onDrawFrame on the GL thread.
   * drawing means a render has started; frameRendered means it has finished.
   */
  private boolean frameRendered;
  private boolean drawing;

  private static void mapKeyPair(int keyCode, int gameCode, int alternateCode) {
    mapKey(keyCode, gameCode);
    gameToKeyMap.put(new Integer(gameCode), new Integer(alternateCode));
    keyToGameMap.put(new Integer(alternateCode), new Integer(gameCode));
  }

  private static void mapKey(int keyCode, int gameCode) {
    keyCodeMap.put(new Integer(keyCode), new Integer(gameCode));
  }

  // Android key codes translated to the codes passed to the key callbacks
  static {
    mapKeyPair(KeyEvent.KEYCODE_DPAD_CENTER, -5, 8);
    mapKeyPair(KeyEvent.KEYCODE_DPAD_UP, -1, 1);
    mapKeyPair(KeyEvent.KEYCODE_DPAD_DOWN, -2, 6);
    mapKeyPair(KeyEvent.KEYCODE_DPAD_LEFT, -3, 2);
    mapKeyPair(KeyEvent.KEYCODE_DPAD_RIGHT, -4, 5);

    mapKey(KeyEvent.KEYCODE_0, 48);
    mapKeyPair(KeyEvent.KEYCODE_1, 49, 9);
    mapKey(KeyEvent.KEYCODE_2, 50);
    mapKeyPair(KeyEvent.KEYCODE_3, 51, 10);
    mapKey(KeyEvent.KEYCODE_4, 52);
    mapKey(KeyEvent.KEYCODE_5, 53);
    mapKey(KeyEvent.KEYCODE_6, 54);
    mapKeyPair(KeyEvent.KEYCODE_7, 55, 11);
    mapKey(KeyEvent.KEYCODE_8, 56);
    mapKeyPair(KeyEvent.KEYCODE_9, 57, 12);
    mapKey(KeyEvent.KEYCODE_STAR, 42);
    mapKey(KeyEvent.KEYCODE_POUND, 35);
    mapKey(KeyEvent.KEYCODE_BUTTON_L1, -6);
    mapKey(KeyEvent.KEYCODE_BUTTON_R1, -7);
    // BACK shares the code of BUTTON_R1, but onKey excludes BACK, so the back key is left to
    // Android.
    mapKey(KeyEvent.KEYCODE_BACK, -7);
  }

  /**
   * Duration of the last GL frame in milliseconds.
   */
  public static long frameTimeMs;

  /**
   * Sampled from the shared GlCanvas at the start of each GL frame, before it is rendered.
   */
  public static long vertexCount;
  public static long polygonCount;

  /**
   * False until the first onSurfaceCreated. A later surface creation then resets the texture cache
   * and quits the activity (see the end of onSurfaceCreated).
   */
  private boolean initialized = false;

  /**
   * Read when show() first creates the view. onSurfaceCreated clears it on a software renderer
   * unless skipSoftwareCheck is set.
   */
  static public boolean useGlSurface = false;
  static public boolean skipSoftwareCheck = false;
  static public boolean useLegacyGlView = false;

  /**
   * Default constructor
   */
  protected GameView() {
  }

  @Override
  public View getView() {
    return surfaceView;
  }

  protected void onTouchUp(int x, int y) {
  }

  protected void onTouchMove(int x, int y) {
  }

  protected void onTouchDown(int x, int y) {
  }

  protected void onPointerUp(int x, int y) {
  }

  protected void onPointerDown(int x, int y) {
  }

  protected void onKeyRepeat(int keyDown) {
  }

  protected void onKeyUp(int keyUp) {
  }

  protected void onKeyDown(int keyDown) {
  }

  public void setActive(boolean pauseWithPauseButton) {
  }

  protected abstract void draw(Graphics g);

  @SuppressWarnings("synthetic-access")
  @Override
  public void show(ActivityHost display) {
    // The view is built and wired to this object's key and touch listeners only once. Later calls
    // just request focus again.
    if (useGlSurface) {
      if (surfaceView == null) {
        if (useLegacyGlView) {
          // RENDERMODE_WHEN_DIRTY means a GL frame is drawn only when waitForFrame calls
          // requestRender.
          surfaceView = new GLSurfaceView(display.getActivity());
          ((GLSurfaceView) surfaceView).setRenderer(this);
          ((GLSurfaceView) surfaceView).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
          surfaceView = new com.tordetix.android.opengl.GLSurfaceView(display.getActivity());
          ((com.tordetix.android.opengl.GLSurfaceView) surfaceView).setRenderer(this);
          ((com.tordetix.android.opengl.GLSurfaceView) surfaceView).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);          
        }

        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setOnKeyListener(this);
        surfaceView.setOnTouchListener(this);
      }
      surfaceView.requestFocus();
    } else {
      if (surfaceView == null) {
        surfaceView = new SurfaceView(display.getActivity());
        sh = surfaceView.getHolder();
        surfaceView.setId(0x2710);
        
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setOnKeyListener(this);        
        surfaceView.setOnTouchListener(this);        
      }
      surfaceView.requestFocus();
    }
  }

  /**
   * Does nothing while GameActivity.active is false. On the GL path, draw only records into the
   * GlCanvas; actual GL drawing happens later in onDrawFrame.
   */
  public void drawFrame() {
    if (GameActivity.active) {
      if (useGlSurface) {
        if (sharedCanvas == null) {
          sharedCanvas = new GlCanvas();
        } else {
          ((GlCanvas) sharedCanvas).reset();
        }
        draw(sharedCanvas);
      } else {
        if (sh != null) {
          // lockCanvas returns null when the surface is not available, and the frame is then
          // skipped.
          Canvas c = sh.lockCanvas(null);
          if (c != null) {
            try {
              if (sharedCanvas == null) {
                sharedCanvas = new Graphics(c, null);
              } else {
                // each locked canvas starts unsaved; resetClip restores the state saved here
                sharedCanvas.canvas = c;
                c.save();
              }
              draw(sharedCanvas);
            } catch (Exception e) {
              e.printStackTrace();
            } finally {
              if (c != null) {
                sh.unlockCanvasAndPost(c);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Requests a GL render and waits briefly until the frame has been drawn.
   */
  public final void waitForFrame() {
    if (useGlSurface) {
      // Only the current screen renders. For any other screen, the recorded frame is discarded
      // with endFrame.
      if (ScreenManager.forActivity(ActivityHost.instance).getCurrentScreen() == this) {
        frameRendered = false;
        drawing = false;
        if (useLegacyGlView) {
          ((GLSurfaceView) surfaceView).requestRender();
        } else {
          ((com.tordetix.android.opengl.GLSurfaceView) surfaceView).requestRender();
        }
        // Each wait lasts at most 3 ms. After 10 waits (about 30 ms) it gives up if onDrawFrame
        // has not started. Once drawing is true, it keeps waiting until frameRendered is set or
        // the screen stops showing.
        int counter = 0;
        while (!frameRendered) {
          if (!isShowing()) {
            return;
          }
          try {
            synchronized (this) {
              this.wait(3);
            }
          } catch (Exception ex) {
          }
          counter++;
          if (counter == 10) {
            if (!drawing) {
              return;
            }
          }
        }
      } else {
        ((GlCanvas) sharedCanvas).endFrame();
      }
    }
  }

  public void resumeView() {
    // Forwards the lifecycle call to whichever GL view type is in use. A plain SurfaceView needs
    // nothing.
    if (surfaceView != null && surfaceView instanceof GLSurfaceView) {
      ((GLSurfaceView) surfaceView).onResume();
    }
    if (surfaceView != null && surfaceView instanceof com.tordetix.android.opengl.GLSurfaceView) {
      ((com.tordetix.android.opengl.GLSurfaceView) surfaceView).onResume();
    }    
  }

  public void pauseView() {
    if (surfaceView != null && surfaceView instanceof GLSurfaceView) {
      ((GLSurfaceView) surfaceView).onPause();
    }
    if (surfaceView != null && surfaceView instanceof com.tordetix.android.opengl.GLSurfaceView) {
      ((com.tordetix.android.opengl.GLSurfaceView) surfaceView).onPause();
    }    
  }

  /**
   * Runs on the GL thread. It replays the frame recorded in sharedCanvas and then releases any
   * thread blocked in waitForFrame.
   */
  public void onDrawFrame(GL10 gl) {
    drawing = true;
    long timeBefore = System.currentTimeMillis();
    try {
      // Textures are restored before any drawing so that recorded image ops can bind them.
      TextureCache.restoreAll(gl);
      if (sharedCanvas != null) {
        polygonCount = ((GlCanvas) sharedCanvas).getShapeCount();
        vertexCount = ((GlCanvas) sharedCanvas).countVertices();

        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        ((GlCanvas) sharedCanvas).renderGl(gl);
        ((GlCanvas) sharedCanvas).endFrame();

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    // Set and notified even when rendering threw, so that waitForFrame never waits for a frame
    // that failed.
    frameRendered = true;
    try {
      synchronized (this) {
        this.notify();
      }
    } catch (Exception ex) {
    }

    long timeAfter = System.currentTimeMillis();
    // The measured time covers texture restore, clearing and rendering, but not the wait in
    // waitForFrame.
    frameTimeMs = (timeAfter - timeBefore);
  }

  /**
   * Handles only events from this view's own surfaceView. It returns true for mapped keys other
   * than BACK, which consumes them. Unmapped keys and BACK return false and go on to Android.
   */
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (v == surfaceView) {
      Integer code = (Integer) keyCodeMap.get(new Integer(keyCode));
      if (code != null && keyCode != KeyEvent.KEYCODE_BACK) {
        int canvasCode = code.intValue();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          // The first down event (repeat count 0) is reported as a key press; auto-repeated downs
          // go to onKeyRepeat.
          if (event.getRepeatCount() == 0) {
            onKeyDown(canvasCode);
          } else {
            onKeyRepeat(canvasCode);
          }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
          onKeyUp(canvasCode);
        }

        return true;
      }
    }
    return false;
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // Stores the new size for GlCanvas before the projection is rebuilt.
    GlCanvas.viewportWidth = width;
    GlCanvas.viewportHeight = height;

    gl.glViewport(0, 0, width, height);
    gl.glMatrixMode(GL10.GL_PROJECTION); // select the projection matrix
    gl.glLoadIdentity(); // reset the projection matrix
    // The orthographic projection is set only when GlCanvas.clipRegionActive is true. It spans x
    // from 0 to width and y from -height to 0.
    if (GlCanvas.clipRegionActive) {
      gl.glOrthof(0.0f, width, -height, 0, 1024f, -1024);
    }
    gl.glMatrixMode(GL10.GL_MODELVIEW); // select the modelview matrix
    gl.glLoadIdentity(); // reset the modelview matrix
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // fall back to the canvas view on the software renderer
    if (!skipSoftwareCheck && gl.glGetString(GL10.GL_RENDERER).contains("Android PixelFlinger")) {
      useGlSurface = false;

      surface.getContext().postTask(new ViewSwapTask(this));
    }

    // Taken from the view itself, since no size is passed to this callback.
    GlCanvas.viewportWidth = surfaceView.getWidth();
    GlCanvas.viewportHeight = surfaceView.getHeight();

    gl.glViewport(0, 0, GlCanvas.viewportWidth, GlCanvas.viewportHeight);
    gl.glMatrixMode(GL10.GL_PROJECTION); // select the projection matrix
    gl.glLoadIdentity(); // reset the projection matrix

    if (GlCanvas.clipRegionActive) {
      gl.glOrthof(0.0f, GlCanvas.viewportWidth, -GlCanvas.viewportHeight, 0, 1024f, -1024);
    }
    gl.glMatrixMode(GL10.GL_MODELVIEW); // select the modelview matrix
    gl.glLoadIdentity(); // reset the modelview matrix

    gl.glClearColor(0, 0, 0, 0.5f);
    gl.glShadeModel(GL10.GL_SMOOTH);
    gl.glClearDepthf(1.0f);
    gl.glEnable(GL10.GL_DEPTH_TEST);
    gl.glDepthFunc(GL10.GL_LEQUAL);

    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glEnable(GL10.GL_BLEND);

    // With the legacy view, all textures are released on every surface creation. Otherwise the
    // first creation only sets initialized, and any later one resets the cache and quits the
    // activity.
    if (useLegacyGlView) {
      TextureCache.releaseAll(gl);
    } else if (initialized) {
      TextureCache.reset();
      GameActivity.instance.quit();
    }
    initialized = true;
  }

  public boolean onTouch(View screen, MotionEvent event) {
    // Masking with ACTION_MASK strips the pointer index, so secondary-pointer actions match the
    // POINTER cases below.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN: 
        if (!touchDown) {
          onTouchDown(Math.round(event.getX(0)), Math.round(event.getY(0)));
          touchDown = true;
        } break;
      case MotionEvent.ACTION_MOVE:
        // Moves are reported only while a single pointer is down. Multi-touch moves are dropped.
        if (event.getPointerCount() == 1) {
          if (touchDown) {
            onTouchMove(Math.round(event.getX(0)), Math.round(event.getY(0)));
          }
        } break;
      case MotionEvent.ACTION_UP:
        if (touchDown) {
          onTouchUp(Math.round(event.getX(0)), Math.round(event.getY(0)));
          touchDown = false;          
        } break;
      case MotionEvent.ACTION_CANCEL:
        touchDown = false;
        break;
      case MotionEvent.ACTION_POINTER_DOWN: {
        // The pointer index sits in the upper bits of the action. For example, action 0x0105
        // (POINTER_DOWN for the second finger) gives (0x0105 & 0xff00) >>> 8 = 1.
        int index = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT);
        onPointerDown(Math.round(event.getX(index)), Math.round(event.getY(index)));
        break;
      }
      case MotionEvent.ACTION_POINTER_UP: {
        int index = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT);
        onPointerUp(Math.round(event.getX(index)), Math.round(event.getY(index)));
        break;
      }
    }
    // Always returns true, so every touch event on the view is consumed here.
    return true;
  }
}
