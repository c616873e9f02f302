/*
 * Treats an error message as a lost connection when it contains any of several network failure
 * phrases, ignoring case; a null message counts as empty and returns false.
 */
package com.garnotia.mikrotik;

import java.util.Locale;

final class ConnectionErrors {
    static boolean disconnected(String message) {
        String value = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return value.contains("broken pipe") || value.contains("socket") || value.contains("closed")
                || value.contains("eof") || value.contains("timed out") || value.contains("connection reset")
                || value.contains("connection abort") || value.contains("econnaborted")
                || value.contains("connection was aborted");
    }
}
