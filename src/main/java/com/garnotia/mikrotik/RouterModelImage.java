/*
 * Maps a model string to a bundled picture's asset name. It upper-cases the string, drops spaces
 * and checks substrings, so "ccr2004-16g-2s+ pc" matches the first rule. Null or an unknown model
 * gives null.
 */
package com.garnotia.mikrotik;

import java.util.Locale;

/** The asset picture of a router model, or null when the app has none. */
final class RouterModelImage {
    static String asset(String model) {
        String m = model == null ? "" : model.toUpperCase(Locale.US).replace(" ", "");
        // The order matters: each longer model name contains the shorter ones below it, so the
        // most specific check has to come first.
        if (m.contains("CCR2004-16G-2S+PC")) return "router_model_ccr2004_16g_2s_pc.webp";
        if (m.contains("CCR2004-16G-2S+")) return "ccr2004_16g_2splus.png";
        if (m.contains("CCR2004-16G")) return "router_model_ccr2004_16g_2s.webp";
        if (m.contains("L009UIGS-2HAXD")) return "router_model_l009uigs_2haxd_in.png";
        if (m.contains("L009UIGS-RM")) return "router_model_l009uigs_rm.webp";
        if (m.contains("L009")) return "router_l009.webp";
        return null;
    }
}
