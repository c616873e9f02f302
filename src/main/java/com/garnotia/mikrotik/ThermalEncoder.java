/*
 * Packs a 24-row band of ARGB pixels into printer bytes: a fixed header, the width as two
 * little-endian bytes, three bytes per column and a trailing line feed.
 */
package com.garnotia.mikrotik;

final class ThermalEncoder {
    static byte[] band(int[] pixels, int width, int height, int top) {
        byte[] out = new byte[5 + width * 3 + 1];
        out[0] = 0x1B; out[1] = 0x2A; out[2] = 0x21;
        out[3] = (byte) width; out[4] = (byte) (width >> 8);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < 24; y++) {
                int yy = top + y;
                if (yy < height) {
                    int p = pixels[yy * width + x];
                    // Pixels with R+G+B below 384 print. Row y sets bit 0x80 >> (y % 8) in byte y
                    // / 8, so row 10 sets 0x20 in the column's second byte.
                    if (((p >> 16) & 0xFF) + ((p >> 8) & 0xFF) + (p & 0xFF) < 384) {
                        out[5 + x * 3 + y / 8] |= (byte) (0x80 >> (y % 8));
                    }
                }
            }
        }
        out[out.length - 1] = 10;
        return out;
    }
}
