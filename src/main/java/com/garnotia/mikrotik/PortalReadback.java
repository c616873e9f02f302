/*
 * Checks that a stored file equals the expected text byte for byte. It compares sizes first, then
 * compares content in chunks of at most 32768 bytes fetched through Reader. A null chunk or any
 * differing byte returns false.
 */
package com.garnotia.mikrotik;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class PortalReadback {
    interface Reader { String read(int offset, int maxBytes) throws Exception; }

    static boolean matches(String expected, long fileSize, Reader reader) throws Exception {
        byte[] expectedBytes = expected.getBytes(StandardCharsets.UTF_8);
        if (fileSize != expectedBytes.length) return false;
        int offset = 0;
        while (offset < expectedBytes.length) {
            // For 40000 bytes the chunks are 0–32768 and 32768–40000, unless byte 32768 continues
            // a character, in which case the first chunk ends earlier.
            int boundary = Math.min(expectedBytes.length, offset + 32768);
            // Step back so a chunk never ends inside a multi-byte UTF-8 sequence
            while (boundary < expectedBytes.length && (expectedBytes[boundary] & 0xC0) == 0x80) boundary--;
            String actual = reader.read(offset, boundary - offset);
            byte[] actualBytes = actual == null ? null : actual.getBytes(StandardCharsets.UTF_8);
            if (actualBytes == null
                    || !Arrays.equals(Arrays.copyOfRange(expectedBytes, offset, boundary), actualBytes)) return false;
            offset = boundary;
        }
        return true;
    }
}
