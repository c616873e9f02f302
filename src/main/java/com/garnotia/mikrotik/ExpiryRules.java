/*
 * Reads router user and scheduler fields to decide whether a user has expired. seconds() turns the
 * router's duration and timestamp texts into seconds, and clock() turns the router clock fields
 * into epoch milliseconds. reason() checks the uptime limit, then the byte limit, then a validity
 * script, and returns the first that applies. unchanged() compares the fields that define a user,
 * treating a missing key like an empty one.
 */
package com.garnotia.mikrotik;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ExpiryRules {
    /**
     * Returns seconds, or -1 for null, empty or unparseable input. H:MM:SS takes any number of
     * hours, for example 1:30:00 is 5400, and may follow weeks and days, as in 1w2d1:30:00. Otherwise the value must be number-unit pairs with
     * nothing between or after them, for example 1w2d3h is 787600. "ms" is listed before "m" so
     * 5ms is not read as 5 minutes followed by a stray s.
     */
    static double seconds(String value) {
        try {
            if (value == null || value.isEmpty()) return -1;
            // The clock form may follow weeks and days, as the router prints a timestamp:
            // "2887w3d10:25:04.12".
            Matcher clock = Pattern.compile("(?:([0-9]+)w)?(?:([0-9]+)d)?([0-9]+):([0-5][0-9]):([0-5][0-9](?:\\.[0-9]+)?)").matcher(value);
            // matches() needs the whole string to fit, so 1d1:30:00 gives 86400 + 5400 = 91800,
            // while text after the seconds falls through to the unit form.
            if (clock.matches()) {
                return (clock.group(1) == null ? 0 : Double.parseDouble(clock.group(1)) * 604800)
                        + (clock.group(2) == null ? 0 : Double.parseDouble(clock.group(2)) * 86400)
                        + Double.parseDouble(clock.group(3)) * 3600 + Double.parseDouble(clock.group(4)) * 60 + Double.parseDouble(clock.group(5));
            }
            Matcher matcher = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)(ms|us|ns|w|d|h|m|s)").matcher(value);
            double total = 0;
            int cursor = 0;
            while (matcher.find()) {
                // A match that does not begin where the previous one ended means text was skipped;
                // for example, 5x3m returns -1 because 3m is found at index 2.
                if (matcher.start() != cursor) return -1;
                String unit = matcher.group(2);
                double multiplier = unit.equals("w") ? 604800
                        : unit.equals("d") ? 86400
                        : unit.equals("h") ? 3600
                        : unit.equals("m") ? 60
                        : unit.equals("ms") ? 0.001
                        : unit.equals("us") ? 0.000001
                        : unit.equals("ns") ? 0.000000001 : 1;
                total += Double.parseDouble(matcher.group(1)) * multiplier;
                cursor = matcher.end();
            }
            // cursor > 0 rejects text with no pair at all, cursor == length rejects trailing text,
            // and isFinite rejects digit runs long enough to parse as infinity.
            return cursor == value.length() && cursor > 0 && Double.isFinite(total) ? total : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    static long clock(Map<String, String> row) {
        try {
            String offset = row.get("gmt-offset");
            // The offset must be two-digit hours and minutes with an optional sign; an unsigned
            // 03:00 becomes GMT+03:00.
            if (offset == null || !offset.matches("[+-]?[0-9]{2}:[0-9]{2}")) return -1;
            String timeZone = "GMT" + (offset.startsWith("+") || offset.startsWith("-") ? offset : "+" + offset);
            // A missing date or time field puts the word null into the stamp, which neither format
            // accepts, so the result is -1.
            String stamp = row.get("date") + " " + row.get("time");
            String[] forms = {"yyyy-MM-dd HH:mm:ss", "MMM/dd/yyyy HH:mm:ss"};
            for (String form : forms) {
                SimpleDateFormat format = new SimpleDateFormat(form, Locale.US);
                // Strict parsing plus the full-length check rejects out-of-range fields and
                // trailing text, and parsed times that are not later than the fixed lower bound
                // are treated as invalid too.
                format.setLenient(false); format.setTimeZone(TimeZone.getTimeZone(timeZone));
                ParsePosition position = new ParsePosition(0);
                Date parsed = format.parse(stamp, position);
                if (parsed != null && position.getIndex() == stamp.length() && parsed.getTime() > 1577836800000L) return parsed.getTime();
            }
            return -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    static String reason(Map<String, String> user, Map<String, String> script, long now) {
        double limit = seconds(user.get("limit-uptime")), used = seconds(user.get("uptime"));
        // seconds() returns -1 for a missing or unreadable limit, so such a user skips this check.
        if (limit > 0 && used >= limit) return "Time limit reached";
        try {
            long total = Long.parseLong(user.getOrDefault("limit-bytes-total", "0"));
            long out = Long.parseLong(user.getOrDefault("bytes-out", "0"));
            long in = Long.parseLong(user.getOrDefault("bytes-in", "0"));
            // The test in >= total - out is the same as in + out >= total but never adds two
            // longs; for example, total 100, out 60 and in 40 reaches the limit. A non-numeric
            // field throws and skips only this check.
            if (total > 0 && out >= 0 && in >= 0 && (out >= total || in >= total - out)) return "Data limit reached";
        } catch (Exception ignored) {}
        if (script != null && now > 0) {
            String comment = script.getOrDefault("comment", "");
            int separator = comment.indexOf('\n');
            // The script counts only when its name ties it to this user's .id, its event starts
            // with the expiry marker, and the text after the first newline of its comment equals
            // the user's name. The line before that newline must not be empty and holds the end
            // time.
            if (separator > 0 && user.getOrDefault(".id", "").length() > 0
                    && script.getOrDefault("name", "").equals("garnotia-v2-" + user.get(".id"))
                    && script.getOrDefault("on-event", "").startsWith("# GARNOTIA EXPIRY V2")
                    && comment.substring(separator + 1).equals(user.get("name"))) {
                double ends = seconds(comment.substring(0, separator));
                // The end time is read with seconds(), so it may use the router's timestamp form,
                // and it is compared with now converted from milliseconds to seconds.
                if (ends > 0 && now / 1000.0 >= ends) return "Validity ended";
            }
        }
        // An empty string means none of the three limits applies.
        return "";
    }

    static boolean unchanged(Map<String, String> confirmed, Map<String, String> current) {
        // Only these six keys are compared, and a key missing from one map counts as equal to an
        // empty value in the other.
        for (String key : new String[]{".id", "name", "profile", "comment", "limit-uptime", "limit-bytes-total"})
            if (!confirmed.getOrDefault(key, "").equals(current.getOrDefault(key, ""))) return false;
        return true;
    }
}
