package com.tordetix.android.net.file;

import android.net.Uri;

import java.io.File;

import javax.a.host.ActivityHost;

/**
 * A file: URL, resolved to a file of that path under the app's files dir.
 */
public class FileConnection implements javax.io.connection.file.FileConnection {
    final File file;

    public FileConnection(String url) {
        file = new File(ActivityHost.activity.getFilesDir(), Uri.parse(url).getPath());
    }

    /**
     * Holds nothing open.
     */
    public void close() {
    }
}
