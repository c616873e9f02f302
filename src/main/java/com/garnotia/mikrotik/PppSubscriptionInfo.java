/*
 * Stores PPPoE subscription details (customer, phone, and start and end times in epoch
 * milliseconds) as a tagged, URL-encoded suffix of a free-text comment. `write` replaces the last
 * tagged suffix and `read` parses it back. The remaining helpers compute renewal end times and
 * format dates and time left for display.
 */
package com.garnotia.mikrotik;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class PppSubscriptionInfo {
    private static final String MARKER = "[GARNOTIA-PPPOE-SUB-V1]";

    static final class Info {
        String customer=""; String phone=""; long start=0; long end=0;
    }

    /**
     * Missing comment or marker yields defaults. Parsing starts at the last marker. Entries
     * without a key before "=" are skipped, undecodable values are kept raw, and unparseable
     * numbers leave 0.
     */
    static Info read(String comment) {
        Info info=new Info(); if(comment==null) return info;
        int marker=comment.lastIndexOf(MARKER); if(marker<0) return info;
        String data=comment.substring(marker+MARKER.length()).trim();
        for(String part:data.split(";")) {
            int equals=part.indexOf('='); if(equals<1) continue;
            String key=part.substring(0,equals); String value;
            try { value=URLDecoder.decode(part.substring(equals+1),"UTF-8"); }
            catch (Exception e) { value=part.substring(equals+1); }
            try {
                if(key.equals("customer")) info.customer=value;
                else if(key.equals("phone")) info.phone=value;
                else if(key.equals("start")) info.start=Long.parseLong(value);
                else if(key.equals("end")) info.end=Long.parseLong(value);
            } catch (Exception ignored) {}
        }
        return info;
    }

    static String write(String comment,String customer,String phone,long start,long end) {
        String base=comment==null?"":comment; int marker=base.lastIndexOf(MARKER);
        // Text before the last marker is kept trimmed, and the previous encoded section is
        // dropped.
        if(marker>=0) base=base.substring(0,marker).trim();
        String encoded=MARKER+"customer="+enc(customer)+";phone="+enc(phone)
                +";start="+start+";end="+end;
        return base.isEmpty()?encoded:base+"\n"+encoded;
    }

    /**
     * Extends from the later of now and the current end, so remaining time is kept. For example,
     * 30 days adds 2,592,000,000 ms.
     */
    static long renewFrom(long now,long currentEnd,int days) {
        if(days<1||days>3650) throw new IllegalArgumentException("Duration must be 1–3650 days");
        long base=Math.max(now,currentEnd); return base+days*86_400_000L;
    }

    static String date(long timestamp) {
        if(timestamp<=0) return "Not set";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault()).format(new Date(timestamp));
    }

    static String remaining(long end,long now) {
        if(end<=0) return "No expiry set"; long left=end-now; if(left<=0) return "Expired";
        long days=left/86_400_000L; long hours=(left/3_600_000L)%24;
        // For example, 90,000,000 ms left gives "1d 1h left". Under a day, whole hours are shown
        // with a floor of 1, so 20 minutes gives "1h left".
        return days>0?days+"d "+hours+"h left":Math.max(1,left/3_600_000L)+"h left";
    }

    private static String enc(String v) {
        try { return URLEncoder.encode(v==null?"":v,"UTF-8"); } catch (Exception e) { return ""; }
    }
}
