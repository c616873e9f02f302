package com.garnotia.mikrotik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts upload/download profile rates between an editable value with a
 * separate unit and RouterOS tokens. Plain numbers take the selected unit;
 * input that already carries k/m/g suffixes is kept as typed.
 */
final class ProfileRate {
    /**
     * Matches "up/down", each side an optional decimal with an optional k/m/g suffix.
     */
    private static final Pattern PAIR = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)([kKmMgG]?)/([0-9]+(?:\\.[0-9]+)?)([kKmMgG]?)$");

    private ProfileRate(){}

    /**
     * The value is split from its unit only when both sides share a suffix, so "2M/5M" gives
     * {"2/5","MB"}. Mixed or bare input stays as text under MB.
     */
    static String[] forEdit(String value){
        String input = value == null ? "" : value.trim();
        if(input.isEmpty()) return new String[]{"", "MB"};
        Matcher match = PAIR.matcher(input);
        if(!match.matches() || match.group(2).isEmpty()
                || !match.group(2).equalsIgnoreCase(match.group(4)))
            return new String[]{input, "MB"};
        String unit = match.group(2).equalsIgnoreCase("k") ? "KB"
                : match.group(2).equalsIgnoreCase("m") ? "MB" : "GB";
        return new String[]{match.group(1)+"/"+match.group(3), unit};
    }

    /**
     * Any suffix leaves the input unchanged. "1/2" with KB becomes "1K/2K", and an unknown unit
     * gives M.
     */
    static String toRouter(String value, String unit){
        String input = value == null ? "" : value.trim();
        if(input.isEmpty()) return "";
        Matcher match = PAIR.matcher(input);
        if(!match.matches())
            throw new IllegalArgumentException("Enter upload/download like 1/1.");
        if(!match.group(2).isEmpty() || !match.group(4).isEmpty()) return input;
        String letter = (unit == null ? "" : unit).equals("KB") ? "K"
                : (unit == null ? "" : unit).equals("GB") ? "G" : "M";
        return match.group(1)+letter+"/"+match.group(3)+letter;
    }
}
