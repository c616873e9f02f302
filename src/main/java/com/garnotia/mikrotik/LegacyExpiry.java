/*
 * Reports that a user's expiry has passed when their comment holds a date and time written by an
 * expiry-tracking on-login script, returning a display reason or empty.
 */
package com.garnotia.mikrotik;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class LegacyExpiry {
    /** Return a reason when a Mikhmon-style expiry comment on the user has passed, otherwise empty. */
    static String reason(Map<String,String> user,Map<String,String> profile,String gmtOffset,long now){
        if(profile==null || now<=0 || !user.getOrDefault("profile","").equals(profile.getOrDefault("name","")))return "";
        String script=profile.getOrDefault("on-login","");
        // The user's profile must match, and its on-login script must contain the :put marker plus
        // comment and next-run; otherwise the comment is ignored.
        if(!Pattern.compile(":put\\s*\\(\",(?:rem|remc|ntf|ntfc),").matcher(script).find()
            || !script.contains("comment") || !script.contains("next-run"))return "";
        String comment=user.getOrDefault("comment","").trim();String date=comment.split(" ")[0];
        if(!comment.matches("(?:[0-9]{4}-[0-9]{2}-[0-9]{2}|(?i:jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)/[0-9]{2}/[0-9]{4}) [0-9]{2}:[0-9]{2}:[0-9]{2}"))return "";
        Map<String,String> fields=new HashMap<>();fields.put("date",date);fields.put("time",comment.split(" ")[1]);fields.put("gmt-offset",gmtOffset);
        long expiry=ExpiryRules.clock(fields);
        // A non-positive clock result means no expiry, and expiry counts from that exact moment.
        return expiry>0&&now>=expiry?"Mikhmon validity ended · "+comment:"";
    }
}
