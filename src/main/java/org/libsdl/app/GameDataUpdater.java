/*
 * Gives the update code a progress callback type and a SHA-256 of a file read in fixed 64 KiB
 * pieces, so memory use does not grow with file size.
 */
package org.libsdl.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Update helpers shared with AppUpdater: progress reports and hash checks.
final class GameDataUpdater {

    interface Listener {
        // fraction is -1 when the total is unknown.
        void onProgress(String text, float fraction);
    }

    // The file's SHA-256 as lower-case hex, read in chunks.
    static String sha256(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Wrapping keeps IOException the only checked failure callers have to handle.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // %02x pads each byte to two digits and prints a negative byte unsigned, so -1 gives ff
        // and 10 gives 0a, and the result is always 64 characters.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private GameDataUpdater() {}
}
