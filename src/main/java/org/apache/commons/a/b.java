package org.apache.commons.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.output.StringBuilderWriter;

public class b
{
    public static final String b;
    public static final char a = File.separatorChar;

    public static int a(InputStream input, OutputStream output) throws IOException {
        long longCopyResult = b(input, output);
        // The copy always runs to the end. Totals above Integer.MAX_VALUE are reported as -1, so
        // use the long variant for large streams.
        if (longCopyResult > 2147483647L) {
            return -1;
        }
        return (int)longCopyResult;
    }

    public static long a(InputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        return a(input, output, buffer);
    }

    public static long b(InputStream input, OutputStream output) throws IOException {
        return a(input, output, 4096);
    }

    public static long a(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count = 0L;
        int n = 0;

        // Copies until read returns -1. Neither stream is closed here; the caller owns both.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    static {
        try {
            // b is set to out's text after one println(), which PrintWriter writes as the
            // line.separator property.
            try (StringBuilderWriter out = new StringBuilderWriter(4)) {
                try (PrintWriter writer = new PrintWriter(out)) {
                    writer.println();
                    b = out.toString();
                }
            }
        } catch (Throwable thrown) {
            // Any failure propagates out of class initialisation.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
