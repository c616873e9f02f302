/*
 * Derives a profile's time mode from its metadata and checks that the timers fit it. apply() calls
 * validate() before copying the matching timer into limit-uptime. describe() turns a mode and
 * duration into display text.
 */
package com.garnotia.mikrotik;

import java.util.Arrays;
import java.util.Map;

/**
 * Time-mode rules for profile metadata.
 */
final class ProfileTime {
    static String mode(Map<String,String> metadata){
        // Without time-mode, a nonempty validity means calendar and an empty one means unlimited.
        return metadata.getOrDefault("time-mode",
                metadata.getOrDefault("validity", "").isEmpty() ? "unlimited" : "calendar");
    }

    static String duration(Map<String,String> metadata){
        return metadata.getOrDefault(mode(metadata).equals("uptime") ? "uptime" : "validity", "");
    }

    static void validate(Map<String,String> metadata){
        String mode = mode(metadata), uptime = metadata.getOrDefault("uptime", ""),
                validity = metadata.getOrDefault("validity", "");
        if(!Arrays.asList("calendar", "uptime", "unlimited").contains(mode))
            throw new IllegalArgumentException("Invalid time mode");
        // Unlike validity in ProfileMapping, the unit letters here are case-sensitive, so 1H
        // fails.
        if(!uptime.isEmpty() && (!uptime.matches("(?:[0-9]+[wdhms])+") || !uptime.matches(".*[1-9].*")))
            throw new IllegalArgumentException("Online time must be a positive duration");
        // Metadata without time-mode only gets the format checks above. The one-timer rules and
        // the expiry restriction apply only when time-mode is set.
        if(!metadata.containsKey("time-mode"))
            return;
        if(mode.equals("uptime") && (uptime.isEmpty() || !validity.isEmpty()))
            throw new IllegalArgumentException("Online-time mode needs uptime only");
        if(mode.equals("calendar") && (validity.isEmpty() || !uptime.isEmpty()))
            throw new IllegalArgumentException("First-login mode needs validity only");
        if(mode.equals("unlimited") && (!uptime.isEmpty() || !validity.isEmpty()))
            throw new IllegalArgumentException("Unlimited time must not contain a timer");
        if(!mode.equals("calendar") && !metadata.getOrDefault("expired", "None").equals("None"))
            throw new IllegalArgumentException("Online/data quotas use RouterOS native limits; no automatic removal");
    }

    /** Applies the profile's time mode to RouterOS user attributes. */
    static void apply(Map<String,String> metadata, Map<String,String> target){
        validate(metadata);
        String mode = mode(metadata);
        String quota = null;
        // Calendar mode always writes validity, replacing any limit-uptime in target. Uptime mode
        // keeps an existing one, so uptime 2h with target already at 1h leaves 1h.
        if(mode.equals("calendar") && !metadata.getOrDefault("validity", "").isEmpty()){
            quota = metadata.get("validity");
        }else if(mode.equals("uptime") && !target.containsKey("limit-uptime")){
            quota = metadata.get("uptime");
        }
        if(quota != null) target.put("limit-uptime", quota);
    }

    static String describe(String mode, String duration){
        if(mode.equals("uptime")) return duration+" online time · pauses offline";
        if(mode.equals("unlimited")) return "Unlimited time · data limit applies";
        // Any mode other than uptime or unlimited gets the calendar text.
        return duration+" from first use · runs offline";
    }
}
