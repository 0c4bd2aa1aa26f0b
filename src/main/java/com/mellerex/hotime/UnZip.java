/*
 * Extracts zip archives into a folder on disk, from either an app asset or a file path. Both
 * public entry points open the stream, pass it to one shared extraction loop, and turn any I/O
 * failure into a logged false.
 */
package com.mellerex.hotime;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip {
    private static final String TAG = "UnZip";

    /**
     * Extracts a zip from the app's assets into destDir; false when it is missing, empty or broken.
     */
    public static boolean unzipAsset(Context context, String assetName, String destDir) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return unzip(in, destDir);
        } catch (IOException e) {
            Log.e(TAG, "unzipAsset " + assetName, e);
            return false;
        }
    }

    /**
     * Extracts a zip file into destDir; false when it is missing, empty or broken.
     */
    public static boolean unzipFile(String zipPath, String destDir) {
        try (InputStream in = new FileInputStream(zipPath)) {
            return unzip(in, destDir);
        } catch (IOException e) {
            Log.e(TAG, "unzipFile " + zipPath, e);
            return false;
        }
    }

    private static boolean unzip(InputStream in, String destDir) throws IOException {
        boolean any = false;
        // Closing the ZipInputStream at the end of this block also closes the stream that was
        // passed in.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // A file entry can come before, or without, an entry for its folder, so the
                    // parent folders are created for every file.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // readFully stops at the end of the current entry, because ZipInputStream
                        // reports end of stream at each entry's boundary. The whole entry is held
                        // in memory before it is written.
                        out.write(CommonTool.readFully(zip));
                    }
                }
                // Folder entries count too, so an archive holding only folders returns true. An
                // archive with no entries at all returns false.
                any = true;
            }
        }
        return any;
    }
}
