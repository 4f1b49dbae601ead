/*
 * Reads a named classpath resource fully into a byte array, resolving the name from the root by
 * prefixing a slash.
 */
package com.tordetix.store;

import com.tordetix.engine.core.GameCanvas;
import com.tordetix.util.ByteStreams;

import java.io.InputStream;

public class ResourceLoader {

    public static byte[] loadResource(String resourceName) {
        byte[] data = null;
        InputStream stream = null;
        try {
            stream = GameCanvas.instance2.getClass().getResourceAsStream("/" + resourceName);
            if (stream != null) {
                data = ByteStreams.readAll(stream);
            }
        } catch (Exception ignored) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Null when the resource is missing or reading throws; the stream is closed either way.
        return data;
    }
}
