package com.tordetix.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tordetix.android.PortTestRunner;
import com.tordetix.engine.GameScreen;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.util.ByteStreams;
import com.tordetix.util.DownloadQueue;

import java.util.Properties;

import javax.a.host.ActivityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PortTestRunner.class)
public class ResourceLoader2Test {

    // Reads the paths DownloadQueue has sent a download request for.
    static class Downloads extends DownloadQueue {
        static boolean requested(String path) {
            return active.containsKey(path);
        }
    }

    @Test
    public void aNameIsLookedUpOnTheClassPathThenInTheCacheThenDownloaded() throws Exception {
        ActivityHost.activity = Robolectric.buildActivity(Activity.class).get();
        ActivityHost.defaultProperties = new Properties();
        final GameScreen screen = new GameScreen() {
        };
        new GameCanvas() {
            @Override
            public GameScreen getKeys() {
                return screen;
            }
        };
        ResourceLoader2 timer = GameLoop.timer;

        // the class path comes before a cached copy
        byte[] jad = ByteStreams.readAll(getClass().getResourceAsStream("/jad.properties"));
        timer.saveFile("jad.properties", new byte[] { 1 }, 0);
        assertArrayEquals(jad, timer.load("jad.properties"));

        // a stored file is found while its write waits, and in the record store after a reset
        byte[] saved = { 1, 2, 3 };
        timer.saveFile("a.dat", saved, 0);
        assertArrayEquals(saved, timer.readBytes("a.dat"));
        GameLoop.requestWorker.clear();
        timer.reset();
        assertArrayEquals(saved, timer.readBytes("a.dat"));
        timer.request("a.dat");
        assertFalse(Downloads.requested("a.dat"));

        // found nowhere, it is downloaded
        assertNull(timer.readBytes("b.pip"));
        timer.request("b.pip");
        assertTrue(Downloads.requested("b.pip"));
    }
}
