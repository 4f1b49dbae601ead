/*
 * Builds every input in memory (PNG and indexed images, sprite bundles, map packages and server
 * packets), saves it through GameLoop.resourceLoader or feeds it to DownloadQueue, then polls
 * ResourceCache.dispatchQueued until the listener has been handed each result. The before and
 * after hooks reset the shared static loader, cache, download queue and connection, so each test
 * starts with nothing cached or queued. Download requests go to a loopback server socket that
 * reads the client's length-framed packets, while the server's replies are handed straight to
 * DownloadQueue. Results are checked by size, or by painting them onto a black bitmap and reading
 * single pixels.
 */
package com.tordetix.store;

import static com.tordetix.map.render.MapFixture.png;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.tordetix.android.PortTestRunner;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache.ResourceListener;
import com.tordetix.engine.GameScreen;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.engine.core.SteppedLoop;
import com.tordetix.map.render.MapFixture;
import com.tordetix.network.NetworkRequest;
import com.tordetix.network.Packet;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.sprite.Sprite;
import com.tordetix.util.ByteStreams;
import com.tordetix.tilemap.TileMap;
import com.tordetix.util.DownloadQueue;
import com.tordetix.util.LzwCompressor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.ui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The resource jobs, each from its caller to its listener: images, sprite bundles, downloads and
 * their cache, and broken files. Every input is made by the tests.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceLoadingTest {

    /**
     * Opaque ARGB colours, compared directly with Bitmap.getPixel results.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00, BLACK = 0xFF000000;

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Keyed by resource name; a Hashtable throws on a null key or value, so a listener call with
     * null data would fail the test at once.
     */
    final Hashtable<String, Object> delivered = new Hashtable<String, Object>();
    final ResourceListener listener = (key, data) -> delivered.put(key, data);
    GameScreen screen;
    ServerSocket server;

    /**
     * Order matters: the host screen exists before the loader is replaced and the cache and
     * download queue are emptied of any earlier test's entries.
     */
    @Before
    public void start() throws InterruptedException {
        screen = MapFixture.host();
        SteppedLoop.freshLoader();
        ResourceCache.reset();
        DownloadQueue.clearQueue();
    }

    @After
    public void stop() throws IOException {
        // The server socket exists only in tests that called connect, hence the null check.
        GameCanvas.running = false;
        NetworkRequest.closeConnection();
        if (server != null) {
            server.close();
        }
    }

    /**
     * DataOutputStream writes big-endian, so the ints and shorts below come out in the order a
     * DataInputStream reader expects.
     */
    static byte[] bytes(Writer writer) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(buffer));
        return buffer.toByteArray();
    }

    /** An indexed image of one frame and one palette, in the "PIP" layout of SpriteSheet. */
    static byte[] pip(int w, int h, int[] palette, byte[] indices) throws IOException {
        // The raster is compressed first because its length goes into the frame header before the
        // bytes themselves.
        byte[] raster = LzwCompressor.compress2(indices);
        return bytes(out -> {
            // Header: the magic, a byte 1, the palette size and an int 0, followed by one ARGB int
            // per palette colour.
            out.writeBytes("PIP");
            out.writeByte(1);
            out.writeInt(palette.length);
            out.writeInt(0);
            for (int colour : palette) {
                out.writeInt(colour);
            }
            out.writeByte(1);
            out.writeInt(raster.length + 6);
            // The frame block: its tag, a short 0, width, height and a byte 0, then the compressed
            // indices.
            out.writeBytes("FRM0");
            out.writeShort(0);
            out.writeShort(w);
            out.writeShort(h);
            out.writeByte(0);
            out.write(raster);
        });
    }

    /** A sprite bundle with one cell list: image 0 at (0, 0) and image 1 at (8, 0). */
    static byte[] ctn(String image0, String image1) throws IOException {
        return bytes(out -> {
            // One cell list holding two cells; the first cell's packed int is 0 (image 0 at the
            // origin).
            out.writeShort(1);
            out.writeByte(2);
            out.writeInt(0);
            // The second cell packs image 1 and x 8 into one int, with y left at 0.
            out.writeInt(1 << 29 | 8 << 9);
            out.writeByte(0);
            // Two image names follow, read in order as images 0 and 1.
            out.writeByte(2);
            out.writeUTF(image0);
            out.writeUTF(image1);
        });
    }

    /** A packet as it comes off the wire. */
    static Packet packet(int type, Writer writer) throws IOException {
        // A 2-byte packet type ahead of the body, which is the layout Packet reads its type from.
        return new Packet(bytes(out -> {
            out.writeShort(type);
            writer.write(out);
        }));
    }

    /** The server's return of a download (packet 101): its bytes, or none after chunks. */
    static Packet downloaded(String path, byte[] data) throws IOException {
        // Body: the path, an int 1, the data length and the bytes; with empty data the length is 0
        // and the client keeps the chunks it already has.
        return packet(101, out -> {
            out.writeUTF(path);
            out.writeInt(1);
            out.writeInt(data.length);
            out.write(data);
        });
    }

    /** Runs frames' resource dispatch, as GameLoop.update does, until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls 20 ms apart, about ten seconds in all; each poll runs the dispatch on
        // this thread, so the listener and the check see the same state.
        for (int i = 0; i < 500; i++) {
            ResourceCache.dispatchQueued();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("not delivered");
    }

    void await(String... keys) throws InterruptedException {
        // True once every named key is in the map, even if other keys have arrived too.
        await(() -> delivered.keySet().containsAll(Arrays.asList(keys)));
    }

    interface Painter {
        void paint(Graphics g);
    }

    /** What the painter draws on black. */
    static Bitmap draw(Painter painter) {
        // Erased to opaque black so that untouched and transparent pixels both read BLACK.
        Bitmap shot = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        shot.eraseColor(BLACK);
        painter.paint(new Graphics(shot));
        return shot;
    }

    Socket connect() throws IOException {
        if (server == null) {
            // Port 0 picks a free port on the loopback address; the socket is kept for later
            // connect calls in the same test.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        }
        NetworkRequest.connect("socket://127.0.0.1:" + server.getLocalPort());
        // The backlog of 1 holds the client's connection until accept takes it; the 10 s read
        // timeout turns a missing request into an exception rather than a hang.
        Socket peer = server.accept();
        peer.setSoTimeout(10000);
        return peer;
    }

    /** The next packet the client sent, as the connection frames it. */
    static Packet next(Socket peer) throws IOException {
        // Each packet is framed by a 4-byte length, then the type and body that Packet parses.
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Packet(data);
    }

    @Test
    public void aPngAndAnIndexedImageLoadByNameAndReachTheirListener() throws Exception {
        GameLoop.resourceLoader.saveFile("a.png", png(6, 4, RED, BLUE), 0);
        // The 4 x 3 indices are laid out row by row: row 1 is 1, 0, 0, 2, so drawn at y 8, pixel
        // (0, 9) is index 1, GREEN, and (3, 10) in row 2 is index 2, YELLOW.
        GameLoop.resourceLoader.saveFile("b.pip", pip(4, 3, new int[] { 0, GREEN, YELLOW },
                new byte[] { 1, 1, 2, 2, 1, 0, 0, 2, 1, 1, 2, 2 }), 0);
        ResourceCache.requestResource(listener, "a.png");
        ResourceCache.requestResource(listener, "b.pip");
        await("a.png", "b.pip");

        final FrameSprite a = (FrameSprite) delivered.get("a.png");
        final FrameSprite b = (FrameSprite) delivered.get("b.pip");
        assertEquals(6, a.getFrameWidth(0));
        assertEquals(4, a.getFrameHeight(0));
        assertEquals(4, b.getFrameWidth(0));
        assertEquals(3, b.getFrameHeight(0));
        Bitmap shot = draw(g -> {
            a.paintFrame(g, 0, 0, 0);
            b.paintFrame(g, 0, 0, 8);
        });
        assertEquals(RED, shot.getPixel(2, 3));
        assertEquals(BLUE, shot.getPixel(3, 0));
        // Image a is only 6 wide, so x 6 lies past its right edge.
        assertEquals(BLACK, shot.getPixel(6, 0));
        assertEquals(GREEN, shot.getPixel(0, 9));
        assertEquals(YELLOW, shot.getPixel(3, 10));
        // index 0 is transparent
        assertEquals(BLACK, shot.getPixel(1, 9));
    }

    @Test
    public void aSpriteBundleLoadsWithItsImagesAndIsHandedOn() throws Exception {
        GameLoop.resourceLoader.saveFile("h0.png", png(6, 4, RED, RED), 0);
        GameLoop.resourceLoader.saveFile("h1.pip", pip(2, 2, new int[] { BLUE }, new byte[4]), 0);
        GameLoop.resourceLoader.saveFile("h.ctn", ctn("h0.png", "h1.pip"), 0);
        ResourceCache.requestResource(listener, "h.ctn");
        await("h.ctn");

        final Sprite bundle = (Sprite) delivered.get("h.ctn");
        assertTrue(bundle.isReady());
        Bitmap shot = draw(g -> bundle.draw(g, 0, 0, 0));
        // (5, 3) is the last pixel of the 6 x 4 image, (7, 0) falls in the gap before x 8, and (9,
        // 1) lies inside the 2 x 2 image placed at x 8.
        assertEquals(RED, shot.getPixel(5, 3));
        assertEquals(BLACK, shot.getPixel(7, 0));
        assertEquals(BLUE, shot.getPixel(9, 1));

        // once loaded, the cache hands the same bundle to the next listener
        delivered.clear();
        ResourceCache.requestResource(listener, "h.ctn");
        await("h.ctn");
        assertSame(bundle, delivered.get("h.ctn"));

        // slot ids read into a bundle are unsigned: id 200 takes slot 0
        bundle.read("h.ctn", new byte[] { 1, 0, 1, (byte) 200, 0, 0, 0 });
        assertEquals(0, bundle.paletteIndex(200));
    }

    @Test
    public void aMapPackageOpensAndGivesItsTileMap() throws Exception {
        // as syscall 20629 does; the package is nowhere yet, so it is downloaded
        screen.setNextLevel(MapFixture.MAP_ID, 0, 0, 0);
        GameLoop.resourceLoader.open("1.pkg", 2);
        // The reply carries the whole package in one return packet, with no chunks before it.
        DownloadQueue.onDownloadReturn(downloaded("1.pkg", MapFixture.pkg()));
        await(() -> screen.currentLevel != null);

        TileMap map = screen.currentLevel;
        assertEquals(MapFixture.MAP_ID, map.id);
        assertEquals("test", map.name);
        assertEquals(256, map.pixelWidth);
        assertEquals(12, map.tiles.length);
        assertEquals(1, map.tiles[0][0]);
        assertEquals(0, map.tiles[0][1]);
    }

    @Test
    public void aNameIsLookedUpOnTheClassPathThenInTheCacheThenDownloaded() throws Exception {
        // the class path comes before a cached copy
        byte[] jad = ByteStreams.readAll(getClass().getResourceAsStream("/jad.properties"));
        GameLoop.resourceLoader.saveFile("jad.properties", new byte[] { 1 }, 0);
        // The classpath copy wins, so the saved one-byte copy never shows.
        assertArrayEquals(jad, GameLoop.resourceLoader.load("jad.properties"));

        // a missing one is downloaded
        Socket peer = connect();
        ResourceCache.requestResource(listener, "d.pip");
        Packet request = next(peer);
        assertEquals(100, request.type);
        // A type 100 request carries the client name first, then the file asked for.
        assertEquals("Android2", request.getString());
        assertEquals("d.pip", request.getString());

        // the server sends the file in two chunks, then the return without bytes of its own
        final byte[] file = pip(2, 2, new int[] { RED }, new byte[4]);
        // The second chunk takes the remainder, so an odd length still splits whole: 41 bytes give
        // chunks of 20 and 21.
        final int half = file.length / 2;
        for (int i = 0; i < 2; i++) {
            final int index = i, from = i * half, length = i == 0 ? half : file.length - half;
            DownloadQueue.onChunk(packet(99, out -> {
                out.writeUTF("d.pip");
                out.writeInt(7);
                out.writeInt(index);
                out.writeInt(file.length);
                out.writeInt(length);
                out.write(file, from, length);
            }));
        }
        // The return's own bytes are empty, so the file is what the two chunks put together.
        DownloadQueue.onDownloadReturn(downloaded("d.pip", new byte[0]));
        await("d.pip");
        assertEquals(2, ((FrameSprite) delivered.get("d.pip")).getFrameWidth(0));

        // after the game's reset the file comes from the record store: the next download asked
        // for is another file's
        GameLoop.refreshGame();
        delivered.clear();
        peer = connect();
        ResourceCache.requestResource(listener, "d.pip");
        ResourceCache.requestResource(listener, "e.png");
        request = next(peer);
        // Skips the client name to reach the file name.
        request.getString();
        // d.pip was stored in the record store by the earlier download, so the first request sent
        // is e.png's.
        assertEquals("e.png", request.getString());
        await("d.pip");
    }

    @Test
    public void aCorruptOrTruncatedFileTakesItsLoadersErrorPathAndTheGameGoesOn() throws Exception {
        byte[] image = pip(2, 2, new int[] { RED }, new byte[4]);
        byte[] map = MapFixture.pkg();
        // A PNG signature followed by junk, a pip cut 3 bytes short, a 3-byte bundle and a map
        // package cut in half each reach a different loader's error path.
        GameLoop.resourceLoader.saveFile("bad.png", new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 }, 0);
        GameLoop.resourceLoader.saveFile("cut.pip", Arrays.copyOf(image, image.length - 3), 0);
        GameLoop.resourceLoader.saveFile("cut.ctn", new byte[] { 0, 1, 2 }, 0);
        GameLoop.resourceLoader.saveFile("ok.pip", image, 0);
        ResourceCache.requestResource(listener, "bad.png");
        ResourceCache.requestResource(listener, "cut.pip");
        ResourceCache.requestResource(listener, "cut.ctn");
        screen.setNextLevel(0x25, 0, 0, 0);
        GameLoop.resourceLoader.open("2.pkg", 1);
        DownloadQueue.onDownloadReturn(downloaded("2.pkg", Arrays.copyOf(map, map.length / 2)));
        // the worker takes requests in order, so the last one comes after every failure
        ResourceCache.requestResource(listener, "ok.pip");
        await("ok.pip");

        // Only ok.pip arrives; none of the failures reaches the listener.
        assertEquals(1, delivered.size());
        assertFalse(ResourceCache.isLoaded("bad.png"));
        assertFalse(ResourceCache.isLoaded("cut.pip"));
        assertNull(screen.currentLevel);

        // a load asked of the worker that fails, here of a missing bundle, is still reported done
        int id = GameLoop.requestWorker.addRequest((byte) 1, "none.ctn", null);
        await(() -> GameLoop.requestWorker.isDone(id));
        // and so is a level reload that fails on a cut level
        screen.levelData = Arrays.copyOf(map, map.length / 2);
        int reload = GameLoop.requestWorker.addRequest((byte) 6, null, null);
        await(() -> GameLoop.requestWorker.isDone(reload));
    }
}
