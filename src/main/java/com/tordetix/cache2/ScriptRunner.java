/*
 * Runs the native commands of a script VM, so a script can reach input, strings, streams, network
 * requests, packets, sprites, scenes, sound and UI nodes. callExternal sends each command number
 * to runObjectCommand for UI nodes, to the owning ScriptContext, or to runCommand for everything
 * else. Objects cross into scripts as int handles from ScriptVm.storeObject and come back from
 * argument slots through resolveValue. Booleans return as 1 or 0, and commands with no result
 * return 0. A static Hashtable of named variables is shared by every runner. Alerts and forms bind
 * this runner as their handler, so onTransition records the chosen label in message and resumes a
 * suspended script with 1.
 */
package com.tordetix.cache2;

import android.util.DisplayMetrics;

import com.tordetix.android.GameActivity;
import com.tordetix.android.audio.SoundPlayer;
import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.motion.SpriteHelper;
import com.tordetix.motion.Widget;
import com.tordetix.cache.AnimationPlayer;
import com.tordetix.cache.FrameListener;
import com.tordetix.cache.Geometry;
import com.tordetix.cache.ResourceCache;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.network.NetworkRequest;
import com.tordetix.network.Packet;
import com.tordetix.network.PacketDispatcher;
import com.tordetix.engine.AppConfig;
import com.tordetix.engine.GameClock;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.engine.EventScheduler;
import com.tordetix.engine.ScriptContext;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.sprite.Sprite;
import com.tordetix.ui.AnimatedText;
import com.tordetix.ui.Caption;
import com.tordetix.ui.Container;
import com.tordetix.ui.ItemIcon;
import com.tordetix.ui.ImageList;
import com.tordetix.ui.ProgressBar;
import com.tordetix.ui.RenderContext;
import com.tordetix.ui.RootNode;
import com.tordetix.ui.Spinner;
import com.tordetix.ui.TextInputNode;
import com.tordetix.ui.TextList;
import com.tordetix.ui.ToggleButton;
import com.tordetix.ui.ViewNode;
import com.tordetix.ui.constraint.Anchor;
import com.tordetix.ui.constraint.BoundedAnchor;
import com.tordetix.ui.constraint.LabeledAnchor;
import com.tordetix.ui.constraint.PositionedAnchor;
import com.tordetix.ui.constraint.SimpleAnchor;
import com.tordetix.layout.BorderLayout;
import com.tordetix.layout.AlignLayout;
import com.tordetix.layout.GridLayout;
import com.tordetix.layout.LayoutElement;
import com.tordetix.geom.FlagTests;
import com.tordetix.geom.Point2;
import com.tordetix.util.CountdownTimers;
import com.tordetix.util.DebugLog;
import com.tordetix.util.Decompressor;
import com.tordetix.util.DownloadQueue;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.GeoMath;
import com.tordetix.util.KeyState;
import com.tordetix.util.KeyedValueTable;
import com.tordetix.util.ObjectStore;
import com.tordetix.util.RecordStoreUtil;
import com.tordetix.util.SeededRandom;
import com.tordetix.util.TextUtil;
import com.tordetix.util.TableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.ui.AlertDisplayable;
import javax.ui.ChoiceItem;
import javax.ui.ChoiceOption;
import javax.ui.Form;
import javax.ui.GameView;
import javax.ui.Graphics;
import javax.ui.Picture;
import javax.ui.Panel;
import javax.ui.ScreenCallback;
import javax.ui.StringItem;
import javax.ui.Tag;
import javax.ui.TextFieldItem;

public class ScriptRunner extends ScriptVm implements ScreenCallback {
    /**
     * Seeded once from the wall clock when the class loads and shared by every runner; randomRange
     * is the only code here that reads it.
     */
    private static final SeededRandom random = new SeededRandom(System.currentTimeMillis());
    /**
     * Named values shared by every runner and scene, because the table is static. One key holds
     * one object of any type: an Integer from setVariable(String, int), a String, or any script
     * object. getIntVariable and getStringVariable cast what they find, so whoever reads a key
     * must expect the type its writer stored.
     */
    private static Hashtable variables = new Hashtable();
    /**
     * Counter for the keys ui_temp_img_0, ui_temp_img_1 and so on, given to images decoded from
     * bytes by command 1283. It is static, so the keys stay distinct across runners, and it grows
     * only when the GL surface is in use.
     */
    private static int tempImageIndex;
    /**
     * Label of the last command chosen on an alert or form bound to this runner. onTransition
     * writes it and command 1798 hands it to the script. It stays null until a choice is made.
     */
    private String message;

    /**
     * Reported to scripts by command 0, so a script can check which native command set it runs
     * against.
     */
    public int getVersion() {
        return 2;
    }

    public ScriptRunner(Object owner) {
        super(owner);
    }

    /**
     * Boxes the int as an Integer so it can live in the shared table, where getIntVariable unboxes
     * it. Any earlier value under the same key is replaced, whatever its type.
     */
    public static void setVariable(String key, int value) {
        variables.put(key, new Integer(value));
    }

    /**
     * Stores any object under the key. Hashtable.put throws NullPointerException if the value is
     * null.
     */
    public static void setVariable(String key, Object value) {
        variables.put(key, value);
    }

    /**
     * Used by command 275. The anchor goes to Graphics.drawString unchanged.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Handles every command outside the UI-node and script-context ranges. Each case reads plain
     * ints from args or turns handles into objects with resolveValue, and returns an int: a value,
     * a 1/0 flag or a new handle. Cases that end with break, and command numbers with no case,
     * return 0. IOException from the stream and charset commands leaves the method.
     */
    private int runCommand(short cmd, int[] args) throws IOException {
        switch (cmd) {
            // Command 0 returns getVersion(), which is 2 in this class.
            case 0: {
                return getVersion();
            }
            // Both arguments are narrowed to byte. isPressed turns a non-zero second value into
            // true before asking KeyState.
            case 1: {
                return isPressed((byte) args[0], (byte) args[1]) ? 1 : 0;
            }
            // 1 when isNoKeyHeld finds no key down, otherwise 0.
            case 2: {
                return isNoKeyHeld() ? 1 : 0;
            }
            // Commands 3 to 6 feed key events into KeyState by key code: a tap, a press, a
            // release, and a full reset.
            case 3: {
                KeyState.tapKey(args[0]);
                break;
            }
            case 4: {
                KeyState.pressKey(args[0]);
                break;
            }
            case 5: {
                KeyState.releaseKey(args[0]);
                break;
            }
            case 6: {
                KeyState.reset();
                break;
            }
            // args[0] must resolve to an int[] of key codes. The int from KeyState.findPressed is
            // returned as is, with args[1] == 1 as its flag.
            case 7: {
                int[] keys = (int[]) resolveValue(args[0]);
                return KeyState.findPressed(keys, args[1] == 1);
            }
            case 8: {
                return evaluate(args[0]);
            }
            // Returns the handle storeObject gives for the object that args[0] resolves to.
            case 9: {
                Object obj = resolveValue(args[0]);
                return ScriptVm.storeObject(obj);
            }
            // Opens a scene by name with mode byte 1 and returns the int from CacheManager.open.
            // Command 13076 opens with mode 0 and discards the result.
            case 10: {
                String name = (String) resolveValue(args[0]);
                return CacheManager.open(name, (byte) 1);
            }
            case 11: {
                KeyState.resetKeys();
                break;
            }
            // Sets the global GameLoop.noEvents; only the exact value 1 means true.
            case 12: {
                GameLoop.noEvents = args[0] == 1;
                break;
            }
            // The key is stored as both key and value, so cachedScriptKeys works as a set and a
            // repeated key just overwrites itself.
            case 13: {
                String key = (String) resolveValue(args[0]);
                AppConfig.cachedScriptKeys.put(key, key);
                break;
            }
            // Tests args[0] == 1, while command 13068 tests != 0. With args[0] = 2 this command
            // disables the owner and 13068 enables it. The owner must be a SceneManager or the
            // cast fails.
            case 14: {
                ((SceneManager) owner).setEnabled(args[0] == 1);
                break;
            }
            // Calls randomRange(0, 10000), so the result runs from 0 to 9999; the upper bound is
            // exclusive.
            case 16: {
                return randomRange(0, 10000);
            }
            case 17: {
                return GameClock.elapsedMillis();
            }
            // GameLoop.now() is divided by 1000 and cast to int, giving whole seconds; the
            // fraction is dropped.
            case 18: {
                return (int) (GameLoop.now() / 1000L);
            }
            case 19: {
                return GameLoop.frameCounter;
            }
            case 20: {
                return GameClock.getGameTicks();
            }
            // Commands 21 and 22 are the two opposite null tests on a resolved handle.
            case 21: {
                return resolveValue(args[0]) == null ? 1 : 0;
            }
            case 22: {
                return resolveValue(args[0]) == null ? 0 : 1;
            }
            // Bitwise complement of the raw int, so 5 becomes -6 and 0 becomes -1.
            case 23: {
                return ~args[0];
            }
            // A leading u marks hexadecimal: u1F gives 31, while 42 is parsed as decimal 42. A
            // malformed string throws NumberFormatException out of the command.
            case 24: {
                String hexStr = getString(args[0]);
                return hexStr.startsWith("u") ? Integer.parseInt(hexStr.substring(1), 16) : Integer.parseInt(hexStr);
            }
            // Formats the raw int as decimal text, so -7 becomes the string -7, and returns the
            // string's handle.
            case 25: {
                return ScriptVm.storeObject(String.valueOf(args[0]));
            }
            // Delegates to ScriptVm.cloneValue with its flag set to true.
            case 26: {
                return cloneValue(args[0], true);
            }
            // Example: args[0] = -1 and args[1] = 2 give 0x00000002FFFFFFFF. Without the mask the
            // sign of a negative low word would fill the high 32 bits with ones.
            case 32: {
                // low word unsigned, high word shifted into the upper 32 bits
                long lng = (args[0] & 0xFFFFFFFFL) | (long) args[1] << 32;
                return ScriptVm.storeObject(new Long(lng));
            }
            // Reverse of command 32. The int cast keeps the low 32 bits in element 0, and the
            // arithmetic shift puts the high word in element 1, so 0x00000002FFFFFFFF yields {-1,
            // 2}. The handle must hold a Long.
            case 33: {
                Long lngObj = (Long) resolveValue(args[0]);
                long val = lngObj;
                return ScriptVm.storeObject(new int[]{(int) (val & 0xFFFFFFFF), (int) (val >> 32)});
            }
            // Boxes the raw int as an Integer, which command 35 can parse back and command 13588
            // can print through toString.
            case 34: {
                return ScriptVm.storeObject(new Integer(args[0]));
            }
            // Parses the resolved object's toString as a decimal int. It accepts both an Integer
            // from command 34 and a numeric String; other text throws NumberFormatException.
            case 35: {
                return Integer.parseInt(resolveValue(args[0]).toString());
            }
            // Length through arrayLength: 0 for null, the element count for the supported array
            // types, and 1 for any other object.
            case 36: {
                Object val = resolveValue(args[0]);
                return arrayLength(val);
            }
            // Unsigned hexadecimal without leading zeros, so 255 gives ff and -1 gives ffffffff.
            case 37: {
                return ScriptVm.storeObject(Integer.toHexString(args[0]));
            }
            // The cast requires an int[]; the same array is returned under the handle storeObject
            // gives.
            case 38: {
                int[] storeArr = (int[]) resolveValue(args[0]);
                return ScriptVm.storeObject(storeArr);
            }
            // Prints the raw int, not a resolved object, to standard output.
            case 39: {
                System.out.println(args[0]);
                break;
            }
            case 40: {
                String logMsg = resolveValue(args[0]).toString();
                DebugLog.logMessage(logMsg);
                break;
            }
            case 41: {
                return ScriptVm.storeObject(new String[args[0]]);
            }
            case 48: {
                int[] intArr = new int[args[0]];
                return ScriptVm.storeObject(intArr);
            }
            case 49: {
                return ScriptVm.storeObject(new FrameSprite[args[0]]);
            }
            // Copies args[4] ints from the int[] in args[0], starting at args[1], into the array
            // in args[2] at args[3]. A count of 0 or less does nothing. System.arraycopy rejects a
            // destination that is not an int[] with ArrayStoreException.
            case 50: {
                int count = args[4];
                if (count > 0) {
                    int[] src = (int[]) resolveValue(args[0]);
                    System.arraycopy(src, args[1], resolveValue(args[2]), args[3], count);
                }
                break;
            }
            // Any non-zero args[1] is collapsed to 1 before Graphics.setAnchor.
            case 51: {
                String name = (String) resolveValue(args[0]);
                // Returns a handle to {clipX, clipY, clipWidth, clipHeight}. When the handle gives
                // no Graphics it returns 0 instead of a handle.
                String sysVal = System.getProperty(name);
                return ScriptVm.storeObject(sysVal);
            }
            case 52: {
                String path = (String) resolveValue(args[0]);
                Object data = com.tordetix.store.ResourceLoader.loadResource(path);
                return ScriptVm.storeObject(data);
            }
            case 53: {
                String varName = (String) resolveValue(args[0]);
                removeVariable(varName);
                // Pixel width of the text in DrawHelper.font. Null text gives 0 instead of
                // failing.
                break;
            }
            case 54: {
                String name = (String) resolveValue(args[0]);
                setVariable(name, args[1]);
                break;
            }
            case 55: {
                return getIntVariable((String) resolveValue(args[0]));
            }
            case 56: {
                String name = (String) resolveValue(args[0]);
                String value = (String) resolveValue(args[1]);
                setVariable(name, value);
                break;
            }
            case 57: {
                // Outlines a full circle given by its center (args[1], args[2]) and radius
                // args[3], converted to a bounding box. Example: center (50, 40) with radius 10
                // gives the box 40, 30, 20, 20 and an arc from 0 to 360 degrees.
                String varName = (String) resolveValue(args[0]);
                // Filled version of command 290, with the same center-to-box conversion.
                String varValue = getStringVariable(varName);
                return ScriptVm.storeObject(varValue);
            }
            // The percentage becomes a float factor, so 150 gives 1.5F. A Graphics that is not a
            // GlCanvas ignores the command.
            case 64: {
                String key = (String) resolveValue(args[0]);
                Object value = resolveValue(args[1]);
                setVariable(key, value);
                break;
            }
            case 65: {
                String key = (String) resolveValue(args[0]);
                Object value = getVariable(key);
                return ScriptVm.storeObject(value);
            }
            // Clears GameCanvas.running; the command itself returns at once.
            case 66: {
                GameCanvas.running = false;
                break;
            }
            case 67: {
                String path = (String) resolveValue(args[0]);
                GameCanvas.instance2.openUrl(path);
                break;
            }
            // Request mode 2: the url and the body are joined by a newline into one string. The
            // runner is passed as the listener and the request runs on a new thread, so the
            // command returns 0 before any reply.
            case 68: {
                String url = (String) resolveValue(args[0]);
                String postBody = (String) resolveValue(args[1]);
                NetworkRequest req = new NetworkRequest(url + "\n" + postBody, 2, this, false);
                new Thread(req).start();
                break;
            }
            // Mode 1 request with only the url; otherwise it works like command 68.
            case 69: {
                String url = (String) resolveValue(args[0]);
                NetworkRequest req = new NetworkRequest(url, 1, this, false);
                new Thread(req).start();
                break;
            }
            case 70: {
                NetworkRequest.closeConnection();
                break;
            }
            // Mode 0 request. args[1] == 1 puts a p in front of the uri, and the headers and post
            // data come from the handles in args[2] and args[3]. Both fields are set before the
            // thread starts. The request's handle is returned so commands 72, 73 and 81 can reach
            // it later.
            case 71: {
                String uri = (String) resolveValue(args[0]);
                String finalUri = (args[1] == 1) ? ("p" + uri) : uri;
                NetworkRequest netReq = new NetworkRequest(finalUri, 0, this, false);
                netReq.headers = (ObjectStore) resolveValue(args[2]);
                netReq.postData = (byte[]) resolveValue(args[3]);
                new Thread(netReq).start();
                return ScriptVm.storeObject(netReq);
            }
            // Sets the request's listener to null while the request object itself stays in place.
            case 72: {
                NetworkRequest netReqToClear = (NetworkRequest) resolveValue(args[0]);
                netReqToClear.listener = null;
                break;
            }
            // Returns a handle to the response field as it stands at the call, so a script can
            // check command 81 for the state first.
            case 73: {
                NetworkRequest netReqResp = (NetworkRequest) resolveValue(args[0]);
                return ScriptVm.storeObject(netReqResp.response);
            }
            // Same as command 71 except that the last constructor argument is true.
            case 80: {
                String urlStr = (String) resolveValue(args[0]);
                String finalUrlStr = (args[1] == 1) ? ("p" + urlStr) : urlStr;
                NetworkRequest nr = new NetworkRequest(finalUrlStr, 0, this, true);
                nr.headers = (ObjectStore) resolveValue(args[2]);
                nr.postData = (byte[]) resolveValue(args[3]);
                new Thread(nr).start();
                return ScriptVm.storeObject(nr);
            }
            // Returns the request's state field, for polling the threads started by commands 71
            // and 80.
            case 81: {
                NetworkRequest nrState = (NetworkRequest) resolveValue(args[0]);
                return nrState.state;
            }
            // Commands 82 to 87 manage countdown timers through the int id that create returns.
            case 82: {
                return CountdownTimers.create(args[0]);
            }
            case 83: {
                CountdownTimers.restart(args[0]);
                break;
            }
            case 84: {
                return CountdownTimers.remainingSeconds(args[0]);
            }
            case 85: {
                return CountdownTimers.remainingMillis(args[0]);
            }
            case 86: {
                CountdownTimers.cancel(args[0]);
                break;
            }
            case 87: {
                CountdownTimers.clearAll();
                break;
            }
            // Decompresses the byte[] and returns a handle to the result.
            case 88: {
                byte[] compData = (byte[]) resolveValue(args[0]);
                byte[] decomp = Decompressor.decompress(compData);
                return ScriptVm.storeObject(decomp);
            }
            case 89: {
                // The int is widened to long for GeoMath.isqrt and the result narrowed back to
                // int.
                return (int) GeoMath.isqrt((long) args[0]);
            }
            case 96: {
                return Math.abs(args[0]);
            }
            // Handle to the current screen, the same object that commands 101 and 113 to 116 read
            // from.
            case 97: {
                return ScriptVm.storeObject(GameCanvas.instance2.getCurrentScreen());
            }
            // Looks up a key in the current screen's buffer. A Packet found there gets finish and
            // then skipHeader before its handle is returned; any other value, including null, is
            // returned as stored. Command 12445 does the same for a Geometry.
            case 101: {
                String key = (String) resolveValue(args[0]);
                Object entry = GameCanvas.instance2.getCurrentScreen().getBuffer().get(key);
                if (entry instanceof Packet) {
                    Packet pkt = (Packet) entry;
                    pkt.finish();
                    pkt.skipHeader();
                }
                return ScriptVm.storeObject(entry);
            }
            // args[1] must resolve to an int[]; command 105 returns the values.
            case 104: {
                Geometry geom = (Geometry) resolveValue(args[0]);
                geom.setValues((int[]) resolveValue(args[1]));
                break;
            }
            case 105: {
                Geometry geom = (Geometry) resolveValue(args[0]);
                return ScriptVm.storeObject(geom.getValues());
            }
            // Walks the handle table from handleCapacity - 1 down to 0, setting each slot to null,
            // then asks for garbage collection. The table then holds none of the objects stored
            // earlier, including ones the script still has handles for.
            case 112: {
                int idx = handleCapacity - 1;
                while (idx >= 0) {
                    handles[idx] = null;
                    idx--;
                }
                System.gc();
                break;
            }
            case 113: {
                return GameCanvas.instance2.getCurrentScreen().levelId;
            }
            case 114: {
                return GameCanvas.instance2.getCurrentScreen().pendingIndex;
            }
            case 115: {
                return GameCanvas.instance2.getCurrentScreen().packageId;
            }
            case 116: {
                return ScriptVm.storeObject(GameCanvas.instance2.getCurrentScreen().renderer);
            }
            // Resets the whole ResourceCache; command 122 releases a single path.
            case 120: {
                ResourceCache.reset();
                break;
            }
            // A single choice option is added. After navigateTo the command returns at once, and
            // the chosen label is read later through command 1798.
            case 121: {
                String title = (String) resolveValue(args[0]);
                String message = (String) resolveValue(args[1]);
                int elapseDuration = args[2];
                // setHandler binds the alert to this runner, so choosing its command reaches
                // onTransition. The timeout comes straight from args[2].
                AlertDisplayable alertScreen = new AlertDisplayable(title, message, null, Tag.FOURTH);
                alertScreen.setTimeout(elapseDuration);
                alertScreen.setHandler(this);
                alertScreen.addItem(new ChoiceOption("确认", 6, 0));
                GameCanvas.session.navigateTo(alertScreen);
                break;
            }
            case 122: {
                String path = (String) resolveValue(args[0]);
                ResourceCache.release(path);
                break;
            }
            // Handle to the extra network info that GameActivity reports.
            case 124: {
                return ScriptVm.storeObject(GameActivity.getNetworkExtraInfo());
            }
            // Commands 256 and 257 return the map view size, MapRenderer.viewWidth and viewHeight.
            case 256: {
                return getDisplayWidth();
            }
            case 257: {
                return getDisplayHeight();
            }
            // Handle to the shared DrawHelper.canvas.
            case 258: {
                return ScriptVm.storeObject(DrawHelper.canvas);
            }
            // args[1] is the colour int, passed straight to setColor.
            case 259: {
                getGraphics(args[0]).setColor(args[1]);
                break;
            }
            case 260: {
                int flag = (args[1] != 0) ? 1 : 0;
                Graphics g = (Graphics) resolveValue(args[0]);
                g.setAnchor(flag);
                break;
            }
            // args[1] to args[4] go to setClip, which applies them through resetClip.
            case 261: {
                Graphics g = getGraphics(args[0]);
                setClip(g, args[1], args[2], args[3], args[4]);
                break;
            }
            case 262: {
                Graphics g = (Graphics) resolveValue(args[0]);
                if (g != null) {
                    int[] clip = {g.getClipX(), g.getClipY(),
                            g.getClipWidth(), g.getClipHeight()};
                    return ScriptVm.storeObject(clip);
                }
                return 0;
            }
            // Blank Picture of width args[0] and height args[1]; command 264 returns its canvas
            // for drawing.
            case 263: {
                Picture pic = Picture.createBlank(args[0], args[1]);
                return ScriptVm.storeObject(pic);
            }
            case 264: {
                Picture pic = (Picture) resolveValue(args[0]);
                return ScriptVm.storeObject(pic.createCanvas());
            }
            case 265: {
                return DrawHelper.fontHeight;
            }
            case 272: {
                return DrawHelper.lineHeight;
            }
            case 273: {
                String text = (String) resolveValue(args[0]);
                if (text != null) {
                    // Encodes the string with writeUTF and strips the two length bytes it puts
                    // first. Example: AB is written as 0, 2, 65, 66 and the returned handle holds
                    // 65, 66. A string longer than 65535 encoded bytes makes writeUTF throw
                    // UTFDataFormatException.
                    return DrawHelper.font.measureString(text);
                }
                // A null string counts as length 0.
                return 0;
            }
            // Searches from index args[2] and returns -1 when the needle is absent.
            case 274: {
                // Appends the int as decimal text, so hp and 5 give hp5.
                Object pic = resolveValue(args[1]);
                // Compares with equals against any object, so a right side that is not a String
                // gives 0. A null left side throws NullPointerException.
                Graphics g = (Graphics) resolveValue(args[0]);
                // Returns the UTF-16 code unit as an int, for example 65 for A.
                g.drawImage((Picture) pic, args[2], args[3], args[4]);
                break;
            }
            case 275: {
                Graphics g = getGraphics(args[0]);
                drawText(g, getString(args[1]), args[2], args[3], args[4]);
                break;
            }
            case 276: {
                // Only the first char of each of the two strings is used, and every occurrence of
                // that char is replaced. Example: banana with an and o gives bonono.
                Graphics g = (Graphics) resolveValue(args[0]);
                // Appends the char whose code is args[1], so 65 appends A; the int is narrowed to
                // 16 bits first.
                String text = (String) resolveValue(args[1]);
                // Inserts the resolved string at index args[1]: abcd with 2 and XY gives abXYcd.
                DrawHelper.drawOutlinedText(g, text, args[2], args[3],
                        args[4], args[5], args[6]);
                break;
            }
            // Commands 534 to 537 give scripts a mutable StringBuffer: create, append, truncate
            // with setLength, and read out as a String.
            case 277: {
                Graphics g = (Graphics) resolveValue(args[0]);
                // Under StringBuffer.setLength, a length above the current one pads with null
                // chars and a negative length throws.
                DrawHelper.drawTiledBox(g, args[1], args[2], args[3],
                        args[4], args[5]);
                // Returns the int from DrawHelper.isNumeric for the string.
                break;
            }
            case 278: {
                Graphics g = (Graphics) resolveValue(args[0]);
                g.drawLine(args[1], args[2], args[3], args[4]);
                break;
            }
            case 279: {
                Graphics g = (Graphics) resolveValue(args[0]);
                g.drawRoundRect(args[1], args[2], args[3], args[4],
                        args[5], args[6]);
                break;
            }
            case 280: {
                Graphics g = getGraphics(args[0]);
                g.drawRoundRectOutline(args[1], args[2], args[3], args[4],
                        args[5], args[6]);
                break;
            }
            case 281: {
                Graphics g = (Graphics) resolveValue(args[0]);
                g.drawTriangle(args[1], args[2], args[3], args[4],
                        args[5], args[6]);
                break;
            }
            case 288: {
                Graphics g = getGraphics(args[0]);
                this.drawRectOutline(g, args[1], args[2], args[3], args[4]);
                break;
            }
            case 289: {
                Graphics g = (Graphics) resolveValue(args[0]);
                g.fillRect(args[1], args[2], args[3], args[4]);
                break;
            }
            case 290: {
                Graphics g = (Graphics) resolveValue(args[0]);
                int r = args[3];
                g.drawArcOutline(args[1] - r, args[2] - r, r * 2,
                        r * 2, 0, 360);
                break;
            }
            case 291: {
                Graphics g = (Graphics) resolveValue(args[0]);
                int r = args[3];
                g.fillArc(args[1] - r, args[2] - r, r * 2, r * 2, 0, 360);
                break;
            }
            case 294: {
                Graphics g = (Graphics) resolveValue(args[0]);
                if (g instanceof GlCanvas) {
                    float scale = args[1] / 100.0F;
                    ((GlCanvas) g).setScale(scale);
                }
                break;
            }
            case 512: {
                String str = (String) resolveValue(args[0]);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(str);
                dos.flush();
                byte[] result = baos.toByteArray();
                byte[] truncated = new byte[result.length - 2];
                System.arraycopy(result, 2, truncated, 0, result.length - 2);
                return ScriptVm.storeObject(truncated);
            }
            case 513: {
                String s1 = (String) resolveValue(args[0]);
                String s2 = (String) resolveValue(args[1]);
                return ScriptVm.storeObject(s1 + s2);
            }
            case 514: {
                String s = (String) resolveValue(args[0]);
                return s == null ? 0 : s.length();
            }
            case 515: {
                String src = (String) resolveValue(args[0]);
                return ScriptVm.storeObject(src.substring(args[1], args[1] + args[2]));
            }
            case 516: {
                String haystack = (String) resolveValue(args[0]);
                String needle = (String) resolveValue(args[1]);
                return haystack.indexOf(needle, args[2]);
            }
            case 517: {
                String left = (String) resolveValue(args[0]);
                return ScriptVm.storeObject(left + args[1]);
            }
            case 518: {
                String left = (String) resolveValue(args[0]);
                Object right = resolveValue(args[1]);
                return left.equals(right) ? 1 : 0;
            }
            case 519: {
                String src = (String) resolveValue(args[0]);
                return src.charAt(args[1]);
            }
            case 520: {
                String src = (String) resolveValue(args[0]);
                return ScriptVm.storeObject(src.trim());
            }
            case 521: {
                byte[] data = (byte[]) resolveValue(args[0]);
                String charset = (String) resolveValue(args[1]);
                return ScriptVm.storeObject(new String(data, charset));
            }
            case 528: {
                String base = (String) resolveValue(args[0]);
                String searchStr = (String) resolveValue(args[1]);
                String replaceStr = (String) resolveValue(args[2]);
                char searchChar = searchStr.charAt(0);
                char replaceChar = replaceStr.charAt(0);
                return ScriptVm.storeObject(base.replace(searchChar, replaceChar));
            }
            case 529: {
                String base = (String) resolveValue(args[0]);
                return ScriptVm.storeObject(base + (char) args[1]);
            }
            case 530: {
                String baseStr = (String) resolveValue(args[0]);
                String inserted = baseStr.substring(0, args[1]) +
                        (String) resolveValue(args[2]) +
                        baseStr.substring(args[1], baseStr.length());
                return ScriptVm.storeObject(inserted);
            }
            case 531: {
                String full = (String) resolveValue(args[0]);
                String prefix = (String) resolveValue(args[1]);
                return full.startsWith(prefix) ? 1 : 0;
            }
            case 532: {
                Vector lines = (Vector) resolveValue(args[0]);
                return ScriptVm.storeObject(TextUtil.joinLines(lines));
            }
            case 533: {
                String fullStr = (String) resolveValue(args[0]);
                String ending = (String) resolveValue(args[1]);
                return fullStr.endsWith(ending) ? 1 : 0;
            }
            case 534: {
                return ScriptVm.storeObject(new StringBuffer());
            }
            case 535: {
                StringBuffer sb = (StringBuffer) resolveValue(args[0]);
                String appendStr = (String) resolveValue(args[1]);
                sb.append(appendStr);
                break;
            }
            case 536: {
                StringBuffer sb = (StringBuffer) resolveValue(args[0]);
                sb.setLength(args[1]);
                break;
            }
            case 537: {
                StringBuffer sb = (StringBuffer) resolveValue(args[0]);
                return ScriptVm.storeObject(sb.toString());
            }
            case 538: {
                String numStr = (String) resolveValue(args[0]);
                return DrawHelper.isNumeric(numStr);
            }
            // Commands 768 to 780 work on an AnimationPlayer handle, and their flags are true only
            // for the exact value 1.
            case 768: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                player.setFlipped(args[1] == 1);
                break;
            }
            case 769: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                return player.isFlipped() ? 1 : 0;
            }
            case 770: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                return ScriptVm.storeObject(player.copy());
            }
            case 771: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                player.setPlaying(args[1] == 1);
                break;
            }
            case 772: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                return player.isPlaying() ? 1 : 0;
            }
            case 773: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                return player.getFrame();
            }
            // Creates a player for the named scene and binds it to the sprite table from args[1]
            // with setBundle.
            case 774: {
                String sceneName = (String) resolveValue(args[0]);
                Sprite spriteTable = (Sprite) resolveValue(args[1]);
                AnimationPlayer player = new AnimationPlayer(sceneName);
                player.setBundle(spriteTable);
                return ScriptVm.storeObject(player);
            }
            // Sets the anchor from args[1] and the paint pass from args[2] on the player in
            // args[0].
            case 776: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                player.setAnchor(args[1]);
                ((AnimationPlayer) resolveValue(args[0])).setPaintPass(args[2]);
                break;
            }
            // A new int[4] is handed to transformBox together with args[1], and the handle of the
            // returned array goes back to the script.
            case 777: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                return ScriptVm.storeObject(player.transformBox(new int[4], args[1]));
            }
            case 778: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                Graphics g = (Graphics) resolveValue(args[1]);
                player.draw(g, args[2], args[3]);
                break;
            }
            // Starts a loop through SpriteHelper from frame args[1] to args[2] at position
            // args[3], args[4], with args[5] == 1 as the flag. SpriteHelper's int result is
            // returned.
            case 779: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                int startFrame = args[1];
                int endFrame = args[2];
                int xPos = args[3];
                int yPos = args[4];
                boolean flag = args[5] == 1;
                return SpriteHelper.startLoop(player, startFrame, endFrame, xPos, yPos, flag);
            }
            // The owner becomes the player's queue before the animation starts, so the owner must
            // be a SceneManager. args[6] and args[7] resolve to a FrameListener and an object that
            // are passed on.
            case 780: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                player.queue = (SceneManager) owner;
                int frameX = args[1];
                int frameY = args[2];
                int frameWidth = args[3];
                int frameHeight = args[4];
                int spriteId = args[5];
                FrameListener listener = (FrameListener) resolveValue(args[6]);
                Object object = resolveValue(args[7]);
                return SpriteHelper.startAnimation(player, frameX, frameY,
                        frameWidth, frameHeight, spriteId, listener, object);
            }
            // Loads a resource; args[1] == 1 asks for the cache. On the GL surface, a Sprite
            // loaded without the cache and not yet marked loaded is kept in pendingValues under
            // its path, and each of its images whose name is not yet loaded compiles shaders under
            // that name. Cached loads and other object types skip this step.
            case 1024: {
                String path = (String) resolveValue(args[0]);
                boolean cacheFlag = args[1] == 1;
                Object obj = ResourceCache.load(path, cacheFlag);
                if (GameView.useGlSurface && !cacheFlag && !ResourceCache.isLoaded(path) &&
                        obj instanceof Sprite) {
                    Sprite sprite = (Sprite) obj;
                    pendingValues.put(path, sprite);
                    String[] spriteNames = sprite.getNames();
                    for (int idx = 0; idx < spriteNames.length; idx++) {
                        if (!ResourceCache.isLoaded(spriteNames[idx])) {
                            sprite.getImage(idx).compileShaders("ui", spriteNames[idx]);
                        }
                    }
                }
                return ScriptVm.storeObject(obj);
            }
            // Copies the Object[] into a FrameSprite[]; an element of another type makes
            // System.arraycopy throw ArrayStoreException. The Sprite is built from these frames
            // and the byte[] in args[1].
            case 1025: {
                Object[] objArr = (Object[]) resolveValue(args[0]);
                FrameSprite[] frameSprites = new FrameSprite[objArr.length];
                System.arraycopy(objArr, 0, frameSprites, 0, objArr.length);
                byte[] data = (byte[]) resolveValue(args[1]);
                Sprite spriteObj = new Sprite(frameSprites, data);
                return ScriptVm.storeObject(spriteObj);
            }
            case 1026: {
                Object[] arrayObj = (Object[]) resolveValue(args[0]);
                FrameSprite[] frameArrayObj = new FrameSprite[arrayObj.length];
                // The same element rule as command 1025 applies here, but the byte data is loaded
                // by name through GameLoop.resourceLoader instead of being passed in.
                System.arraycopy(arrayObj, 0, frameArrayObj, 0, arrayObj.length);
                String dataFolder = (String) resolveValue(args[1]);
                byte[] dataBytes = GameLoop.resourceLoader.load(dataFolder);
                Sprite spriteResult = new Sprite(frameArrayObj, dataBytes);
                return ScriptVm.storeObject(spriteResult);
            }
            // Draws the sprite with args[2] to args[4]; command 1028 draws a part with one more
            // int.
            case 1027: {
                Sprite spriteRef = (Sprite) resolveValue(args[0]);
                Graphics graphicsData = (Graphics) resolveValue(args[1]);
                spriteRef.draw(graphicsData, args[2], args[3], args[4]);
                break;
            }
            case 1028: {
                Sprite spritePart = (Sprite) resolveValue(args[0]);
                Graphics part = (Graphics) resolveValue(args[1]);
                spritePart.drawPart(part, args[2], args[3], args[4], args[5]);
                break;
            }
            // Width of entry args[1] of the sprite.
            case 1029: {
                Sprite spriteWidth = (Sprite) resolveValue(args[0]);
                return spriteWidth.getWidth(args[1]);
            }
            // Fills a new int[4] through fillBounds with the padding from args[1] and returns its
            // handle.
            case 1030: {
                Sprite spriteBounds = (Sprite) resolveValue(args[0]);
                int padding = args[1];
                return ScriptVm.storeObject(spriteBounds.fillBounds(new int[4], padding));
            }
            case 1031: {
                Sprite spritePalette = (Sprite) resolveValue(args[0]);
                return spritePalette.paletteSize;
            }
            // Sets the static Sprite.scalePercent, which every Sprite shares.
            case 1032: {
                Sprite.scalePercent = args[0];
                break;
            }
            // Commands 1277 to 1279 go through GameLoop.playerManager: get a player by name and
            // index, preload and start one, and stop one by id.
            case 1277: {
                String cacheName = (String) resolveValue(args[0]);
                int cacheIndex = args[1];
                Object stateObj = GameLoop.playerManager.getPlayer(cacheName, cacheIndex);
                return ScriptVm.storeObject(stateObj);
            }
            case 1278: {
                String name = (String) resolveValue(args[0]);
                GameLoop.playerManager.preload(name);
                // The file is requested first; a player asked for before it arrives waits for it.
                return GameLoop.playerManager.startPlayer(name, args[1], args[2], args[3]);
            }
            case 1279: {
                GameLoop.playerManager.stopPlayer(args[0]);
                break;
            }
            // Single-FrameSprite version of command 1024. The loaded object is cast before the GL
            // check, so a resource of another type throws ClassCastException even when the GL step
            // would be skipped.
            case 1280: {
                String resourceName = (String) resolveValue(args[0]);
                boolean cacheFlag = args[1] == 1;
                Object resource = ResourceCache.load(resourceName, cacheFlag);
                FrameSprite frameSprite = (FrameSprite) resource;
                if (GameView.useGlSurface && !cacheFlag && !ResourceCache.isLoaded(resourceName)) {
                    pendingValues.put(resourceName, frameSprite);
                    frameSprite.compileShaders("ui", resourceName);
                }
                return ScriptVm.storeObject(frameSprite);
            }
            // Decodes an image from bytes. On the GL surface it is kept in pendingValues under the
            // next ui_temp_img key and compiles shaders under that key. Any exception, whether
            // from a bad cast or bad image data, returns 0 instead of a handle.
            case 1283: {
                try {
                    byte[] imgData = (byte[]) resolveValue(args[0]);
                    FrameSprite frameSpriteCreation = new FrameSprite(imgData);
                    if (GameView.useGlSurface) {
                        String tempKey = "ui_temp_img_" + (tempImageIndex++);
                        pendingValues.put(tempKey, frameSpriteCreation);
                        frameSpriteCreation.compileShaders("ui", tempKey);
                    }
                    return ScriptVm.storeObject(frameSpriteCreation);
                } catch (Exception e) {
                    return 0;
                }
            }
            // Paints frame args[4] at (args[2], args[3]) with 0 in the fifth place and args[5]
            // last; command 1297 passes script values in both places.
            case 1284: {
                FrameSprite frameSprite = (FrameSprite) resolveValue(args[0]);
                Graphics graphicsData = (Graphics) resolveValue(args[1]);
                int x = args[2];
                int y = args[3];
                int frameIndex = args[4];
                int anchor = args[5];
                frameSprite.paintFrameWithAnchor(graphicsData, x, y, frameIndex, 0, anchor);
                break;
            }
            case 1285: {
                FrameSprite frameSprite = (FrameSprite) resolveValue(args[0]);
                return frameSprite.getFrameWidth(args[1]);
            }
            case 1286: {
                FrameSprite frameSprite = (FrameSprite) resolveValue(args[0]);
                return frameSprite.getFrameHeight(args[1]);
            }
            // Commands 1287 to 1296 set a colour transform on the sprite's reader. A sprite
            // without a reader ignores them.
            case 1287: {
                FrameSprite objBundle = (FrameSprite) resolveValue(args[0]);
                if (objBundle.reader != null) {
                    objBundle.reader.setGrayTransform();
                }
                break;
            }
            case 1288: {
                FrameSprite objBundle = (FrameSprite) resolveValue(args[0]);
                if (objBundle.reader != null) {
                    objBundle.reader.setBrightenTransform(args[1]);
                }
                break;
            }
            case 1289: {
                FrameSprite objBundle = (FrameSprite) resolveValue(args[0]);
                if (objBundle.reader != null) {
                    objBundle.reader.setDarkenTransform(args[1]);
                }
                break;
            }
            case 1296: {
                FrameSprite objBundle = (FrameSprite) resolveValue(args[0]);
                if (objBundle.reader != null) {
                    objBundle.reader.setOrTransform(args[1]);
                }
                break;
            }
            case 1297: {
                FrameSprite frameSpriteTransform = (FrameSprite) resolveValue(args[0]);
                Graphics callerGraphics = (Graphics) resolveValue(args[1]);
                int posX = args[2];
                int posY = args[3];
                int frameNum = args[4];
                int alphaVal = args[5];
                int speedVal = args[6];
                frameSpriteTransform.paintFrameWithAnchor(callerGraphics, posX, posY, frameNum, alphaVal, speedVal);
                break;
            }
            // Passes args[2] to args[8] straight to paintFrameFull, in order.
            case 1298: {
                FrameSprite frameSpriteFull = (FrameSprite) resolveValue(args[0]);
                Graphics callerGraphics = (Graphics) resolveValue(args[1]);
                int xPos = args[2];
                int yPos = args[3];
                int frameCount = args[4];
                int startFrame = args[5];
                int endFrame = args[6];
                int loopFlag = args[7];
                int anchorFlag = args[8];
                frameSpriteFull.paintFrameFull(callerGraphics, xPos, yPos, frameCount, startFrame, endFrame, loopFlag, anchorFlag);
                break;
            }
            // Commands 1536 to 1544 read from a DataInputStream handle made by command 1538, and
            // reading past the end throws EOFException out of runCommand. 1536 returns 0 to 255
            // and 1537 returns 0 to 65535, while 1541 and 1542 keep the sign.
            case 1536: {
                DataInputStream dis = (DataInputStream) resolveValue(args[0]);
                return dis.readUnsignedByte();
            }
            case 1537: {
                DataInputStream dis = (DataInputStream) resolveValue(args[0]);
                return dis.readUnsignedShort();
            }
            // Wraps the byte[] in a ByteArrayInputStream. The script keeps the stream's handle,
            // and each read command moves on from where the last one stopped.
            case 1538: {
                byte[] dataArray = (byte[]) resolveValue(args[0]);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataArray));
                return ScriptVm.storeObject(dis);
            }
            // An empty ByteArrayOutputStream that commands 1545 to 1559 append to and command 1557
            // reads out.
            case 1539: {
                return ScriptVm.storeObject(new ByteArrayOutputStream());
            }
            case 1540: {
                DataInputStream dis = (DataInputStream) resolveValue(args[0]);
                return dis.readInt();
            }
            case 1541: {
                DataInputStream dis = (DataInputStream) resolveValue(args[0]);
                return dis.readShort();
            }
            case 1542: {
                DataInputStream dis = (DataInputStream) resolveValue(args[0]);
                return dis.readByte();
            }
            case 1543: {
                DataInputStream dis = (DataInputStream) resolveValue(args[0]);
                return dis.readBoolean() ? 1 : 0;
            }
            case 1544: {
                DataInputStream dis = (DataInputStream) resolveValue(args[0]);
                return ScriptVm.storeObject(dis.readUTF());
            }
            // Each write command wraps the stream in a new DataOutputStream. DataOutputStream
            // writes straight through, so successive commands append in call order: 1545 with 1
            // and then 1554 with 2 leave 0, 0, 0, 1, 2.
            case 1545: {
                DataOutputStream dos = new DataOutputStream((ByteArrayOutputStream) resolveValue(args[0]));
                dos.writeInt(args[1]);
                break;
            }
            // Keeps the low 16 bits, so 65537 writes 0, 1.
            case 1552: {
                DataOutputStream dos = new DataOutputStream((ByteArrayOutputStream) resolveValue(args[0]));
                dos.writeShort((short) args[1]);
                break;
            }
            case 1553: {
                DataOutputStream dos = new DataOutputStream((ByteArrayOutputStream) resolveValue(args[0]));
                dos.writeUTF((String) resolveValue(args[1]));
                break;
            }
            // Keeps the low 8 bits, so 257 writes 1.
            case 1554: {
                DataOutputStream dos = new DataOutputStream((ByteArrayOutputStream) resolveValue(args[0]));
                dos.writeByte((byte) args[1]);
                break;
            }
            case 1555: {
                DataOutputStream dos = new DataOutputStream((ByteArrayOutputStream) resolveValue(args[0]));
                dos.writeBoolean(args[1] != 0);
                break;
            }
            // Number of bytes written to the stream so far.
            case 1556: {
                ByteArrayOutputStream baos = (ByteArrayOutputStream) resolveValue(args[0]);
                return baos.size();
            }
            case 1557: {
                ByteArrayOutputStream baos = (ByteArrayOutputStream) resolveValue(args[0]);
                return ScriptVm.storeObject(baos.toByteArray());
            }
            // Fills the whole byte[] in args[1] from the stream; if fewer bytes remain, readFully
            // throws EOFException.
            case 1558: {
                DataInputStream dis = (DataInputStream) resolveValue(args[0]);
                byte[] arrayData = (byte[]) resolveValue(args[1]);
                dis.readFully(arrayData);
                break;
            }
            case 1559: {
                DataOutputStream dos = new DataOutputStream((ByteArrayOutputStream) resolveValue(args[0]));
                byte[] outData = (byte[]) resolveValue(args[1]);
                dos.write(outData);
                break;
            }
            // Creates a Form titled with args[0] and binds this runner, so a command chosen on it
            // reaches onTransition like the alert of command 121. Entries are added by commands
            // 1793, 1794, 1799, 1802 and 1808, and command 1795 shows the form.
            case 1792: {
                String labelText = (String) resolveValue(args[0]);
                Form formObj = new Form(labelText);
                formObj.setHandler(this);
                return ScriptVm.storeObject(formObj);
            }
            // Adds a text field with a label, initial content and the two ints args[3] and
            // args[4].
            case 1793: {
                Form form = (Form) resolveValue(args[0]);
                String itemLabel = (String) resolveValue(args[1]);
                String itemContent = (String) resolveValue(args[2]);
                form.addEntry(new TextFieldItem(itemLabel, itemContent, args[3], args[4]));
                break;
            }
            case 1794: {
                Form form = (Form) resolveValue(args[0]);
                String labelText = (String) resolveValue(args[1]);
                form.addItem(new ChoiceOption(labelText, args[2], args[3]));
                break;
            }
            case 1795: {
                Form form = (Form) resolveValue(args[0]);
                GameCanvas.session.navigateTo(form);
                break;
            }
            // Entry args[1] must be a TextFieldItem. Null text comes back as an empty string, so
            // the script always gets a String.
            case 1796: {
                Form form = (Form) resolveValue(args[0]);
                TextFieldItem textItem = (TextFieldItem) form.getEntry(args[1]);
                String textContent = textItem.getText();
                return ScriptVm.storeObject(textContent == null ? "" : textContent);
            }
            // A null replacement leaves the field unchanged.
            case 1797: {
                Form form = (Form) resolveValue(args[0]);
                TextFieldItem textItem = (TextFieldItem) form.getEntry(args[1]);
                String newText = (String) resolveValue(args[2]);
                if (newText != null) {
                    textItem.setText(newText);
                }
                break;
            }
            // Handle to the label last chosen through onTransition, which is null before any
            // choice.
            case 1798: {
                return ScriptVm.storeObject(message);
            }
            // args[2] goes to the ChoiceItem constructor as its second argument and args[3] as the
            // option String[]; the fourth argument is null.
            case 1799: {
                Form form = (Form) resolveValue(args[0]);
                String itemLabel = (String) resolveValue(args[1]);
                String[] itemOptions = (String[]) resolveValue(args[3]);
                ChoiceItem choiceItem = new ChoiceItem(itemLabel, args[2], itemOptions, null);
                form.addEntry(choiceItem);
                break;
            }
            // The boolean[] in args[2] is passed to setStates of choice entry args[1].
            case 1800: {
                Form formState = (Form) resolveValue(args[0]);
                ChoiceItem choiceItemState = (ChoiceItem) formState.getEntry(args[1]);
                boolean[] stateArray = (boolean[]) resolveValue(args[2]);
                choiceItemState.setStates(stateArray);
                break;
            }
            // Allocates a boolean[] sized by getCount of the entry, lets pickIndex fill it, and
            // returns the array's handle.
            case 1801: {
                Form formState = (Form) resolveValue(args[0]);
                ChoiceItem choiceItemState = (ChoiceItem) formState.getEntry(args[1]);
                boolean[] selection = new boolean[choiceItemState.getCount()];
                choiceItemState.pickIndex(selection);
                return ScriptVm.storeObject(selection);
            }
            // Text field with an extra flag, args[5] == 1, and a hint string from args[6].
            case 1802: {
                Form form = (Form) resolveValue(args[0]);
                String label = (String) resolveValue(args[1]);
                String content = (String) resolveValue(args[2]);
                int param1 = args[3];
                int param2 = args[4];
                boolean flag1 = args[5] == 1;
                String hint = (String) resolveValue(args[6]);
                TextFieldItem field = new TextFieldItem(label, content, param1, param2, flag1, hint);
                form.addEntry(field);
                break;
            }
            // Replaces entry args[1] with a StringItem built from args[2] and args[3].
            case 1808: {
                Form form = (Form) resolveValue(args[0]);
                String label = (String) resolveValue(args[2]);
                String content = (String) resolveValue(args[3]);
                StringItem strItem = new StringItem(label, content);
                form.setEntry(args[1], strItem);
                break;
            }
            case 1809: {
                Form form = (Form) resolveValue(args[0]);
                TextFieldItem field = (TextFieldItem) form.getEntry(args[1]);
                return field.getCaretPosition();
            }
            // New Packet whose type is args[0] narrowed to short, with flag args[1] == 1. Commands
            // 2049 to 2097 read and write it, and 2083 or 2086 hand it off.
            case 2048: {
                short type2 = (short) args[0];
                boolean flag2 = args[1] == 1;
                Packet packet2 = new Packet(type2, flag2);
                return ScriptVm.storeObject(packet2);
            }
            // Returns the packet's type field.
            case 2049: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return pkt.type;
            }
            // Exposes on its own the skipHeader step that commands 101, 12445 and 12446 apply
            // automatically.
            case 2050: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.skipHeader();
                break;
            }
            case 2051: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return pkt.getInt();
            }
            case 2052: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return pkt.getShort();
            }
            case 2053: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return pkt.getByte();
            }
            case 2054: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return pkt.getBoolean() ? 1 : 0;
            }
            case 2055: {
                Packet pkt = (Packet) resolveValue(args[0]);
                String str = pkt.getString();
                return ScriptVm.storeObject(str);
            }
            // Commands 2056 to 2082 write values into the packet.
            case 2056: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.putInt(args[1]);
                break;
            }
            // The int is narrowed to short first, so 70000 is written as 4464.
            case 2057: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.putShort((short) args[1]);
                break;
            }
            case 2064: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.putString((String) resolveValue(args[1]));
                break;
            }
            case 2065: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.putByte((byte) args[1]);
                break;
            }
            case 2066: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.putBoolean(args[1] != 0);
                break;
            }
            case 2067: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return ScriptVm.storeObject(pkt.getByteArray());
            }
            case 2068: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return ScriptVm.storeObject(pkt.getStrings());
            }
            case 2069: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return ScriptVm.storeObject(pkt.getBooleans());
            }
            case 2070: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return ScriptVm.storeObject(pkt.getShorts());
            }
            case 2071: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return ScriptVm.storeObject(pkt.getInts());
            }
            case 2072: {
                Packet pkt = (Packet) resolveValue(args[0]);
                int[] arr = (int[]) resolveValue(args[1]);
                pkt.putInts(arr);
                break;
            }
            case 2073: {
                Packet pkt = (Packet) resolveValue(args[0]);
                short[] arr = (short[]) resolveValue(args[1]);
                pkt.putShorts(arr);
                break;
            }
            // Copies the Object[] into a String[]; an element that is not a String makes arraycopy
            // throw ArrayStoreException.
            case 2080: {
                Object[] objArr = (Object[]) resolveValue(args[1]);
                String[] strArr = new String[objArr.length];
                System.arraycopy(objArr, 0, strArr, 0, objArr.length);
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.putStrings(strArr);
                break;
            }
            case 2081: {
                Packet pkt = (Packet) resolveValue(args[0]);
                boolean[] arr = (boolean[]) resolveValue(args[1]);
                pkt.putBooleans(arr);
                break;
            }
            case 2082: {
                Packet pkt = (Packet) resolveValue(args[0]);
                byte[] arr = (byte[]) resolveValue(args[1]);
                pkt.putBytes(arr);
                break;
            }
            case 2083: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.finish();
                // finish is called before the packet is sent, and its request id is returned to the
                // script as a plain int.
                return NetworkRequest.sendRequest(pkt);
            }
            // Handle to PacketDispatcher.current.
            case 2084: {
                return ScriptVm.storeObject(PacketDispatcher.current);
            }
            // deferred is set to true only for the exact value 1.
            case 2085: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.deferred = (args[1] == 1);
                break;
            }
            // Finishes the packet and appends it to PacketDispatcher.queue instead of sending it
            // in this call; unlike command 2083 no request id is returned.
            case 2086: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.finish();
                PacketDispatcher.queue.addElement(pkt);
                break;
            }
            case 2087: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return pkt.requestId;
            }
            case 2088: {
                Packet pkt = (Packet) resolveValue(args[0]);
                pkt.ready = (args[1] == 1);
                break;
            }
            case 2089: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return pkt.getUnsignedShort();
            }
            case 2096: {
                Packet pkt = (Packet) resolveValue(args[0]);
                return pkt.getUnsignedByte();
            }
            // Reads args[1] bytes into a new array and returns its handle.
            case 2097: {
                Packet pkt = (Packet) resolveValue(args[0]);
                int size = args[1];
                byte[] arr = pkt.getBytes(size);
                return ScriptVm.storeObject(arr);
            }
            // Commands 2304 to 2311 expose java.util.Vector: create, size, add, remove at an
            // index, get, clear, insert, and copy out to an Object[].
            case 2304: {
                return ScriptVm.storeObject(new Vector());
            }
            case 2305: {
                Vector vec = (Vector) resolveValue(args[0]);
                return vec.size();
            }
            case 2306: {
                Vector vec = (Vector) resolveValue(args[0]);
                Object obj = resolveValue(args[1]);
                vec.addElement(obj);
                break;
            }
            // An index out of range throws ArrayIndexOutOfBoundsException.
            case 2307: {
                Vector vec = (Vector) resolveValue(args[0]);
                vec.removeElementAt(args[1]);
                break;
            }
            case 2308: {
                Vector vec = (Vector) resolveValue(args[0]);
                return ScriptVm.storeObject(vec.elementAt(args[1]));
            }
            // A null vector is ignored instead of failing.
            case 2309: {
                Vector vec = (Vector) resolveValue(args[0]);
                if (vec != null) {
                    vec.removeAllElements();
                }
                break;
            }
            case 2310: {
                Vector vec = (Vector) resolveValue(args[0]);
                Object obj = resolveValue(args[1]);
                vec.insertElementAt(obj, args[2]);
                break;
            }
            // Copies the elements in order into a new Object[], so later changes to the vector do
            // not show in it. A null vector returns the handle storeObject gives for null.
            case 2311: {
                Vector vec = (Vector) resolveValue(args[0]);
                if (vec != null) {
                    Object[] arr = new Object[vec.size()];
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = vec.elementAt(i);
                    }
                    return ScriptVm.storeObject(arr);
                }
                return ScriptVm.storeObject(null);
            }
            // Commands 2560 and 2561 create two kinds of ObjectStore, and commands 2562 to 2578
            // work on either one.
            case 2560: {
                return ScriptVm.storeObject(new TableMap());
            }
            case 2561: {
                return ScriptVm.storeObject(new KeyedValueTable());
            }
            // Commands 2562 and 2563 pass args[1] as a plain int to getKey and getValue, unlike
            // 2566, which resolves its key from a handle.
            case 2562: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                Object val = map.getKey(args[1]);
                return ScriptVm.storeObject(val);
            }
            case 2563: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                Object value = map.getValue(args[1]);
                return ScriptVm.storeObject(value);
            }
            case 2564: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                map.clear();
                break;
            }
            case 2565: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                Object key = resolveValue(args[1]);
                Object val = resolveValue(args[2]);
                map.put(key, val);
                break;
            }
            case 2566: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                Object val = map.get(resolveValue(args[1]));
                return ScriptVm.storeObject(val);
            }
            case 2567: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                Object obj = resolveValue(args[1]);
                map.remove(obj);
                break;
            }
            case 2568: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                return ScriptVm.storeObject(map.keys());
            }
            case 2569: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                return ScriptVm.storeObject(map.values());
            }
            case 2576: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                return map.size();
            }
            case 2577: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                Object value = resolveValue(args[1]);
                return map.containsValue(value) ? 1 : 0;
            }
            case 2578: {
                ObjectStore map = (ObjectStore) resolveValue(args[0]);
                Object key = resolveValue(args[1]);
                return map.containsKey(key) ? 1 : 0;
            }
            // Passes args[0] to GameLoop.setMode.
            case 2816: {
                GameLoop.setMode(args[0]);
                break;
            }
            // Marks the current screen dirty only for the exact value 1.
            case 2817: {
                GameCanvas.instance2.getCurrentScreen().dirty = args[0] == 1;
                break;
            }
            // Calls the named function in the scene found by key with an int[] of arguments and
            // returns its int. The key must name a live scene. Command 13093 does the same with
            // the arguments in a different order.
            case 2818: {
                int[] codeArgs = (int[]) resolveValue(args[0]);
                String cacheKey = (String) resolveValue(args[1]);
                String funcName = (String) resolveValue(args[2]);
                SceneManager cacheMgr = CacheManager.findByKey(cacheKey);
                return cacheMgr.handle.invoke(funcName, codeArgs);
            }
            case 2819: {
                String cacheKey = (String) resolveValue(args[0]);
                return CacheManager.isCached(cacheKey) ? 1 : 0;
            }
            // Runs call args[1] in the named scene with the int[] from args[2]. args[1] = 0 or a
            // key with no scene skips the call and returns 0.
            case 2820: {
                if (args[1] != 0) {
                    String cacheKey = (String) resolveValue(args[0]);
                    SceneManager mgr = CacheManager.findByKey(cacheKey);
                    if (mgr != null) {
                        int[] codeArgs = (int[]) resolveValue(args[2]);
                        return mgr.handle.runCall(args[1], codeArgs);
                    }
                }
                break;
            }
            // Percentage to float, so 50 gives 0.5F.
            case 2821: {
                float zoom = args[0] / 100.0F;
                MapRenderer.setZoom(zoom);
                break;
            }
            // Fills a new DisplayMetrics from the default display of GameActivity.instance on each
            // call and returns densityDpi.
            case 2822: {
                DisplayMetrics metrics = new DisplayMetrics();
                GameActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                return metrics.densityDpi;
            }
            // From here on, many commands use com.tordetix.motion.Sprite, a different class from
            // the com.tordetix.sprite.Sprite imported above, so its full name is written each
            // time. Command 12288 registers one with ObjectRegistry and 12289 adds one as pending.
            case 12288: {
                com.tordetix.motion.Sprite spriteReg = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                ObjectRegistry.register(spriteReg);
                break;
            }
            case 12289: {
                com.tordetix.motion.Sprite spritePending = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                ObjectRegistry.addPending(spritePending);
                break;
            }
            case 12290: {
                com.tordetix.motion.Sprite spriteRef = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                spriteRef.clearChildren();
                break;
            }
            // Updates the named child with three ints, passing the sprite itself as the fifth
            // argument and false as the sixth.
            case 12292: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String identifier = (String) resolveValue(args[1]);
                int arg2 = args[2];
                int arg3 = args[3];
                int arg4 = args[4];
                sprite.updateChild(identifier, arg2, arg3, arg4, sprite, false);
                break;
            }
            // Like command 12292, plus a payload from args[5] and the owner scene.
            case 12293: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String identifier = (String) resolveValue(args[1]);
                int arg2 = args[2];
                int arg3 = args[3];
                int arg4 = args[4];
                Object payload = resolveValue(args[5]);
                sprite.updateChildWithEvent(identifier, arg2, arg3, arg4, sprite, false, payload, (SceneManager) owner);
                break;
            }
            // kind is narrowed to byte for this eight-value form of addItem.
            case 12294: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int kind = args[1];
                String name = (String) resolveValue(args[2]);
                int p1 = args[3];
                int p2 = args[4];
                int p3 = args[5];
                int p4 = args[6];
                int p5 = args[7];
                int p6 = args[8];
                sprite.addItem((byte) kind, name, p1, p2, p3, p4, p5, p6);
                break;
            }
            // Form of addItem that also passes this runner, with null, 0 and 0 in the last three
            // places.
            case 12295: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int id = args[1];
                String name = (String) resolveValue(args[2]);
                int a1 = args[3];
                int a2 = args[4];
                int a3 = args[5];
                int a4 = args[6];
                int a5 = args[7];
                int a6 = args[8];
                int a7 = args[9];
                int a8 = args[10];
                Object ref = resolveValue(args[11]);
                sprite.addItem((byte) id, name, a1, a2, a3, a4, a5, a6, a7, a8, ref, this, null, 0, 0);
                break;
            }
            case 12296: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int id = args[1];
                String name = (String) resolveValue(args[2]);
                int x = args[3];
                int y = args[4];
                int width = args[5];
                int height = args[6];
                int flags = args[7];
                int depth = args[8];
                int view = args[9];
                int zIndex = args[10];
                int extra1 = args[11];
                int extra2 = args[12];
                int extra3 = args[13];
                sprite.addItem((byte) id, name, x, y, width, height, flags, depth, view, zIndex, extra1, extra2, extra3);
                break;
            }
            // Fixes the fourth and fifth ints at 0 and 1, and fills the last places with a byte[]
            // and two ints. This runner is passed as in command 12295.
            case 12298: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int id = args[1];
                String name = (String) resolveValue(args[2]);
                int p1 = args[3];
                int p2 = args[4];
                int p3 = args[5];
                int p4 = 0;
                int p5 = 1;
                int p6 = args[6];
                int p7 = args[7];
                int p8 = args[8];
                Object ref = resolveValue(args[9]);
                byte[] data = (byte[]) resolveValue(args[10]);
                int p10 = args[11];
                int p11 = args[12];
                sprite.addItem((byte) id, name, p1, p2, p3, p4, p5, p6, p7, p8, ref, this, data, p10, p11);
                break;
            }
            case 12304: {
                com.tordetix.motion.Sprite spriteBounds = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return ScriptVm.storeObject(spriteBounds.getBody());
            }
            case 12305: {
                Widget widget = (Widget) resolveValue(args[0]);
                String param1 = (String) resolveValue(args[1]);
                String param2 = (String) resolveValue(args[2]);
                widget.setStringProperty(param1, param2);
                break;
            }
            case 12306: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean flag = args[1] == 1;
                sprite.setEnabled(flag);
                break;
            }
            // A null sprite reads as disabled instead of failing.
            case 12307: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean enabled = sprite != null && sprite.isEnabled();
                return enabled ? 1 : 0;
            }
            case 12309: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[1]);
                sprite.addChild(player);
                break;
            }
            // args[2] becomes true only for the exact value 1.
            case 12311: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String index = (String) resolveValue(args[1]);
                int toggle = args[2] == 1 ? 1 : 0;
                SpriteHelper.setChildActive(sprite, index, toggle != 0);
                break;
            }
            // A missing item counts as finished and gives 1.
            case 12312: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int index = args[1];
                AnimationPlayer player = sprite.findItem(index);
                if (player != null) {
                    boolean atEnd = player.isAtEnd();
                    return atEnd ? 1 : 0;
                }
                return 1;
            }
            case 12313: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String[] names = (String[]) resolveValue(args[1]);
                boolean applied = SpriteHelper.hasAllChildren(sprite, names);
                return applied ? 1 : 0;
            }
            case 12314: {
                com.tordetix.motion.Sprite spriteParent = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String subValue = (String) resolveValue(args[1]);
                boolean hasSub = spriteParent.hasChild(subValue);
                return hasSub ? 1 : 0;
            }
            case 12320: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return ScriptVm.storeObject(sprite.getName());
            }
            case 12321: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String nameStr = sprite.getName2();
                return ScriptVm.storeObject(nameStr);
            }
            case 12322: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String nameStr = (String) resolveValue(args[1]);
                sprite.setName(nameStr);
                break;
            }
            case 12323: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.getLastPosition();
            }
            // Writes the public phase field directly.
            case 12324: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sprite.phase = args[1];
                break;
            }
            // Commands 12325 to 12328 read public position and anchor fields. Commands 12337 to
            // 12340 write the same fields directly, while 12336 goes through setPosition.
            case 12325: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.posX;
            }
            case 12326: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.anchorX;
            }
            case 12327: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.posY;
            }
            case 12328: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.anchorY2;
            }
            // Handle to whatever SpriteHelper.positionOf returns for the sprite.
            case 12329: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return ScriptVm.storeObject(SpriteHelper.positionOf(sprite));
            }
            case 12336: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sprite.setPosition(args[1], args[2]);
                break;
            }
            case 12337: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sprite.posX = args[1];
                break;
            }
            case 12338: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sprite.posY = args[1];
                break;
            }
            case 12339: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sprite.anchorX = args[1];
                break;
            }
            case 12340: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sprite.anchorY2 = args[1];
                break;
            }
            case 12341: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.getX();
            }
            case 12342: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.getY();
            }
            case 12343: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.getOffsetX();
            }
            case 12344: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.getOffsetY();
            }
            // Adds the player through SpriteHelper with args[2] and args[3] and returns its int
            // result.
            case 12345: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[1]);
                return SpriteHelper.addItem(sprite, player, args[2], args[3]);
            }
            case 12352: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int index = args[1];
                AnimationPlayer pending = sprite.findItem(index);
                return ScriptVm.storeObject(pending);
            }
            case 12353: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int itemId = args[1];
                sprite.removeItem(itemId);
                break;
            }
            case 12354: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String name = (String) resolveValue(args[1]);
                sprite.removeItemByName(name);
                break;
            }
            // Command 12355 goes through setMoved, whereas 12408 writes the moved field directly.
            case 12355: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean moved = args[1] == 1;
                sprite.setMoved(moved);
                break;
            }
            case 12356: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.moveEnabled ? 1 : 0;
            }
            case 12357: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sprite.active = (args[1] == 1);
                break;
            }
            case 12358: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.active ? 1 : 0;
            }
            case 12359: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int a1 = args[1];
                int a2 = args[2];
                int a3 = args[3];
                int a4 = args[4];
                int a5 = args[5];
                int a6 = args[6];
                SpriteHelper.setPositions(sprite, a1, a2, a3, a4, a5, a6);
                break;
            }
            case 12360: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int id = args[1];
                int x = args[2];
                int y = args[3];
                int w = args[4];
                int h = args[5];
                int c = args[6];
                sprite.setLayout(id, x, y, w, h, c);
                break;
            }
            case 12361: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String s1 = (String) resolveValue(args[1]);
                int c1 = args[2];
                Object obj = resolveValue(args[3]);
                int[] arr = (int[]) resolveValue(args[4]);
                SpriteHelper.addLabel(sprite, s1, c1, obj, arr);
                break;
            }
            case 12362: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sprite.clearItems();
                break;
            }
            case 12368: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sprite.clearLabels();
                break;
            }
            case 12369: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean enabled = args[1] == 1;
                sprite.setLabelsShown(enabled);
                break;
            }
            case 12370: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean flag = args[1] == 1;
                sprite.setAutoPosition(flag);
                break;
            }
            case 12371: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.getKind();
            }
            case 12373: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.getId();
            }
            case 12374: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sprite.getDirection();
            }
            case 12375: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int value = args[1];
                SpriteHelper.setDirectionAndState(sprite, value);
                break;
            }
            case 12376: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String s = (String) resolveValue(args[1]);
                return ScriptVm.storeObject(sprite.getChild(s));
            }
            // Sends command id args[1] to the sprite with a resolved parameter.
            case 12377: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int id = args[1];
                Object param = resolveValue(args[2]);
                sprite.sendCommand(id, param);
                break;
            }
            // Starts a move through SpriteHelper with four ints, an int[] and a flag, and returns
            // 1 when it reports true.
            case 12384: {
                com.tordetix.motion.Sprite a = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int p1 = args[1];
                int p2 = args[2];
                int p3 = args[3];
                int p4 = args[4];
                int[] arr = (int[]) resolveValue(args[5]);
                boolean flag = args[6] == 1;
                boolean result = SpriteHelper.startMove(a, p1, p2, p3, p4, arr, flag);
                return result ? 1 : 0;
            }
            case 12385: {
                com.tordetix.motion.Sprite a = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int p1 = args[1];
                int p2 = args[2];
                com.tordetix.motion.Sprite b = (com.tordetix.motion.Sprite) resolveValue(args[3]);
                int[] arr = (int[]) resolveValue(args[4]);
                boolean flag = args[5] == 1;
                boolean result = SpriteHelper.startMoveTo(a, p1, p2, b, arr, flag);
                return result ? 1 : 0;
            }
            // Resets the sprite's animator, which must not be null.
            case 12386: {
                com.tordetix.motion.Sprite a = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                a.animator.reset();
                break;
            }
            case 12387: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int distance = args[1];
                boolean horizontal = args[2] == 1;
                SpriteHelper.faceTarget(sp, distance, horizontal);
                break;
            }
            // Commands 12388 and 12389 read the tags and counter fields.
            case 12388: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return ScriptVm.storeObject(sp.tags);
            }
            case 12389: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sp.counter;
            }
            case 12390: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int mode = args[1];
                sp.setMoveSpeed(mode);
                break;
            }
            case 12393: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean lock = args[1] == 1;
                sp.locked = lock;
                break;
            }
            case 12400: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sp.getState();
            }
            case 12401: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int value = args[1];
                SpriteHelper.restoreState(sp, value);
                break;
            }
            case 12402: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sp.isWalking() ? 1 : 0;
            }
            case 12403: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean walking = args[1] == 1;
                sp.setWalking(walking);
                break;
            }
            case 12404: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean hidden = args[1] == 1;
                sp.setHidden(hidden);
                break;
            }
            case 12405: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sp.isHidden() ? 1 : 0;
            }
            case 12406: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return ScriptVm.storeObject(sp.parent);
            }
            case 12408: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean moved = args[1] == 1;
                sp.moved = moved;
                break;
            }
            case 12409: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                SpriteHelper.saveLastPosition(sp);
                break;
            }
            case 12416: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                boolean flag = args[1] == 1;
                int p1 = args[2];
                int p2 = args[3];
                int p3 = args[4];
                int[] arr = (int[]) resolveValue(args[5]);
                SpriteHelper.setPath(sp, flag, p1, p2, p3, arr);
                break;
            }
            case 12417: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                SpriteHelper.finishMove(sp);
                break;
            }
            // Sets the layer of the named child, which must exist. Re-sorting is a separate
            // command, 12420.
            case 12419: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sp.getChild((String) resolveValue(args[1])).setLayer(args[2]);
                break;
            }
            case 12420: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                sp.sortChildren();
                break;
            }
            // Same result as command 12405.
            case 12421: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                return sp.isHidden() ? 1 : 0;
            }
            // Snapshot of the children, copied into a new Object[] with copyInto.
            case 12425: {
                com.tordetix.motion.Sprite sp = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                Vector children = sp.children;
                Object[] arr = new Object[children.size()];
                children.copyInto(arr);
                return ScriptVm.storeObject(arr);
            }
            // Commands 12432 and 12433 ignore a null widget.
            case 12432: {
                Widget widget = (Widget) resolveValue(args[0]);
                if (widget != null) {
                    int index = args[1];
                    widget.setOffsetX(index);
                }
                break;
            }
            case 12433: {
                Widget widget = (Widget) resolveValue(args[0]);
                if (widget != null) {
                    int anchorY = args[1];
                    widget.setOffsetY(anchorY);
                }
                break;
            }
            // args[1] is the value and args[2] the key; setProperty receives them in key, value
            // order.
            case 12434: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                String value = (String) resolveValue(args[1]);
                String key = (String) resolveValue(args[2]);
                sprite.setProperty(key, value);
                break;
            }
            case 12435: {
                Widget widget = (Widget) resolveValue(args[0]);
                String key = (String) resolveValue(args[1]);
                widget.removeProperty(key);
                break;
            }
            // Returns 0 when the widget has no body player.
            case 12436: {
                Widget widget = (Widget) resolveValue(args[0]);
                String label = (String) resolveValue(args[1]);
                AnimationPlayer player = widget.getBody();
                if (player == null) {
                    return 0;
                }
                boolean contains = player.containsScene(label);
                return contains ? 1 : 0;
            }
            // Here the listener is args[0] and the player args[1], the reverse of most player
            // commands.
            case 12439: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[1]);
                int startFrame = args[2];
                int endFrame = args[3];
                int speed = args[4];
                player.play(startFrame, endFrame, speed, (FrameListener) resolveValue(args[0]), null);
                break;
            }
            // Adds a payload from args[5] and a loop flag from args[6] to the form of command
            // 12439.
            case 12440: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[1]);
                int startFrame = args[2];
                int endFrame = args[3];
                int speed = args[4];
                int loopFlag = args[6];
                player.play(startFrame, endFrame, speed, (FrameListener) resolveValue(args[0]), resolveValue(args[5]), loopFlag);
                // The owner is attached as the queue after play has been set up.
                player.queue = (SceneManager) owner;
                break;
            }
            // A null sprite is skipped; args[4] == 1 is passed as the last argument.
            case 12441: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[1]);
                int x = args[2];
                int y = args[3];
                boolean loop = args[4] == 1;
                if (sprite != null) {
                    sprite.paintAll(graphics, x, y, loop);
                }
                break;
            }
            case 12442: {
                Widget widget = (Widget) resolveValue(args[0]);
                String name = widget.getName();
                return ScriptVm.storeObject(name);
            }
            case 12443: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                int code = args[1];
                sprite.setKind((byte) code);
                break;
            }
            // Each value is narrowed to a signed byte and widened again, so 200 becomes -56 and -1
            // stays -1. A null sprite is ignored.
            case 12444: {
                com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite) resolveValue(args[0]);
                if (sprite != null) {
                    sprite.gridX = (short) (byte) args[1];
                    sprite.gridY = (short) (byte) args[2];
                }
                break;
            }
            // Reads the named entry of the Geometry's buffer, preparing a Packet as command 101
            // does.
            case 12445: {
                Geometry geometry = (Geometry) resolveValue(args[0]);
                String label = (String) resolveValue(args[1]);
                Object value = geometry.getBuffer().get(label);
                if (value instanceof Packet) {
                    Packet packet = (Packet) value;
                    packet.finish();
                    packet.skipHeader();
                }
                return ScriptVm.storeObject(value);
            }
            // The value is prepared before it is stored, so a Packet put here is already finished
            // and past its header.
            case 12446: {
                Object value = resolveValue(args[2]);
                if (value instanceof Packet) {
                    Packet packet = (Packet) value;
                    packet.finish();
                    packet.skipHeader();
                }
                Geometry geometry = (Geometry) resolveValue(args[0]);
                String label = (String) resolveValue(args[1]);
                geometry.getBuffer().put(label, value);
                break;
            }
            case 12447: {
                Geometry geometry = (Geometry) resolveValue(args[0]);
                String label = (String) resolveValue(args[1]);
                geometry.getBuffer().remove(label);
                break;
            }
            // Any exception from the casts or from ScriptContext.load returns -1; success returns
            // 1.
            case 12800: {
                try {
                    int arg0 = args[0];
                    int arg1 = args[1];
                    int[] arr2 = (int[]) resolveValue(args[2]);
                    int[] arr3 = (int[]) resolveValue(args[3]);
                    byte[] arr4 = (byte[]) resolveValue(args[4]);
                    ScriptContext.load(arg0, arg1, arr2, arr3, arr4);
                    return 1;
                } catch (Exception ex) {
                    return -1;
                }
            }
            case 12801: {
                int a = args[0];
                int b = args[1];
                int[] arr1 = (int[]) resolveValue(args[2]);
                int[] arr2 = (int[]) resolveValue(args[3]);
                ScriptContext.create(a, b, arr1, arr2);
                break;
            }
            case 12802: {
                int a = args[0];
                ScriptContext.destroy(a);
                break;
            }
            // Same 1 or -1 convention as command 12800.
            case 12803: {
                try {
                    int a = args[0];
                    byte[] arr = (byte[]) resolveValue(args[1]);
                    ScriptContext.loadData(a, arr);
                    return 1;
                } catch (Exception ex) {
                    return -1;
                }
            }
            case 12804: {
                int a = args[0];
                int b = args[1];
                int c = args[2];
                ScriptContext.configure(a, b, c);
                break;
            }
            case 12805: {
                int a = args[0];
                String s = (String) resolveValue(args[1]);
                String result = ScriptContext.query(a, s);
                return ScriptVm.storeObject(result);
            }
            // Looks the context up with find(a, true); when none exists the command does nothing.
            case 12806: {
                int a = args[0];
                ScriptContext entity = ScriptContext.find(a, true);
                if (entity != null) {
                    byte value = (byte) args[1];
                    entity.setMode(value);
                }
                break;
            }
            // Returns getValue narrowed to int, or -1 when no context exists.
            case 12807: {
                int a = args[0];
                ScriptContext actor = ScriptContext.find(a, true);
                return actor != null ? (int) actor.getValue() : -1;
            }
            case 12808: {
                ScriptContext.releaseAll();
                break;
            }
            case 12809: {
                int a = args[0];
                ScriptContext obj = ScriptContext.find(a, true);
                return ScriptVm.storeObject(obj);
            }
            // Uses find with false, unlike commands 12806 to 12809. A missing context gives 0.
            case 12816: {
                int a = args[0];
                ScriptContext actor = ScriptContext.find(a, false);
                return actor != null ? (actor.hasFlag(args[1]) ? 1 : 0) : 0;
            }
            // Stores the value under the key in CacheManager and returns its int result.
            case 13057: {
                String key = (String) resolveValue(args[0]);
                Object value = resolveValue(args[1]);
                return CacheManager.store(key, value);
            }
            case 13058: {
                SceneManager manager = (SceneManager) owner;
                boolean flag = args[0] == 1;
                manager.setInteractive(flag);
                break;
            }
            case 13059: {
                SceneManager manager = (SceneManager) owner;
                boolean ready = args[0] == 1;
                manager.setReady(ready);
                break;
            }
            // Key state is reset before the owner scene is destroyed.
            case 13060: {
                KeyState.resetKeys();
                SceneManager manager = (SceneManager) owner;
                manager.destroy();
                break;
            }
            // Resets keys, then asks CacheManager to deactivate other scenes relative to the owner
            // and the level in args[0].
            case 13061: {
                KeyState.resetKeys();
                SceneManager manager = (SceneManager) owner;
                int level = args[0];
                CacheManager.deactivateOthers(manager, level);
                break;
            }
            // Works on any scene handle, not only the owner.
            case 13062: {
                SceneManager manager = (SceneManager) resolveValue(args[0]);
                return ScriptVm.storeObject(manager.getName());
            }
            case 13063: {
                SceneManager manager = (SceneManager) owner;
                boolean flag = args[0] == 1;
                manager.setDeferred(flag);
                break;
            }
            // 1 when isClosed reports true for the given scene.
            case 13064: {
                SceneManager manager = (SceneManager) resolveValue(args[0]);
                boolean completed = manager.isClosed();
                return completed ? 1 : 0;
            }
            // Handle to the CacheManager entry with id args[0].
            case 13065: {
                Object entry = CacheManager.getById(args[0]);
                return ScriptVm.storeObject(entry);
            }
            case 13066: {
                String sceneName = (String) resolveValue(args[0]);
                CacheManager.reactivate(sceneName);
                break;
            }
            case 13067: {
                String sceneName = (String) resolveValue(args[0]);
                CacheManager.setActiveKey(sceneName);
                break;
            }
            case 13068: {
                SceneManager manager = (SceneManager) owner;
                boolean flag = args[0] != 0;
                manager.setEnabled(flag);
                break;
            }
            case 13072: {
                String cacheKey = (String) resolveValue(args[0]);
                SceneManager found = CacheManager.findByKey(cacheKey);
                return ScriptVm.storeObject(found);
            }
            case 13073: {
                SceneManager manager = (SceneManager) owner;
                boolean result = CacheManager.isExclusive(manager);
                return result ? 1 : 0;
            }
            case 13074: {
                Object topManager = CacheManager.findTopActive();
                return ScriptVm.storeObject(topManager);
            }
            case 13075: {
                return CacheManager.liveCount;
            }
            case 13076: {
                String cacheKey = (String) resolveValue(args[0]);
                CacheManager.open(cacheKey, (byte) 0);
                break;
            }
            case 13077: {
                String cacheKey = (String) resolveValue(args[0]);
                CacheManager.unloadByKey(cacheKey);
                break;
            }
            case 13078: {
                String cacheKey = (String) resolveValue(args[0]);
                Object lastManager = CacheManager.findLast(cacheKey);
                return ScriptVm.storeObject(lastManager);
            }
            // Handle to the owner object of this runner.
            case 13079: {
                return ScriptVm.storeObject(owner);
            }
            // 1 when the given scene's VM handle reports it is suspended.
            case 13080: {
                SceneManager manager = (SceneManager) resolveValue(args[0]);
                boolean exhausted = manager.handle.isSuspended();
                return exhausted ? 1 : 0;
            }
            // Commands 13081 and 13082 pause and resume this VM; onTransition also resumes it,
            // with 1.
            case 13081: {
                suspend();
                break;
            }
            case 13082: {
                int arg = args[0];
                resumeWith(arg);
                break;
            }
            // Packs args[1] as an Integer and the resolved args[2] into a two-element Object[] for
            // the owner's named function, and returns its int.
            case 13088: {
                SceneManager manager = (SceneManager) owner;
                String funcName = (String) resolveValue(args[0]);
                Object[] params = new Object[2];
                params[0] = new Integer(args[1]);
                params[1] = resolveValue(args[2]);
                return manager.invoke(funcName, params);
            }
            case 13089: {
                String sceneName = (String) resolveValue(args[0]);
                CacheManager.touch(sceneName);
                break;
            }
            case 13090: {
                int entryId = args[0];
                CacheManager.removeById(entryId);
                break;
            }
            case 13091: {
                Object entries = CacheManager.getEntries();
                return ScriptVm.storeObject(entries);
            }
            case 13092: {
                String cacheKey = (String) resolveValue(args[0]);
                Object value = resolveValue(args[2]);
                // The named scene's GameNotify function receives args[1] and the value; nothing is
                // stored in this runner's map.
                SceneManager.postNotify(cacheKey, args[1], value);
                break;
            }
            // Same as command 2818 with the key first, then the method name, then the int[].
            case 13093: {
                String cacheKey = (String) resolveValue(args[0]);
                SceneManager manager = CacheManager.findByKey(cacheKey);
                String methodName = (String) resolveValue(args[1]);
                int[] methodArgs = (int[]) resolveValue(args[2]);
                return manager.handle.invoke(methodName, methodArgs);
            }
            // args[2] == 1 is the flag; command 13108 cancels a scheduled event by id.
            case 13094: {
                boolean flag = args[2] == 1;
                EventScheduler.schedule(args[0], args[1], flag);
                break;
            }
            case 13095: {
                return EventScheduler.getCurrentValue();
            }
            case 13096: {
                int level = args[0];
                EventScheduler.setCurrentValue(level);
                break;
            }
            case 13097: {
                return EventScheduler.getCurrentId();
            }
            // Commands 13104 to 13106 tie the owner scene to EventScheduler listeners.
            case 13104: {
                EventScheduler.addListener(args[0], (SceneManager) owner);
                break;
            }
            case 13105: {
                EventScheduler.removeListener(args[0], (SceneManager) owner);
                break;
            }
            case 13106: {
                EventScheduler.broadcastListener((SceneManager) owner);
                break;
            }
            case 13107: {
                SceneManager manager = (SceneManager) resolveValue(args[0]);
                return manager.getMode();
            }
            case 13108: {
                int id = args[0];
                EventScheduler.cancelById(id);
                break;
            }
            case 13312: {
                String name = (String) resolveValue(args[0]);
                // The bytes come from GameLoop.resourceLoader through loadBytes.
                byte[] contents = loadBytes(name);
                return ScriptVm.storeObject(contents);
            }
            // Commands 13313 to 13315 read, write and delete record stores by name; 13314 returns
            // 1 on success.
            case 13313: {
                String storeName = (String) resolveValue(args[0]);
                Object data = RecordStoreUtil.readFirstRecord(storeName);
                return ScriptVm.storeObject(data);
            }
            case 13314: {
                String storeName = (String) resolveValue(args[0]);
                byte[] data = (byte[]) resolveValue(args[1]);
                boolean result = RecordStoreUtil.writeRecord(storeName, data);
                return result ? 1 : 0;
            }
            case 13315: {
                String storeName = (String) resolveValue(args[0]);
                RecordStoreUtil.deleteStore(storeName);
                break;
            }
            // Queues a request on the worker with a byte flag and a url, and returns the id used
            // by commands 13317 and 13318.
            case 13316: {
                byte flag = (byte) args[0];
                String url = (String) resolveValue(args[1]);
                return GameLoop.requestWorker.addRequest(flag, url, null);
            }
            case 13317: {
                int id = args[0];
                boolean cached = GameLoop.requestWorker.isDone(id);
                return cached ? 1 : 0;
            }
            // Takes the result by id. On the GL surface, when its key is not yet loaded, the
            // result is kept in pendingValues and shaders are compiled: a Sprite compiles each
            // image not yet loaded under its own name, and a FrameSprite compiles under the
            // request key.
            case 13318: {
                int id = args[0];
                String name = GameLoop.requestWorker.getKey(id);
                Object value = GameLoop.requestWorker.take(id);
                if (GameView.useGlSurface && !ResourceCache.isLoaded(name)) {
                    if (value instanceof Sprite) {
                        Sprite sprite = (Sprite) value;
                        pendingValues.put(name, sprite);
                        String[] spriteNames = sprite.getNames();
                        for (int idx = 0; idx < spriteNames.length; idx++) {
                            if (ResourceCache.isLoaded(spriteNames[idx]))
                                continue;
                            sprite.getImage(idx).compileShaders("ui", spriteNames[idx]);
                        }
                    } else if (value instanceof FrameSprite) {
                        FrameSprite frame = (FrameSprite) value;
                        pendingValues.put(name, frame);
                        frame.compileShaders("ui", name);
                    }
                }
                return ScriptVm.storeObject(value);
            }
            case 13321: {
                String packageName = (String) resolveValue(args[0]);
                DownloadQueue.startDownload(packageName);
                break;
            }
            // Commands 13329 to 13333 drive GameLoop.resourceLoader: pause, reset, start, load and
            // remove.
            case 13329: {
                boolean paused = args[0] == 1;
                GameLoop.resourceLoader.setPaused(paused);
                break;
            }
            case 13330: {
                GameLoop.resourceLoader.reset();
                break;
            }
            case 13331: {
                GameLoop.resourceLoader.start();
                break;
            }
            case 13332: {
                String name = (String) resolveValue(args[0]);
                Object value = GameLoop.resourceLoader.load(name);
                return ScriptVm.storeObject(value);
            }
            case 13333: {
                String name = (String) resolveValue(args[0]);
                GameLoop.resourceLoader.remove(name);
                break;
            }
            // Starts playback with args[1] as the first value, then 0, -1 and no listener, and
            // sets the playing flag on afterwards.
            case 13334: {
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[0]);
                int frameCount = args[1];
                player.play(frameCount, 0, -1, null, null);
                player.setPlaying(true);
                break;
            }
            // Replaces AppConfig.tileSets with a new array copied from the Object[]; an element
            // that is not an AnimationPlayer throws ArrayStoreException.
            case 13335: {
                Object arr = resolveValue(args[0]);
                Object[] objArr = (Object[]) arr;
                AppConfig.tileSets = new AnimationPlayer[objArr.length];
                System.arraycopy(objArr, 0, AppConfig.tileSets, 0, objArr.length);
                break;
            }
            // Returns a handle to the id of tile set args[0], not an int.
            case 13336: {
                int index = args[0];
                AnimationPlayer player = AppConfig.tileSets[index];
                return ScriptVm.storeObject(player.getId());
            }
            // Allocates AppConfig.spriteSets of the given size. The slots stay null until command
            // 13344 fills them.
            case 13337: {
                int size = args[0];
                AppConfig.spriteSets = new AnimationPlayer[size];
                break;
            }
            case 13338: {
                Packet packet = (Packet) resolveValue(args[0]);
                Object result = GameLoop.resourceLoader.storePacket(packet);
                return ScriptVm.storeObject(result);
            }
            case 13339: {
                String packageName = (String) resolveValue(args[0]);
                int value = args[1];
                GameLoop.resourceLoader.schedule(packageName, value);
                break;
            }
            case 13344: {
                int index = args[0];
                AnimationPlayer player = (AnimationPlayer) resolveValue(args[1]);
                AppConfig.spriteSets[index] = player;
                break;
            }
            // Plays a copy of sprite set args[0], so the stored entry itself is never started. The
            // slot must have been filled.
            case 13345: {
                int index = args[0];
                AnimationPlayer copyPlayer = AppConfig.spriteSets[index].copy();
                int startFrame = args[1];
                int endFrame = args[2];
                int speed = args[3];
                FrameListener listener = (FrameListener) resolveValue(args[4]);
                copyPlayer.play(startFrame, endFrame, speed, listener, null);
                return ScriptVm.storeObject(copyPlayer);
            }
            case 13346: {
                boolean flag = args[0] == 1;
                AppConfig.renderCache = flag;
                break;
            }
            // Wraps the text to width args[1] in DrawHelper.font and returns a handle to the
            // lines.
            case 13568: {
                String text = (String) resolveValue(args[0]);
                int width = args[1];
                return ScriptVm.storeObject(TextUtil.toMarkupLines(text, width, DrawHelper.font));
            }
            case 13569: {
                int x1 = args[0];
                int y1 = args[1];
                int x2 = args[2];
                int y2 = args[3];
                return GeoMath.distance(x1, y1, x2, y2);
            }
            // Draws wrapped text at (x, y) and returns DrawHelper.drawText's int. args[5] == 1 and
            // args[6] fill the last two places.
            case 13570: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                String text = (String) resolveValue(args[1]);
                int x = args[2];
                int y = args[3];
                int maxWidth = args[4];
                // The outline colour is always 0.
                int startIndex = 0;
                boolean flag = args[5] == 1;
                int maxCount = args[6];
                return DrawHelper.drawText(graphics, text, x, y, maxWidth, startIndex, flag, maxCount);
            }
            // Passes the ints in a different order from command 13570: startIndex, maxCount,
            // maxWidth and y, then true and the mode.
            case 13571: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                String text = (String) resolveValue(args[1]);
                int startIndex = args[2];
                int maxCount = args[3];
                int maxWidth = args[4];
                int y = args[5];
                int mode = args[6];
                return DrawHelper.drawText(graphics, text, startIndex, maxCount, maxWidth, y, true, mode);
            }
            // Calls drawText with no Graphics and all-zero geometry, and returns its int.
            case 13572: {
                String text = (String) resolveValue(args[0]);
                return DrawHelper.drawText(null, text, 0, 0, 0, 0, true, 0);
            }
            case 13573: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                int srcX = args[1];
                int srcY = args[2];
                int width = args[3];
                int height = args[4];
                int[] destArray = (int[]) resolveValue(args[5]);
                boolean flipY = args[6] == 1;
                DrawHelper.drawLayeredRect(graphics, srcX, srcY, width, height, destArray, flipY);
                break;
            }
            case 13574: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                int number = args[1];
                int srcX = args[2];
                int srcY = args[3];
                int spacing = args[4];
                FrameSprite font = (FrameSprite) resolveValue(args[5]);
                int padding = args[6];
                int direction = args[7];
                DrawHelper.drawGlyphAligned(graphics, number, srcX, srcY, spacing, font, padding, direction);
                break;
            }
            case 13575: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                int number = args[1];
                int startX = args[2];
                int startY = args[3];
                FrameSprite sprite = (FrameSprite) resolveValue(args[4]);
                int direction = args[5];
                int align = args[6];
                DrawHelper.drawGlyphRow(graphics, number, startX, startY, sprite, direction, align);
                break;
            }
            case 13576: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                int number = args[1];
                int startX = args[2];
                int startY = args[3];
                FrameSprite sprite = (FrameSprite) resolveValue(args[4]);
                int direction = args[5];
                int align = args[6];
                DrawHelper.drawGlyphStrip(graphics, number, startX, startY, sprite, direction, align);
                break;
            }
            case 13577: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                int cols = args[1];
                int rows = args[2];
                int startX = args[3];
                int startY = args[4];
                FrameSprite sprite = (FrameSprite) resolveValue(args[5]);
                int direction = args[6];
                int align = args[7];
                DrawHelper.drawTiledArea(graphics, cols, rows, startX, startY, sprite, direction, align);
                break;
            }
            case 13584: {
                String input = (String) resolveValue(args[0]);
                return ScriptVm.storeObject(TextUtil.splitLines(input));
            }
            // Splits on the first char of args[1] only.
            case 13585: {
                String text = (String) resolveValue(args[0]);
                String r = (String) resolveValue(args[1]);
                char c = r.charAt(0);
                return ScriptVm.storeObject(TextUtil.splitOn(text, c));
            }
            case 13586: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                int x = args[1];
                int y = args[2];
                int width = args[3];
                int height = args[4];
                DrawHelper.drawBorderedRect(graphics, x, y, width, height);
                break;
            }
            case 13587: {
                String text = (String) resolveValue(args[0]);
                int width = args[1];
                return ScriptVm.storeObject(TextUtil.wrapMarkup(text, width, DrawHelper.font, false));
            }
            // The value is turned into text with toString, so an Integer from command 34 works as
            // well as a String.
            case 13588: {
                String value = resolveValue(args[3]).toString();
                Graphics graphics = (Graphics) resolveValue(args[0]);
                FrameSprite sprite = (FrameSprite) resolveValue(args[1]);
                int count = args[2];
                int direction = args[4];
                int align = args[5];
                int style = args[6];
                int depth = args[7];
                DrawHelper.drawGlyphString(graphics, sprite, count, value, direction, align, style, depth);
                break;
            }
            // Commands 13589 and 13590 pass false and true to maxStringWidth.
            case 13589: {
                String[] lines = (String[]) resolveValue(args[0]);
                return TextUtil.maxStringWidth(lines, false);
            }
            case 13590: {
                String[] lines = (String[]) resolveValue(args[0]);
                return TextUtil.maxStringWidth(lines, true);
            }
            case 13591: {
                int angle = args[0];
                return GeoMath.sin(angle);
            }
            case 13592: {
                int angle = args[0];
                return GeoMath.cos(angle);
            }
            case 13593: {
                FrameSprite sprite = (FrameSprite) resolveValue(args[0]);
                AppConfig.numberImage = sprite;
                break;
            }
            case 13594: {
                Graphics graphics = (Graphics) resolveValue(args[0]);
                int count = args[1];
                int itemIndex = args[2];
                int columns = args[3];
                int horizontal = args[4];
                boolean padding = args[5] == 1;
                DrawHelper.drawDigits(graphics, count, itemIndex, columns, horizontal, padding);
                break;
            }
            // Index 0 sets GameLoop.flag and index 1 sets GameLoop.paused; any other index does
            // nothing.
            case 13824: {
                int index = args[0];
                if (index == 0) {
                    GameLoop.flag = args[1] == 1;
                } else if (index == 1) {
                    GameLoop.paused = args[1] == 1;
                }
                break;
            }
            case 13825: {
                int index = args[0];
                boolean result;
                // Any index other than 0 reads GameLoop.paused.
                if (index == 0) {
                    result = GameLoop.flag;
                } else {
                    result = GameLoop.paused;
                }
                return result ? 1 : 0;
            }
            // Commands 13826 and 13827 read the global SoundPlayer flags.
            case 13826: {
                boolean muted = SoundPlayer.muted;
                return muted ? 1 : 0;
            }
            case 13827: {
                boolean paused = SoundPlayer.paused;
                return paused ? 1 : 0;
            }
            case 13828: {
                String url = (String) resolveValue(args[0]);
                SoundPlayer sound = new SoundPlayer(url);
                return ScriptVm.storeObject(sound);
            }
            // Sets the volume from args[2] to args[4] and then plays with args[5] == 1. Any
            // exception is printed and returns 0; success returns 1.
            case 13829: {
                try {
                    SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                    int volume = args[2];
                    int fadeOut = args[3];
                    int duration = args[4];
                    sound.updateVolume(volume, fadeOut, duration);
                    boolean flag = args[5] == 1;
                    sound.play(flag);
                    return 1;
                } catch (Exception ex) {
                    System.out.println(ex);
                    return 0;
                }
            }
            case 13830: {
                SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                int a = args[1];
                int b = args[2];
                int c = args[3];
                sound.updateVolume(a, b, c);
                break;
            }
            // Commands 13831 to 13833 return 1 on success and 0 after printing any exception.
            case 13831: {
                try {
                    SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                    sound.pause();
                    return 1;
                } catch (Exception ex) {
                    System.out.println(ex);
                    return 0;
                }
            }
            case 13832: {
                try {
                    SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                    sound.start();
                    return 1;
                } catch (Exception ex) {
                    System.out.println(ex);
                    return 0;
                }
            }
            case 13833: {
                try {
                    SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                    sound.stop();
                    return 1;
                } catch (Exception ex) {
                    System.out.println(ex);
                    return 0;
                }
            }
            case 13834: {
                SoundPlayer player = (SoundPlayer) resolveValue(args[0]);
                int volume = player.getVolume();
                return volume;
            }
            case 13840: {
                SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                sound.dispose();
                break;
            }
            case 13841: {
                SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                boolean looping = sound.isLooping();
                return looping ? 1 : 0;
            }
            case 13842: {
                SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                boolean playing = sound.isPlaying();
                return playing ? 1 : 0;
            }
            case 13843: {
                SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                sound.reset();
                break;
            }
            case 13844: {
                SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                int position = args[1];
                sound.seekTo(position);
                break;
            }
            case 13845: {
                SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                int position = sound.getPosition();
                return position;
            }
            case 13846: {
                SoundPlayer sound = (SoundPlayer) resolveValue(args[0]);
                int duration = sound.getDuration();
                return duration;
            }
            // Stops all sound through the static SoundPlayer.stopAll.
            case 13847: {
                SoundPlayer.stopAll();
                break;
            }
        }
        return 0;
    }

    /**
     * Resolves a handle as a Graphics; a value of another type throws ClassCastException.
     */
    private Graphics getGraphics(int slot) {
        return (Graphics) resolveValue(slot);
    }

    /**
     * Removes the key from the shared table, whatever type its value has.
     */
    public static void removeVariable(String key) {
        variables.remove(key);
    }

    /**
     * Returns min plus a value below max - min, so the range includes min and excludes max. When
     * max is not above min it returns min. Example: randomRange(5, 8) yields 5, 6 or 7.
     */
    public static int randomRange(int min, int max) {
        return max > min ? (min + (Math.abs(random.nextInt()) % (max - min))) : min;
    }

    /**
     * A missing key reads as 0; a key holding something other than an Integer throws
     * ClassCastException.
     */
    public static int getIntVariable(String key) {
        return variables.containsKey(key) ? ((Integer) variables.get(key)).intValue() : 0;
    }

    /**
     * Handles UI node commands against the shared RenderContext. Nodes are found by index through
     * getNode with the owner scene, and handed back as handles of their attributes arrays. result
     * starts at 0, and creation commands set it to args[0], so they return the attribute handle
     * they were given.
     */
    private int runObjectCommand(short cmd, int[] args) {
        int result = 0;
        switch (cmd) {
            // Commands 8192 to 8199 call one method on the node found for args[0] and skip it when
            // no node exists.
            case 8192: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    targetNode.notifyParentAdded();
                }
                break;
            }
            case 8193: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    targetNode.notifyParentRemoved();
                }
                break;
            }
            case 8194: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    targetNode.setBounds(args[1], args[2], args[3], args[4]);
                }
                break;
            }
            case 8195: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    targetNode.registerFocus();
                }
                break;
            }
            case 8196: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    targetNode.invalidate();
                }
                break;
            }
            case 8197: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    targetNode.validate();
                }
                break;
            }
            // Returns the parent's attributes handle; with no node or no parent it falls through
            // to 0.
            case 8198: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    ViewNode parentNode = targetNode.getParent();
                    if (parentNode != null) {
                        return ScriptVm.storeObject(parentNode.attributes);
                    }
                }
                break;
            }
            // Adds the node's offset into the shared cursor from RenderContext.
            case 8199: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    targetNode.accumulateOffset(RenderContext.getInstance().getCursor());
                }
                break;
            }
            case 8200: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    RootNode rootNode = targetNode.getRootContainer();
                    if (rootNode != null) {
                        return ScriptVm.storeObject((Object) rootNode.attributes);
                    }
                }
                return 0;
            }
            // computeAbsolutePosition writes into the shared ViewNode.tmpPoint, so the values are
            // copied into a new int[2] before any later call can overwrite them.
            case 8201: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    targetNode.computeAbsolutePosition(ViewNode.tmpPoint);
                    return ScriptVm.storeObject(new int[]{ViewNode.tmpPoint.x, ViewNode.tmpPoint.y});
                }
                break;
            }
            // Copies out of the shared ViewNode.tmpRect in the same way as command 8201. The node
            // must exist.
            case 8202: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                targetNode.fillBounds(ViewNode.tmpRect);
                return ScriptVm.storeObject(new int[]{ViewNode.tmpRect.x, ViewNode.tmpRect.y, ViewNode.tmpRect.width, ViewNode.tmpRect.height});
            }
            case 8203: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode.isFocused()) {
                    return 1;
                }
                return 0;
            }
            // Builds a ViewNode from the attribute int[] and the data string and registers it
            // under the owner.
            case 8204: {
                result = args[0];
                int[] attrValues = (int[]) resolveValue(result);
                String data = (String) resolveValue(args[1]);
                ViewNode newNode = new ViewNode((SceneManager) owner, attrValues, data);
                RenderContext.getInstance().addNode((SceneManager) owner, newNode);
                break;
            }
            case 8205: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    RenderContext.getInstance().detachNode((SceneManager) owner, targetNode);
                }
                break;
            }
            case 8206: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    targetNode.setShown(args[1] != 0);
                }
                break;
            }
            // Sets the static ViewNode.useFixedBounds, which all nodes share.
            case 8207: {
                ViewNode.useFixedBounds = (args[0] != 0);
                break;
            }
            // Clones the node with the owner's context, registers the clone and returns the
            // clone's attributes handle. The source node must exist.
            case 8208: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, nodeIndex);
                ViewNode clonedNode = targetNode.cloneWithContext((SceneManager) owner);
                RenderContext.getInstance().addNode((SceneManager) owner, clonedNode);
                return ScriptVm.storeObject(clonedNode.attributes);
            }
            case 8209: {
                result = args[0];
                int[] containerAttrs = (int[]) resolveValue(result);
                String containerData = (String) resolveValue(args[1]);
                Container container = new Container((SceneManager) owner, containerAttrs, containerData);
                RenderContext.getInstance().addNode((SceneManager) owner, container);
                break;
            }
            // Adds child args[1] to container args[0] with alignment args[2]. The target must be a
            // Container or the cast throws.
            case 8210: {
                int targetNodeIndex = args[0];
                int childNodeIndex = args[1];
                int childAlignment = args[2];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, targetNodeIndex);
                if (container != null) {
                    ViewNode childNode = RenderContext.getInstance().getNode((SceneManager) owner, childNodeIndex);
                    container.addChild(childNode, childAlignment);
                }
                break;
            }
            case 8211: {
                int targetNodeIndex = args[0];
                int childNodeIndex = args[1];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, targetNodeIndex);
                if (container != null) {
                    ViewNode childNode = RenderContext.getInstance().getNode((SceneManager) owner, childNodeIndex);
                    container.removeChild(childNode);
                }
                break;
            }
            // Delegates to setContainerAlignment, which decides how -1 is treated.
            case 8212: {
                int targetNodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, targetNodeIndex);
                if (container != null) {
                    int spacing1 = args[1];
                    int spacing2 = args[2];
                    int fillScreenInt = args[3];
                    setContainerAlignment(container, spacing1, spacing2, fillScreenInt);
                }
                break;
            }
            // setContainerBorder always installs a new BorderLayout.
            case 8213: {
                int targetNodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, targetNodeIndex);
                if (container != null) {
                    int left = args[1];
                    int right = args[2];
                    int top = args[3];
                    int bottom = args[4];
                    setContainerBorder(container, left, right, top, bottom);
                }
                break;
            }
            case 8214: {
                int targetNodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, targetNodeIndex);
                if (container != null) {
                    int valueArg1 = args[1];
                    int valueArg2 = args[2];
                    setContainerSize(container, valueArg1, valueArg2);
                }
                break;
            }
            // Both nodes must exist, and the container's layout must already be a GridLayout, for
            // example one set by command 8214.
            case 8215: {
                int targetNodeIndex = args[0];
                int childNodeIndex = args[1];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, targetNodeIndex);
                RenderContext renderCtx = RenderContext.getInstance();
                ViewNode childNode = renderCtx.getNode((SceneManager) owner, childNodeIndex);
                if (container != null && childNode != null) {
                    int gridColumn = args[2];
                    int gridRow = args[3];
                    int columnSpan = args[4];
                    int rowSpan = args[5];
                    int cellWidth = args[6];
                    int cellHeight = args[7];
                    int padding = args[8];
                    int positioning = args[9];
                    setContainerCell(container, childNode, gridColumn, gridRow, columnSpan, rowSpan, cellWidth, cellHeight, padding, positioning);
                }
                break;
            }
            case 8216: {
                int targetNodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, targetNodeIndex);
                if (container != null) {
                    container.notifyLayout();
                }
                break;
            }
            case 8217: {
                int targetNodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, targetNodeIndex);
                if (container != null) {
                    int offsetX = args[1];
                    int offsetY = args[2];
                    container.setChildOffsets(offsetX, offsetY);
                }
                break;
            }
            case 8218: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, nodeIndex);
                if (container != null) {
                    container.removeAllChildren(args[1] != 0);
                }
                break;
            }
            // Handle to getLayoutInfo's result, or 0 for a missing container.
            case 8219: {
                int nodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, nodeIndex);
                if (container != null) {
                    return ScriptVm.storeObject(container.getLayoutInfo());
                }
                break;
            }
            // Returns a handle to an Object[] of the children's attributes arrays, in child order.
            case 8220: {
                int targetNodeIndex1 = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, targetNodeIndex1);
                if (container != null) {
                    int childCount = container.getChildCount();
                    Object[] nodesArray = new Object[childCount];
                    int index = 0;
                    while (index < childCount) {
                        ViewNode childNode = container.getChild(index);
                        nodesArray[index] = childNode.attributes;
                        index++;
                    }
                    return ScriptVm.storeObject(nodesArray);
                }
                break;
            }
            case 8221: {
                int containerNodeIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                Container containerNode = (Container) context.getNode((SceneManager) owner, containerNodeIndex);
                if (containerNode != null) {
                    containerNode.resizeToPreferred();
                }
                break;
            }
            // Sets the width and height of the container's layout element when it has one.
            case 8222: {
                int nodeIndex1 = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, args[0]);
                if (container != null) {
                    int elementWidth = args[1];
                    int elementHeight = args[2];
                    LayoutElement layoutElement = container.getLayout();
                    if (layoutElement != null) {
                        layoutElement.setWidth(elementWidth);
                        layoutElement.setHeight(elementHeight);
                    }
                }
                break;
            }
            case 8223: {
                int targetNodeIndex = args[0];
                int childNodeIndex = args[1];
                int constraintValue = args[2];
                RenderContext context = RenderContext.getInstance();
                Container targetContainer = (Container) context.getNode((SceneManager) owner, targetNodeIndex);
                RenderContext renderCtx = RenderContext.getInstance();
                ViewNode childNode = renderCtx.getNode((SceneManager) owner, childNodeIndex);
                if (targetContainer != null && childNode != null) {
                    targetContainer.insertChild(childNode, constraintValue);
                }
                break;
            }
            // 0 when the container is missing; otherwise isInGroup decides.
            case 8226: {
                int nodeIndex1 = args[0];
                int searchNodeIndex = args[1];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, nodeIndex1);
                RenderContext renderCtx = RenderContext.getInstance();
                ViewNode searchNode = renderCtx.getNode((SceneManager) owner, searchNodeIndex);
                if (container != null) {
                    boolean containsResult = container.isInGroup(searchNode);
                    return containsResult ? 1 : 0;
                }
                return 0;
            }
            // Handle to the attributes of child args[1] of the container, or 0.
            case 8227: {
                int containerIndex = args[0];
                RenderContext context = RenderContext.getInstance();
                Container container = (Container) context.getNode((SceneManager) owner, containerIndex);
                if (container != null) {
                    int childIndex = args[1];
                    ViewNode childNode = container.getChild(childIndex);
                    if (childNode != null) {
                        return ScriptVm.storeObject(childNode.attributes);
                    }
                }
                break;
            }
            // Always passes true first and args[1] == 1 second. The node must exist.
            case 8228: {
                int nodeIndex1 = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, args[0]);
                targetNode.setVisible(true, args[1] == 1);
                break;
            }
            case 8229: {
                int nodeIndex1 = args[0];
                RenderContext context = RenderContext.getInstance();
                ViewNode targetNode = context.getNode((SceneManager) owner, args[0]);
                targetNode.setEnabled(args[1] == 1);
                break;
            }
            // AnimatedText built from attributes, data and a label. Command 8257 builds the same
            // node as a focusable kind 4.
            case 8241: {
                result = args[0];
                int[] animAttrValues = (int[]) resolveValue(result);
                String animData = (String) resolveValue(args[1]);
                String animLabel = (String) resolveValue(args[2]);
                AnimatedText animText = new AnimatedText((SceneManager) owner, animAttrValues, animData, animLabel);
                RenderContext.getInstance().addNode((SceneManager) owner, animText);
                break;
            }
            case 8242: {
                int nodeIndex1 = args[0];
                RenderContext context = RenderContext.getInstance();
                AnimatedText animText = (AnimatedText) context.getNode((SceneManager) owner, nodeIndex1);
                if (animText != null) {
                    String textValue = (String) resolveValue(args[1]);
                    animText.setText(textValue);
                }
                break;
            }
            case 8243: {
                int nodeIndex1 = args[0];
                AnimatedText nodeText = (AnimatedText) RenderContext.getInstance().getNode((SceneManager) owner, nodeIndex1);
                String nodeStr = nodeText.getText();
                return ScriptVm.storeObject(nodeStr);
            }
            case 8244: {
                AnimatedText animText = (AnimatedText) RenderContext.getInstance().getNode((SceneManager) owner, args[0]);
                animText.reset();
                break;
            }
            case 8257: {
                result = args[0];
                int[] animAttrValues = (int[]) resolveValue(result);
                String animData = (String) resolveValue(args[1]);
                String animLabel = (String) resolveValue(args[2]);
                AnimatedText animText = new AnimatedText((SceneManager) owner, animAttrValues, animData, animLabel);
                // Kind 4 is set before the node is added, since addNode picks the painter by kind.
                // A focusable node is never served from the drawing cache.
                animText.setKind(4);
                RenderContext.getInstance().addNode((SceneManager) owner, animText);
                animText.setFocusable(true);
                break;
            }
            case 8273: {
                result = args[0];
                int[] buttonAttrValues = (int[]) resolveValue(result);
                String buttonData = (String) resolveValue(args[1]);
                String buttonLabel = (String) resolveValue(args[2]);
                ToggleButton toggleButton = new ToggleButton((SceneManager) owner, buttonAttrValues, buttonData, buttonLabel);
                RenderContext.getInstance().addNode((SceneManager) owner, toggleButton);
                break;
            }
            case 8289: {
                result = args[0];
                int[] imgListAttrValues = (int[]) resolveValue(result);
                String imgListData = (String) resolveValue(args[1]);
                Object[] imgArray = (Object[]) resolveValue(args[2]);
                ImageList imgList = new ImageList((SceneManager) owner, imgListAttrValues, imgListData, imgArray);
                RenderContext.getInstance().addNode((SceneManager) owner, imgList);
                break;
            }
            case 8290: {
                int imgListNodeIndex = args[0];
                Object[] newImageData = (Object[]) resolveValue(args[1]);
                ImageList imgListNode = (ImageList) RenderContext.getInstance().getNode((SceneManager) owner, imgListNodeIndex);
                imgListNode.setImages(newImageData);
                break;
            }
            // createFrame registers the ItemIcon itself, so there is no addNode here.
            case 8321: {
                SceneManager parentManager = (SceneManager) owner;
                result = args[0];
                int[] layoutNodeAttrValues = (int[]) resolveValue(args[0]);
                String layoutNodeData = (String) resolveValue(args[1]);
                createFrame(parentManager, result, layoutNodeAttrValues, layoutNodeData);
                break;
            }
            // createImageFrame only builds the Caption, so it is registered here.
            case 8337: {
                result = args[0];
                int[] capAttrValues = (int[]) resolveValue(result);
                String capData = (String) resolveValue(args[1]);
                FrameSprite capImg = (FrameSprite) resolveValue(args[2]);
                Caption capNode = createImageFrame((SceneManager) owner, result, capAttrValues, capData, capImg);
                RenderContext.getInstance().addNode((SceneManager) owner, capNode);
                break;
            }
            case 8338: {
                int capNodeIndex = args[0];
                Caption capNode = (Caption) RenderContext.getInstance().getNode((SceneManager) owner, capNodeIndex);
                if (capNode != null) {
                    String capText = (String) resolveValue(args[1]);
                    capNode.setText(capText);
                }
                break;
            }
            case 8353: {
                SceneManager parentManager = (SceneManager) owner;
                result = args[0];
                int[] textListAttrValues = (int[]) resolveValue(result);
                String textListData = (String) resolveValue(args[1]);
                TextList textList = new TextList(parentManager, textListAttrValues, textListData);
                RenderContext.getInstance().addNode(parentManager, textList);
                break;
            }
            case 8354: {
                int textListNodeIndex = args[0];
                TextList textList = (TextList) RenderContext.getInstance().getNode((SceneManager) owner, textListNodeIndex);
                String newTextValue = (String) resolveValue(args[1]);
                textList.setText(newTextValue);
                break;
            }
            case 8355: {
                int textListNodeIndex1 = args[0];
                TextList textList1 = (TextList) RenderContext.getInstance().getNode((SceneManager) owner, textListNodeIndex1);
                textList1.clear();
                break;
            }
            // The returned text's handle becomes the result.
            case 8356: {
                int textListNodeIndex2 = args[0];
                TextList textList2 = (TextList) RenderContext.getInstance().getNode((SceneManager) owner, textListNodeIndex2);
                result = ScriptVm.storeObject(textList2.getText());
                break;
            }
            case 8357: {
                int nodeIndex = args[0];
                ViewNode targetNode = RenderContext.getInstance().getNode((SceneManager) owner, nodeIndex);
                if (targetNode != null) {
                    ((TextList) targetNode).refresh();
                }
                break;
            }
            case 8369: {
                result = args[0];
                SceneManager parentManager = (SceneManager) owner;
                int[] textInputAttrValues = (int[]) resolveValue(result);
                String textInputData = (String) resolveValue(args[1]);
                boolean isPassword = (args[2] != 0);
                TextInputNode inputNode = new TextInputNode(parentManager, textInputAttrValues, textInputData, isPassword);
                RenderContext.getInstance().addNode(parentManager, inputNode);
                break;
            }
            case 8370: {
                int inputNodeIndex = args[0];
                TextInputNode inputNode = (TextInputNode) RenderContext.getInstance().getNode((SceneManager) owner, inputNodeIndex);
                String inputText = inputNode.getText();
                result = ScriptVm.storeObject(inputText);
                break;
            }
            case 8371: {
                int inputNodeIndex1 = args[0];
                TextInputNode inputNode1 = (TextInputNode) RenderContext.getInstance().getNode((SceneManager) owner, inputNodeIndex1);
                String newInputText = (String) resolveValue(args[1]);
                inputNode1.setText(newInputText);
                break;
            }
            case 8372: {
                int inputNodeIndex2 = args[0];
                TextInputNode inputNode2 = (TextInputNode) RenderContext.getInstance().getNode((SceneManager) owner, inputNodeIndex2);
                inputNode2.showDialog();
                break;
            }
            case 8373: {
                int inputNodeIndex3 = args[0];
                TextInputNode inputNode3 = (TextInputNode) RenderContext.getInstance().getNode((SceneManager) owner, inputNodeIndex3);
                inputNode3.clear();
                break;
            }
            case 8374: {
                int inputNodeIndex4 = args[0];
                int boundsX = args[1];
                int boundsY = args[2];
                int boundsWidth = args[3];
                int boundsHeight = args[4];
                TextInputNode inputNode4 = (TextInputNode) RenderContext.getInstance().getNode((SceneManager) owner, inputNodeIndex4);
                inputNode4.setBounds(boundsX, boundsY, boundsWidth, boundsHeight);
                break;
            }
            case 8377: {
                int inputNodeIndex5 = args[0];
                TextInputNode inputNode5 = (TextInputNode) RenderContext.getInstance().getNode((SceneManager) owner, inputNodeIndex5);
                int maxLength = args[1];
                inputNode5.setMaxLength(maxLength);
                break;
            }
            // Builds a ProgressBar from two FrameSprites and the six ints args[4] to args[9].
            case 8465: {
                SceneManager parentManager = (SceneManager) owner;
                result = args[0];
                int[] yearPickerAttrValues = (int[]) resolveValue(result);
                String yearPickerData = (String) resolveValue(args[1]);
                FrameSprite yearFrame = (FrameSprite) resolveValue(args[2]);
                FrameSprite monthFrame = (FrameSprite) resolveValue(args[3]);
                int minYear = args[4];
                int maxYear = args[5];
                int minMonth = args[6];
                int maxMonth = args[7];
                int minDay = args[8];
                int maxDay = args[9];
                ProgressBar yearPicker = new ProgressBar(parentManager, yearPickerAttrValues, yearPickerData, yearFrame, monthFrame, minYear, maxYear, minMonth, maxMonth, minDay, maxDay);
                RenderContext.getInstance().addNode(parentManager, yearPicker);
                break;
            }
            case 8481: {
                SceneManager parentManager = (SceneManager) owner;
                result = args[0];
                int[] labelAttrValues = (int[]) resolveValue(result);
                String labelText = (String) resolveValue(args[1]);
                String labelTextAlt = (String) resolveValue(args[2]);
                Spinner spinnerNode = new Spinner(parentManager, labelAttrValues, labelText, labelTextAlt);
                RenderContext.getInstance().addNode(parentManager, spinnerNode);
                break;
            }
            // Registers the root with RenderContext and also appends it to the owner's nodes.
            // Command 8499 removes it from nodes only.
            case 8497: {
                result = args[0];
                int[] rootAttrValues = (int[]) resolveValue(result);
                String rootData = (String) resolveValue(args[1]);
                SceneManager parentManager = (SceneManager) owner;
                int[] rootNodeAttrValues = (int[]) resolveValue(args[0]);
                String rootNodeData = (String) resolveValue(args[1]);
                RootNode rootNode = new RootNode(parentManager, rootNodeAttrValues, rootNodeData);
                RenderContext.getInstance().addNode(parentManager, rootNode);
                parentManager.nodes.addElement(rootNode);
                break;
            }
            // Handle to the attributes of the hover node, or 0 when there is none.
            case 8498: {
                int rootNodeIndex = args[0];
                RootNode rootNodeInstance = (RootNode) RenderContext.getInstance().getNode((SceneManager) owner, rootNodeIndex);
                ViewNode hoveredNode = rootNodeInstance.getHoverNode();
                if (hoveredNode != null) {
                    return ScriptVm.storeObject(hoveredNode.attributes);
                }
                break;
            }
            case 8499: {
                int rootNodeIndex = args[0];
                RootNode rootNodeInstance = (RootNode) RenderContext.getInstance().getNode((SceneManager) owner, rootNodeIndex);
                SceneManager parentManager = (SceneManager) owner;
                parentManager.nodes.removeElement(rootNodeInstance);
                break;
            }
            case 8500: {
                int rootNodeIndex = args[0];
                RootNode rootNodeInstance = (RootNode) RenderContext.getInstance().getNode((SceneManager) owner, rootNodeIndex);
                rootNodeInstance.resetLayers();
                break;
            }
            // The result is the handle of getLayoutItem's int[], which may be null.
            case 8578: {
                int nodeIndex1 = args[0];
                result = storeObject(getLayoutItem((SceneManager) owner, nodeIndex1));
                break;
            }
            // Takes the next layout entry from the owner and returns a handle to it.
            case 8582: {
                result = storeObject(getLayout((SceneManager) owner));
                break;
            }
            // Copy of RenderContext's current offset as {x, y}.
            case 8583: {
                Point2 pointer = RenderContext.getInstance().getOffset();
                return ScriptVm.storeObject(new int[]{pointer.x, pointer.y});
            }
            // Element 0 of a layout item or entry, or -1 for null.
            case 8585: {
                int[] layoutItem = (int[]) resolveValue(args[0]);
                if (layoutItem != null) {
                    result = layoutItem[0];
                } else {
                    result = -1;
                }
                break;
            }
            // Hit test at (args[1], args[2]) in the root. Returns the found node's attributes
            // handle, or -1 when nothing is found.
            case 8617: {
                int rootNodeIndex = args[0];
                int findX = args[1];
                int findY = args[2];
                RootNode rootNodeInstance = (RootNode) RenderContext.getInstance().getNode((SceneManager) owner, rootNodeIndex);
                if (rootNodeInstance != null) {
                    ViewNode foundNode = rootNodeInstance.findNodeAt(findX, findY);
                    if (foundNode != null) {
                        return ScriptVm.storeObject(foundNode.attributes);
                    }
                }
                result = -1;
                break;
            }
        }
        return result;
    }

    /**
     * Resolves a handle as a String.
     */
    private String getString(int slot) {
        return (String) resolveValue(slot);
    }

    /**
     * A missing key reads as an empty string; a value that is not a String throws
     * ClassCastException.
     */
    public static String getStringVariable(String key) {
        return variables.containsKey(key) ? ((String) variables.get(key)) : "";
    }

    /**
     * Returns the raw object, or null when the key is absent.
     */
    public static Object getVariable(String key) {
        return variables.get(key);
    }

    // 8192..12287: UI node commands, 16384..20479: commands handled by the owning script context
    @Override
    protected int callExternal(short cmd, int[] args) throws IOException {
        // Every other number, including 12288 to 16383 and 20480 and above, goes to runCommand.
        if (cmd >= 8192 && cmd < 12288) {
            return runObjectCommand(cmd, args);
        } else if (cmd >= 16384 && cmd < 20480) {
            return ((ScriptContext) owner).execute(cmd, args);
        } else {
            return runCommand(cmd, args);
        }
    }

    /**
     * Builds an ItemIcon for the given parent and registers it under this runner's owner.
     */
    public ItemIcon createFrame(SceneManager parent, int slot, int[] attrs, String text) {
        ItemIcon frame = new ItemIcon(parent, attrs, text);
        RenderContext.getInstance().addNode((SceneManager) owner, frame);
        return frame;
    }

    /**
     * Builds a Caption without registering it; the caller adds it to RenderContext.
     */
    public Caption createImageFrame(SceneManager parent, int slot, int[] x, String bounds, FrameSprite image) {
        return new Caption(parent, x, bounds, image);
    }

    /**
     * Updates an existing GridLayout's columns and rows in place. Without a layout, both values
     * must differ from -1 to get GridLayout(columns, rows); -1 in either one picks the default. A
     * layout of another type throws ClassCastException.
     */
    public void setContainerSize(Container container, int columns, int rows) {
        GridLayout layout = (GridLayout) container.getLayout();
        if (layout != null) {
            layout.setColumns(columns);
            layout.setRows(rows);
        } else {
            container.setLayout(rows != -1 && columns != -1 ? new GridLayout(columns, rows) : new GridLayout());
        }
    }

    /**
     * An existing layout must be an AlignLayout. Without one, hgap -1 selects the default AlignLayout
     * and ignores vgap and align.
     */
    public void setContainerAlignment(Container container, int hgap, int vgap, int align) {
        // An existing layout is changed in place: hgap goes to orientation, vgap to justify, then
        // align is applied.
        AlignLayout layout = (AlignLayout) container.getLayout();
        if (layout != null) {
            layout.orientation = hgap;
            layout.justify = vgap;
            layout.align(align);
        } else {
            container.setLayout(hgap == -1 ? new AlignLayout() : new AlignLayout(hgap, vgap, align));
        }
    }

    /**
     * Any -1 among the four selects the default BorderLayout. Otherwise the constructor takes
     * east, south, west, north, so west 1, east 2, north 3, south 4 give new BorderLayout(2, 4, 1,
     * 3). The old layout is replaced either way.
     */
    public void setContainerBorder(Container container, int west, int east, int north, int south) {
        BorderLayout borderLayout = west != -1 && east != -1 && north != -1 && south != -1
                ? new BorderLayout(east, south, west, north) : new BorderLayout();
        container.setLayout(borderLayout);
    }

    /**
     * The container must already have a GridLayout, as installed by setContainerSize. The eight
     * values go to setCellConstraints together with the node.
     */
    public void setContainerCell(Container container, ViewNode node, int column, int row, int colspan, int rowspan, int minWidth, int minHeight, int paddingRight, int align) {
        GridLayout layout = (GridLayout) container.getLayout();
        layout.setCellConstraints(node, column, row, colspan, rowspan, minWidth, minHeight, paddingRight, align);
    }

    /**
     * Called when a command is chosen on a bound alert or form. The label is saved first so
     * command 1798 can read it once the script wakes. The display then returns to
     * GameLoop.current, and only a suspended VM is resumed, with 1.
     */
    @Override
    public void onTransition(ChoiceOption command, Panel screen) {
        message = command.getLabel();
        GameCanvas.session.navigateTo(GameLoop.current);
        if (isSuspended()) {
            resumeWith(1);
        }
    }

    protected void drawRectOutline(Graphics g, int x, int y, int width, int height) {
        g.drawRectOutline(x, y, width, height);
    }

    /**
     * prev != 0 becomes the boolean that KeyState.isKeyPressed expects.
     */
    protected boolean isPressed(byte key, byte prev) {
        return KeyState.isKeyPressed(key, prev != 0);
    }

    /**
     * Bytes for a named resource from GameLoop.resourceLoader, used by command 13312.
     */
    protected byte[] loadBytes(String slot) {
        return GameLoop.resourceLoader.load(slot);
    }

    /**
     * Polls one Anchor from the scene and turns it into an int[] with getLayoutEntry; null when
     * pollEvent returns none.
     */
    public int[] getLayout(SceneManager scene) {
        Anchor info = scene.pollEvent();
        if (info != null) {
            return getLayoutEntry(scene, info);
        }
        return null;
    }

    /**
     * Only indices 1, 4 and 5 map to the attribute slots 29, 31 and 33; any other index, or a
     * missing node, gives null. The result is {attributes[slot], handle of attributes}, so index 4
     * gives attributes[31] first.
     */
    public int[] getLayoutItem(SceneManager scene, int index) {
        ViewNode node = scene.getNode(index);
        int[] result = null;
        if (node != null) {
            int slot = -1;
            switch (index) {
                case 1: {
                    slot = 29;
                    break;
                }
                case 4: {
                    slot = 31;
                    break;
                }
                case 5: {
                    slot = 33;
                    break;
                }
            }
            result = null;
            if (slot != -1) {
                result = new int[]{node.attributes[slot], ScriptVm.storeObject(node.attributes)};
            }
        }
        return result;
    }

    /**
     * Tests the anchor kind in the order static, varargs, marked, strict, and the first match
     * decides the shape. Static and varargs give {slot, attributes handle, x, y}. Marked puts 0 in
     * element 2 and the label's handle in element 3. Strict gives two elements, and no match gives
     * null.
     */
    public int[] getLayoutEntry(SceneManager scene, Anchor entry) {
        int slot = entry.getSlot();
        ViewNode target = entry.getTarget();
        int[] result = null;
        if (FlagTests.isStatic(entry)) {
            PositionedAnchor positioned = (PositionedAnchor) entry;
            int x = positioned.getX();
            int y = positioned.getY();
            result = new int[]{slot, ScriptVm.storeObject(target.attributes), x, y};
        } else if (FlagTests.isVarargs(entry)) {
            BoundedAnchor bounded = (BoundedAnchor) entry;
            Point2 bounds = bounded.getBounds();
            result = new int[]{slot, ScriptVm.storeObject(target.attributes), bounds.x, bounds.y};
        } else if (FlagTests.isMarked(entry)) {
            LabeledAnchor labeled = (LabeledAnchor) entry;
            String label = labeled.getLabel();
            result = new int[]{slot, ScriptVm.storeObject(target.attributes), 0, 0};
            result[3] = ScriptVm.storeObject(label);
        } else if (FlagTests.isStrict(entry)) {
            SimpleAnchor basic = (SimpleAnchor) entry;
            result = new int[]{slot, ScriptVm.storeObject(target.attributes)};
        }
        return result;
    }

    /**
     * Element count for boolean, byte, short, int and Object arrays, and 0 for null. Any other
     * value, such as a String, counts as 1.
     */
    @Override
    protected int arrayLength(Object obj) {
        if (obj instanceof boolean[]) {
            return ((boolean[]) obj).length;
        } else if (obj instanceof byte[]) {
            return ((byte[]) obj).length;
        } else if (obj instanceof short[]) {
            return ((short[]) obj).length;
        } else if (obj instanceof int[]) {
            return ((int[]) obj).length;
        } else if (obj instanceof Object[]) {
            return ((Object[]) obj).length;
        } else if (obj == null) {
            return 0;
        }
        return 1;
    }

    protected void setClip(Graphics g, int x, int y, int width, int height) {
        g.resetClip(x, y, width, height);
    }

    /**
     * True when KeyState reports no key down.
     */
    protected boolean isNoKeyHeld() {
        return !KeyState.isAnyPressed();
    }

    /**
     * The display size here is the map view size, MapRenderer.viewWidth and viewHeight.
     */
    protected int getDisplayWidth() {
        return MapRenderer.viewWidth;
    }

    protected int getDisplayHeight() {
        return MapRenderer.viewHeight;
    }
}
