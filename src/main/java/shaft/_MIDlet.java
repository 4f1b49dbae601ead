/*
 * Game canvas that ties together the scene, map rendering, touch input, an optional on-screen
 * keypad and server packets. onReady builds the GameScene that getCurrentScreen returns, and until
 * then paint and onUpdate skip all scene work. Each frame, onUpdate advances the world, cache,
 * queued packets and scene, while paint draws the map, a lower world layer, the cache output and
 * an upper world layer in that order. Touches go by priority to on-screen keys, then the direction
 * pad, which reports a direction pair through AutoMoveController and a script call, then map
 * dragging. onEvent turns incoming packet types into unit, movement and download handler calls.
 */
package shaft;

import com.tordetix.motion.Navigator;
import com.tordetix.motion.PathListeners;
import com.tordetix.motion.Sprite;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.map.render.Texture;
import com.tordetix.network.NetworkRequest;
import com.tordetix.network.Packet;
import com.tordetix.network.PacketDispatcher;
import com.tordetix.cache2.CacheManager;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.engine.AppConfig;
import com.tordetix.engine.EventScheduler;
import com.tordetix.engine.GameClock;
import com.tordetix.engine.GameScreen;
import com.tordetix.tilemap.TileMap;
import com.tordetix.util.DebugLog;
import com.tordetix.util.DownloadQueue;
import com.tordetix.util.GeoMath;
import com.tordetix.util.KeyState;
import com.tordetix.util.DrawHelper;

import java.io.IOException;

import javax.ui.Graphics;

import shaft.control.AutoMoveController;
import shaft.control.PacketHandler;
import shaft.scene.GameScene;
import shaft.scene.GameSettings;
import shaft.scene.PathMover;
import shaft.scene.WorldView;
import shaft.hud.MiniMap;

public class _MIDlet extends GameCanvas {
    /**
     * Time in milliseconds of the last clock packet sent by onUpdate; because it starts at 0, the
     * first eligible frame sends one at once.
     */
    public long lastUpdateTime;
    protected GameScene gameView;
    /**
     * Code of the on-screen key under the finger, set on press or drag and compared on release; it
     * is -1 after a release off the selected key. drawKeyboard raises the key with this code.
     */
    public int selectedKey;
    /**
     * Keypad image, loaded on first draw and kept for every later frame; if loading throws, it
     * stays null and the next frame tries again.
     */
    public static FrameSprite keyboardImage = null;
    /**
     * Position of the current primary touch, or -1 after a release; onPointerDragged measures drag
     * distance from it.
     */
    public static int lastTouchX = -1;
    public static int lastTouchY = -1;

    /**
     * True from sendDirection until a release clears it, so later drags and releases are treated
     * as direction pad input.
     */
    public static boolean directionPending = false;

    /**
     * Consecutive taps counted in the top-left corner for the debug overlay toggle.
     */
    public static byte clickCount = 0;

    @Override
    public ScriptRunner createRunner(Object res) {
        return new _SysCall(res);
    }

    @Override
    public void onStart() {
    }

    @Override
    public MapRenderer createRenderer(TileMap level) {
        return new WorldView(level);
    }

    /**
     * Runs once the engine is ready: refreshes the loop, creates the scene returned by
     * getCurrentScreen, calls its release2 and stores a null value under "game_init" in the cache.
     * Until gameView is set, paint and onUpdate leave the scene untouched.
     */
    @Override
    public void onReady() {
        GameLoop.refreshGame();

        gameView = new GameScene();

        gameView.release2();
        CacheManager.store("game_init", (Object) null);
    }

    /**
     * Draws three 53-pixel keypad rows below the view: three soft keys, then keys 1 to 5 and *,
     * then 6 to 9, 0 and #. The key whose code matches selectedKey is drawn a second time with a
     * highlight frame 75 pixels higher, overlapping the bottom of the view. The codes match
     * keyFromPoint, so the key found there is the one raised here.
     */
    public void drawKeyboard(Graphics g) {

        if (keyboardImage == null) {
            try {
                keyboardImage = new FrameSprite(GameLoop.resourceLoader.load("keyBoard.pip"));
            } catch (IOException ignored) {
                // Without the image nothing is drawn this frame; keyboardImage stays null, so the
                // next call tries again.
                return;
            }
        }
        int x = 0;
        int y = MapRenderer.viewHeight;
        int viewWidth = MapRenderer.viewWidth;
        int keyHeight = 53;
        int keySpace = 5;
        int keyWidth = 60;

        // The clip starts 75 pixels above the view bottom and is 234 high: 75 pixels for raised
        // keys plus 159 for the three 53-pixel rows.
        g.resetClip(0, y - 75, viewWidth, 234);
        int kbHeight = 3 * keyHeight;
        // Three nested rectangles, each inset by 2 more pixels, form the keypad border and
        // background.
        g.setColor(0x0);
        g.fillRect(x, y, viewWidth, kbHeight);
        g.setColor(0x383838);
        g.fillRect(x + 2, y + 2, viewWidth - 4, kbHeight - 4);
        g.setColor(0x212121);
        g.fillRect(x + 4, y + 4, viewWidth - 8, kbHeight - 8);

        //底层菜单栏
        g.setColor(0xFFFFFF);
        int textY = y + (keyHeight - DrawHelper.fontHeight) / 2 - 3;
        // Centres two wide characters in a 120-pixel soft key; with a 12-pixel cjkCharWidth the
        // offset is (120 - 24) / 2 = 48.
        int textOffset = (keyWidth * 2 - DrawHelper.cjkCharWidth * 2) / 2;
        int textX = x + textOffset;

        // Frame 0 is the soft key face and frame 3 its raised form; digit keys use frames 1 and 2.
        keyboardImage.paintFrame(g, 0, x + keySpace + 1, y + keySpace);
        g.drawString("左键", textX, textY, 20);
        // Code 9 is the left soft key; its raised copy is shifted 20 pixels right, while the right
        // key's copy is shifted 20 pixels left.
        if (selectedKey == 9) {
            keyboardImage.paintFrame(g, 3, x + keySpace + 1 + 20, y - 75 + keySpace);
            g.drawString("左键", textX + 20, textY - 75 + keySpace, 20);
        }
        // Each soft key spans two 60-pixel columns, so the label moves 120 pixels per key.
        textX += 60 * 2;
        keyboardImage.paintFrame(g, 0, x + keySpace + 1 + 60 * 2, y + keySpace);
        g.drawString("中键", textX, textY, 20);
        if (selectedKey == 4) {
            keyboardImage.paintFrame(g, 3, x + keySpace + 1 + 60 * 2, y - 75 + keySpace);
            g.drawString("中键", textX, textY - 75 + keySpace, 20);
        }
        textX += 60 * 2;
        keyboardImage.paintFrame(g, 0, x + keySpace + 1 + 60 * 4, y + keySpace);
        g.drawString("右键", textX, textY, 20);
        if (selectedKey == 10) {
            keyboardImage.paintFrame(g, 3, x + keySpace + 1 + 60 * 4 - 20, y - 75 + keySpace);
            g.drawString("右键", textX - 20, textY - 75 + keySpace, 20);
        }

        y += keyHeight;
        // keys 1 - 5 and *
        {
            textY = y + (keyHeight - DrawHelper.fontHeight) / 2 - 3;
            int i;
            // Codes 12 to 16 belong to keys 1 to 5, and each raised label sits 6 pixels right of
            // its normal position.
            for (i = 0; i < 5; i++) {
                keyboardImage.paintFrame(g, 1, x + keySpace + 1 + i * keyWidth, y + keySpace);
                g.drawString("" + (i + 1), x + 22 + i * 60, textY, 20);
                if (selectedKey == i + 12) {
                    keyboardImage.paintFrame(g, 2, x + keySpace + 1 + i * keyWidth, y - 75 + keySpace);
                    g.drawString("" + (i + 1), x + 22 + 6 + i * 60, textY - 75 + keySpace, 20);
                }

            }
            // After the loop i is 5, so * takes the sixth column with code 22.
            keyboardImage.paintFrame(g, 1, x + keySpace + 1 + i * 60, y + keySpace);
            g.drawString("*", x + 22 + i * 60, textY, 20);
            if (selectedKey == 22) {
                keyboardImage.paintFrame(g, 2, x + keySpace + 1 + i * keyWidth, y - 75 + keySpace);
                g.drawString("*", x + 22 + 6 + i * 60, textY - 75 + keySpace, 20);
            }
        }
        y += keyHeight;
        // keys 6 - 9, 0 and #
        {
            textY = y + (keyHeight - DrawHelper.fontHeight) / 2 - 3;
            int i;
            // Codes 17 to 20 belong to keys 6 to 9 in the first four columns.
            for (i = 0; i < 4; i++) {
                keyboardImage.paintFrame(g, 1, x + keySpace + 1 + i * keyWidth, y + keySpace);
                g.drawString("" + (i + 6), x + 22 + i * 60, textY, 20);
                if (selectedKey == 17 + i) {
                    keyboardImage.paintFrame(g, 2, x + keySpace + 1 + i * 60, y - 75 + keySpace);
                    g.drawString("" + (6 + i), x + 22 + 6 + i * 60, textY - 75 + keySpace, 20);
                }

            }
            // Here i is 4, so 0 takes the fifth column with code 11; i is then incremented so #
            // takes the sixth column with code 21.
            keyboardImage.paintFrame(g, 1, x + keySpace + 1 + i * 60, y + keySpace);
            g.drawString("0", x + 22 + i * 60, textY, 20);
            if (selectedKey == 11) {
                keyboardImage.paintFrame(g, 2, x + keySpace + 1 + i * keyWidth, y - 75 + keySpace);
                g.drawString("0", x + 22 + 6 + i * 60, textY - 75 + keySpace, 20);
            }
            i++;
            keyboardImage.paintFrame(g, 1, x + keySpace + 1 + i * 60, y + keySpace);
            g.drawString("#", x + 22 + i * 60, textY, 20);
            if (selectedKey == 21) {
                keyboardImage.paintFrame(g, 2, x + keySpace + 1 + i * keyWidth, y - 75 + keySpace);
                g.drawString("#", x + 22 + 6 + i * 60, textY - 75 + keySpace, 20);
            }
        }
    }

    /**
     * Publishes platform, version, channel and device values as script variables, turns the debug
     * overlay off, enables compressed sprites and clears key state. For one platform name it also
     * shows the on-screen keypad at 159 pixels, three 53-pixel rows, and then asks the loop to
     * update the screen size.
     */
    @Override
    public void initialize() {
        ScriptRunner.setVariable("varModel", GameSettings.getPlatformName());
        ScriptRunner.setVariable("varVersion", GameSettings.getVersion());
        ScriptRunner.setVariable("varUIModel", GameSettings.getPlatformType());
        ScriptRunner.setVariable("varChannelCode", GameSettings.getChannelCode());
        ScriptRunner.setVariable("varJVMCode", GameSettings.getDeviceModel());
        ScriptRunner.setVariable("varRevision", "PiP");
        GameLoop.debugOverlay = false;
        AppConfig.compressedSprites = true;
        KeyState.resetKeys();
        if (AppConfig.getPlatformName().equals("N5800")) {
            AppConfig.keypadShown = true;
            AppConfig.keypadHeight = 159;
            GameLoop.current.updateScreenSize();
        }
    }

    @Override
    public GameScreen getCurrentScreen() {
        return gameView;
    }


    /**
     * A press on an on-screen key only selects it. Otherwise, when the pad is shown, the cache has
     * no live entries and a map renderer exists, a press inside directionPadBox starts pad input
     * through sendDirection, stores Integer.MIN_VALUE in KeyState.pressPoint and cancels scheduled
     * event 6.
     */
    @Override
    public void onPointerPressed(int x, int y) {
        lastTouchX = x;
        lastTouchY = y;
        int key = keyFromPoint(x, y);
        if (key >= 0) {
            // on-screen key pressed
            selectedKey = key;
        } else {
            if (GameSettings.showDirectionPad) {
                if (CacheManager.liveCount <= 0) {
                    if (MapRenderer.instance != null) {
                        if (GeoMath.containsPointInRect(x, y, GameSettings.directionPadBox)) {
                            sendDirection(x, y);
                            KeyState.pressPoint = Integer.MIN_VALUE;
                            EventScheduler.cancelById(6);
                        }
                    }
                }
            }
        }
    }

    /**
     * A second touch applies the same pad test as a primary press, but it clears
     * KeyState.secondPressPoint and cancels no event.
     */
    @Override
    public void onSecondPointerPressed(int x, int y) {
        if (GameSettings.showDirectionPad && CacheManager.liveCount <= 0 && MapRenderer.instance != null
                && GeoMath.containsPointInRect(x, y, GameSettings.directionPadBox)) {
            sendDirection(x, y);
            KeyState.secondPressPoint = Integer.MIN_VALUE;
        }
    }

    @Override
    public void onPointerReleased(int x, int y) {
        // A release clears the stored touch origin. onPointerDragged measures scroll distance from
        // it.
        lastTouchX = lastTouchY = -1;
        // The first case ends a view drag: a mover with no listener is the kind onPointerDragged
        // creates, and finishing it and resetting keys ends the drag.
        if (GameSettings.viewDraggable && WorldView.activeMover != null && WorldView.activeMover.listener == null) {
            WorldView.activeMover.finish();
            KeyState.resetKeys();
        } else if (directionPending) {
            KeyState.releasePoint = Integer.MIN_VALUE;
            EventScheduler.cancelById(7);
            AutoMoveController.setOverride(-1, -1);
            GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(directionCallbackId, new int[]{-1, -1});
            directionPending = false;
        } else {
            int key = keyFromPoint(x, y);
            // A tap counts only when the release lands on the key selected at press or drag time;
            // releasing elsewhere clears selectedKey.
            if (key > 0 && key == selectedKey) {
                KeyState.tapKey(key);
            } else {
                selectedKey = -1;
                // Seven taps in the top-left corner toggle the debug overlay.
                if (this.gameView != null && this.gameView.currentLevel != null || x <= 0 || x >= 100 || y >= 100) {
                    clickCount = 0;
                } else {
                    clickCount++;
                    if (clickCount > 6) {
                        GameLoop.debugOverlay = !GameLoop.debugOverlay;
                        ScriptRunner.setVariable("varDebugModel", new Integer(!GameLoop.debugOverlay ? 0 : 1));
                        clickCount = 0;
                    }
                }
            }
        }
    }


    /**
     * A second touch release only cancels pad input; it clears KeyState.secondReleasePoint and
     * sends -1, -1 like a primary release.
     */
    @Override
    public void onSecondPointerReleased(int x, int y) {
        if (directionPending) {
            KeyState.secondReleasePoint = Integer.MIN_VALUE;
            AutoMoveController.setOverride(-1, -1);
            GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(directionCallbackId, new int[]{-1, -1});
            directionPending = false;
        }
    }

    /**
     * Drags keep this priority order: active pad input is re-aimed, or cancelled when the pad or
     * renderer is gone; a drag entering the pad box starts pad input; otherwise the key under the
     * finger is selected and the view may scroll.
     */
    @Override
    public void onPointerDragged(int x, int y) {
        if (directionPending) {
            if (GameSettings.showDirectionPad && MapRenderer.instance != null) {
                sendDirection(x, y);
            } else {
                AutoMoveController.setOverride(-1, -1);
                GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(directionCallbackId, new int[]{-1, -1});
            }
            KeyState.dragPoint = Integer.MIN_VALUE;
            EventScheduler.cancelById(8);
        } else if (GameSettings.showDirectionPad && CacheManager.liveCount <= 0 && MapRenderer.instance != null
                && GeoMath.containsPointInRect(x, y, GameSettings.directionPadBox)) {
            sendDirection(x, y);
            KeyState.pressPoint = Integer.MIN_VALUE;
            EventScheduler.cancelById(6);
        } else {
            int key = keyFromPoint(x, y);
            if (key >= 0) {
                selectedKey = key;
            }

            if (GameSettings.viewDraggable) {
                int magnitude = 20;
                // Scrolling needs no mover with a listener and no live cache entries. The finger
                // must be inside the view, with a 5-pixel margin at top and left; outside it, any
                // drag mover is dropped.
                if ((WorldView.activeMover == null || WorldView.activeMover.listener == null) && CacheManager.liveCount <= 0) {
                    if (x > 5 && y > 5 && x < MapRenderer.viewWidth && y < MapRenderer.viewHeight) {
                        // Scrolling starts once the finger is more than 20 pixels from the press
                        // point on either axis, and it continues while a listener-less drag mover
                        // exists.
                        if (Math.abs(x - lastTouchX) > magnitude || Math.abs(y - lastTouchY) > magnitude || (WorldView.activeMover != null && WorldView.activeMover.listener == null)) {
                            int vx = MapRenderer.scrollX;
                            int vy = MapRenderer.scrollY;

                            // The view moves against the finger, measured from the stored press
                            // point. Example: scrollX 300, lastTouchX 100 and x 140 give vx = 300
                            // - 40 = 260.
                            vx -= x - lastTouchX;
                            vy -= y - lastTouchY;
                            // Each axis is clamped between 0 and map size minus view size, so the
                            // view stays over the map.
                            if (vx < 0) {
                                vx = 0;
                            } else if (vx > MapRenderer.instance.data.getWidthPixels() - MapRenderer.viewWidth) {
                                vx = MapRenderer.instance.data.getWidthPixels() - MapRenderer.viewWidth;
                            }

                            if (vy < 0) {
                                vy = 0;
                            } else if (vy > MapRenderer.instance.data.getHeightPixels() - MapRenderer.viewHeight) {
                                vy = MapRenderer.instance.data.getHeightPixels() - MapRenderer.viewHeight;
                            }
                            // A one-point PathMover with no listener targets the new scroll
                            // position; onPointerReleased finishes such a mover.
                            WorldView.activeMover = new PathMover(new int[]{vx}, new int[]{vy}, new int[]{1}, 0, null);
                            EventScheduler.cancelById(8);
                        }

                    } else {
                        WorldView.activeMover = null;
                        EventScheduler.cancelById(8);
                    }
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int x, int y) {
    }

    /**
     * Script call id that receives every pad direction pair, including -1, -1 when pad input ends.
     */
    public static int directionCallbackId;

    /**
     * Classifies the touch against the pad centre by the ratio 100 * |dy| / |dx|: below 41 it is a
     * side, above 241 a vertical, and in between a diagonal. type is 1 for the right half, 2 for
     * the left half and 0 for steeply below. lastDirection is 0 for lower diagonals, 3 for upper
     * diagonals and -1 otherwise. Unmatched cases, steeply above or the exact centre, keep type 3.
     */
    public void sendDirection(int x, int y) {
        int type = 3;
        int lastDirection = -1;
        // The pad centre is the middle of the directionPadBox rectangle (x, y, width, height).
        // Screen y grows downward, so a positive dy means below the centre.
        int centerX = GameSettings.directionPadBox[0] + GameSettings.directionPadBox[2] / 2;
        int centerY = GameSettings.directionPadBox[1] + GameSettings.directionPadBox[3] / 2;

        int dx = x - centerX;
        int dy = y - centerY;
        if (dx > 0) {
            if (dy > 0) {
                // Example: dx 100 and dy 100 give factor 100, which lies between 41 and 241, so
                // type is 1 with lastDirection 0; dy 30 gives 30 and plain type 1.
                int factor = (dy * 100) / dx;
                if (factor < 41) {
                    type = 1;
                } else if (factor > 241) {
                    type = 0;
                } else {
                    type = 1;
                    lastDirection = 0;
                }
            } else if (dy == 0) {
                type = 1;
            } else {
                // dy is negative here, so it is negated to keep the factor positive; a factor
                // above 241 leaves type 3.
                int factor = (-dy * 100) / dx;
                if (factor < 41) {
                    type = 1;
                } else if (factor <= 241) {
                    type = 1;
                    lastDirection = 3;
                }
            }
        } else if (dx == 0) {
            if (dy > 0) {
                type = 0;
            }
        } else {
            if (dy > 0) {
                int factor = (dy * 100) / -dx;
                if (factor < 41) {
                    type = 2;
                } else if (factor > 241) {
                    type = 0;
                } else {
                    type = 2;
                    lastDirection = 0;
                }
            } else if (dy == 0) {
                type = 2;
            } else {
                // Both dx and dy are negative here, so their quotient is already positive.
                int factor = (dy * 100) / dx;
                if (factor < 41) {
                    type = 2;
                } else if (factor <= 241) {
                    type = 2;
                    lastDirection = 3;
                }
            }
        }

        // The pair goes to AutoMoveController and to the scene's script call directionCallbackId.
        // directionPending then sends later drags and releases back here or to the cancel path.
        directionPending = true;
        AutoMoveController.setOverride(type, lastDirection);
        GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(directionCallbackId, new int[]{type, lastDirection});
    }

    @Override
    public Sprite getActor() {
        return AutoMoveController.instance.actor;
    }


    @Override
    public Texture createMapTexture() {
        return new MiniMap();
    }


    @Override
    public Navigator createNavigator() {
        return new Navigator();
    }

    /**
     * The map, world layer 0 to 100 and the minimap texture are drawn only when
     * CacheManager.isIdle(false) holds. The clip reset, the cache event drawing and layer 100 to
     * 200 always follow, so that layer sits above the cache output, and PathListeners draw last.
     */
    @Override
    public void paint(Graphics g) {

        if (gameView != null) {
            GameScene gameScreen = (GameScene) GameCanvas.instance2.getCurrentScreen();
            if (CacheManager.isIdle(false) && gameScreen != null && gameScreen.renderer != null) {
                gameScreen.renderer.draw(g, MapRenderer.scrollX, MapRenderer.scrollY);
                gameScreen.world.paintRange(g, 0, 100);
                com.tordetix.map.render.TileMap.texture.draw(g);
            }
            g.resetClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
            CacheManager.handleEvent(g);
            if (gameScreen != null && gameScreen.renderer != null) {
                gameScreen.world.paintRange(g, 100, 200);
            }
            PathListeners.broadcast(g);

        }

        // keypadShown also gates the on-screen keypad here and in keyFromPoint.
        if (AppConfig.keypadShown) {
            drawKeyboard(g);
        }
    }

    /**
     * Draws debug text: the last error 12 font lines above the view bottom, log messages from the
     * top, then version, render time and update time. Any Throwable is swallowed, so a failure
     * here ends only the overlay drawing.
     */
    @Override
    public void paintOverlay(Graphics g) {
        try {
            if (GameLoop.debugOverlay) {
                g.resetClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
                if (GameLoop.lastError != null) {
                    DrawHelper.drawOutlinedText(g, GameLoop.lastError, 10, MapRenderer.viewHeight - DrawHelper.fontHeight * 12, 0xFFFFFF, 0, 20);
                }
                if (messageLog.size() > 0) {
                    for (int i = 0; i < messageLog.size(); i++) {
                        DrawHelper.drawOutlinedText(g, (String) messageLog.elementAt(i), 10, DrawHelper.fontHeight * i + 5, 0xFFFFFF, 0, 20);
                    }
                }
                DrawHelper.drawOutlinedText(g, " V: " + AppConfig.getVersion(), 10, MapRenderer.viewHeight - DrawHelper.fontHeight * 8, 0xFFFFFF, 0, 20);
                DrawHelper.drawOutlinedText(g, " P: " + GameLoop.renderTime, 10, MapRenderer.viewHeight - DrawHelper.fontHeight * 6, 0xFFFFFF, 0, 20);
                DrawHelper.drawOutlinedText(g, " C: " + GameLoop.updateTime, 10, MapRenderer.viewHeight - DrawHelper.fontHeight * 5, 0xFFFFFF, 0, 20);
            } else {
                // With the overlay off the stored error is dropped, so turning the overlay on
                // later shows only errors recorded since.
                GameLoop.lastError = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * World layer 100 to 200 updates before the cache and packet queue, and layer 0 to 100 after
     * the scene update and view centring; the renderer then gets the new scroll position. Any
     * Exception is printed and skips the rest of that frame's steps.
     */
    @Override
    public void onUpdate() {
        if (gameView != null) {
            try {
                long time = System.currentTimeMillis();

                GameScene gameScreen = (GameScene) GameCanvas.instance2.getCurrentScreen();
                if (gameScreen != null && gameScreen.renderer != null) {
                    gameScreen.world.updateRange(100, 200);
                }

                CacheManager.update();
                PacketDispatcher.processQueue();

                if (gameScreen != null) {
                    gameScreen.update();

                    MapRenderer.centerView();

                    if (gameScreen.renderer != null) {
                        gameScreen.world.updateRange(0, 100);
                        gameScreen.renderer.onSizeChanged(MapRenderer.scrollX, MapRenderer.scrollY);
                    }
                }

                // sends packet 102 with the game clock at most every 15 seconds
                if (NetworkRequest.connection != null && time > this.lastUpdateTime + 15000
                        && gameScreen != null && gameScreen.stage != null) {
                    Packet packet = new Packet(0x66);
                    packet.putInt(GameClock.getGameTicks());
                    NetworkRequest.sendRequest(packet);

                    this.lastUpdateTime = time;
                }


                // Each tile set advances once per frame; sprite set slots may be null and are
                // skipped.
                if (GameSettings.tileSets != null) {
                    for (int j = 0; j < GameSettings.tileSets.length; j++) {
                        GameSettings.tileSets[j].advance();
                    }
                }

                if (GameSettings.spriteSets != null) {
                    for (int j = 0; j < GameSettings.spriteSets.length; j++) {
                        if (GameSettings.spriteSets[j] != null) {
                            GameSettings.spriteSets[j].advance();
                        }
                    }
                }
                PathListeners.tickAll();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Dispatches by packet type. Most handled types mark the packet deferred, while error, 99 and
     * 101 packets do not; unlisted types are ignored.
     */
    @Override
    public void onEvent(Packet packet) {
        byte count;
        byte i;
        switch (packet.type) {
            case 1648:
                PacketHandler.setPosition(null, packet.getInt(),
                        packet.getUnsignedByte(), packet.getUnsignedByte());
                packet.deferred = true;
                break;
            case -1:
                int requestId = packet.getInt();
                int error = packet.getShort();
                String message = packet.getString();
                // Rewinds to just past the header, so the scripts read the packet from its start.
                packet.skipHeader();
                DebugLog.logMessage(">>> " + requestId + " OpCode : " + error + " : ERROR : " + message);
                break;
            case 1686:
                // moveUnit gets true only for type 1686; types 1639, 1640 and 2732 pass false.
                PacketHandler.moveUnit(packet.getInt(), packet.getShort(), packet.getShort(), true);
                packet.deferred = true;
                break;
            case 1643:
                PacketHandler.createUnit(packet);
                packet.deferred = true;
                break;
            case 1644:
                // count comes from a signed getByte, so the loop runs at most 127 times and a
                // negative count runs none; each unit is parsed from the same packet in turn.
                count = packet.getByte();
                for (i = 0; i < count; i++) {
                    PacketHandler.createUnit(packet);
                }
                packet.deferred = true;
                break;
            case 1641:
                PacketHandler.removeUnit(packet.getInt());
                packet.deferred = true;
                break;
            case 1642:
                count = packet.getByte();
                for (i = 0; i < count; i++) {
                    PacketHandler.removeUnit(packet.getInt());
                }
                packet.deferred = true;
                break;

            case 1646:
                PacketHandler.updateUnit(packet);
                packet.deferred = true;
                break;
            case 1639:
            case 2732:

                PacketHandler.moveUnit(packet.getInt(), packet.getShort(), packet.getShort(), false);
                packet.deferred = true;
                break;
            case 1640:
                count = packet.getByte();
                for (i = 0; i < count; i++) {
                    PacketHandler.moveUnit(packet.getInt(), packet.getShort(), packet.getShort(), false);
                }
                packet.deferred = true;
                break;

            case 1689:
                AutoMoveController.instance.cancelPending(false);
                packet.deferred = true;
                break;
            case 99:
                DownloadQueue.onChunk(packet);
                break;
            case 101:
                DownloadQueue.onDownloadReturn(packet);
                break;
            case 610:
                DownloadQueue.onFilesReceived(packet);
                packet.deferred = true;
                break;
        }
    }


    /**
     * Maps a touch to an on-screen key code, or -1 when the keypad is hidden or the touch is above
     * the view bottom. Rows are 53 pixels high and columns 60 wide. Example: x 130 and y
     * viewHeight + 60 fall in the second row, column 2, giving code 14, which drawKeyboard shows
     * as key 3.
     */
    public int keyFromPoint(int x, int y) {
        // The starting value 4, the middle soft key, is kept for a first-row touch between x 120
        // and 239.
        int key = 4;

        /* below the view: soft keys (left, middle, right),
        then keys 1 - 5 and *,
        then keys 6 - 9, 0 and #
        */
        if (!AppConfig.keypadShown) {
            key = -1;
        } else if (y < MapRenderer.viewHeight) {
            key = -1;
        } else if (y < MapRenderer.viewHeight + 53) {
            if (x < 120) {
                key = 9;
            } else if (x >= 240) {
                key = 10;
            }
        } else if (y < MapRenderer.viewHeight + 106) {
            key = x / 60;
            if (key == 5) {
                key = 22;
            } else {
                key += 12;
            }
        } else {
            // In the third row, columns 0 to 3 give codes 17 to 20, column 4 gives 11 for key 0,
            // and column 5 gives 21 for #.
            int column = x / 60;
            if (column == 5) {
                key = 21;
            } else if (column == 4) {
                key = 11;
            } else {
                key = column + 17;
            }
        }

        return key;
    }
}
