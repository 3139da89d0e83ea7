/*
 * Copies and closes byte streams. writeAll moves an input stream into an output stream 8 KB at a
 * time, and readAll uses it to gather a whole stream into a byte array. The two closeSilent
 * methods close a stream and only log any exception.
 */
package com.dorvifen.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	private static final String TAG = "StreamUtils";
	private static final int BUFFER_SIZE = 8 * 1024;

    public static void writeAll(OutputStream out, InputStream in) throws IOException {
        byte[] readBuff = new byte[BUFFER_SIZE]; // Buffer
        int readLength;
        // read returns -1 only at end of stream, and each pass writes just the readLength bytes it
        // got; neither stream is closed here.
        while ((readLength = in.read(readBuff)) != -1) {
            out.write(readBuff, 0, readLength);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeAll(bytes, in);
        return bytes.toByteArray();
    }

    public static void closeSilent(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
            Log.v(TAG, "error during closing stream", e);
        }
    }

    public static void closeSilent(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
            Log.v(TAG, "error during closing stream", e);
        }
    }
}
