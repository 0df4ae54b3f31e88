/*
 * Stand-in for the host's Base64 encoder (outside code, no registry serves it), on java.util.Base64:
 * encodes bytes to Base64 text, broken into lines of at most lineLength characters (a multiple of 4).
 */
package com.zalnoren.util.encode;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @param data the bytes to encode
     * @param lineLength the longest line, rounded down to a multiple of 4; below 4 the text is one line
     * @return the Base64 text as ASCII bytes, lines separated by CR LF
     */
    public static byte[] encode(byte[] data, int lineLength) {
        String text = java.util.Base64.getMimeEncoder(lineLength, new byte[] { '\r', '\n' }).encodeToString(data);
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
