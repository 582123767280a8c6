package com.galtenor.kxqp.dialog;

import java.io.Closeable;

public class IoUtils {

    /**
     * Closes the stream if there is one, ignoring any failure to close it.
     */
    public static void closeQuietly(Closeable closeable) {
        // Accepts null, so a caller can close in a finally block without checking first.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
