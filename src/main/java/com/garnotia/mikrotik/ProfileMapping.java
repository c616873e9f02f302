/*
 * Turns GARNOTIA profile metadata into RouterOS hotspot on-login and on-logout script text, and
 * reads it back. login() checks the metadata with validate(), strips any earlier generated block
 * with clean(), then writes a BEGIN/END block, a "# " metadata line and the rest of the script.
 * read() and clean() later find that metadata line. The login code creates a per-user scheduler
 * that runs event() text and stores the deadline and user name in its comment. It also writes an
 * end date into the user comment in the form expiryCommentMillis() parses.
 */
package com.garnotia.mikrotik;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProfileMapping {
    /**
     * clean() cuts from BEGIN through the first END, so hand edits inside the block are lost on
     * the next login() or logout().
     */
    static final String BEGIN = "# GARNOTIA EXPIRY V2 BEGIN";
    static final String END = "# GARNOTIA EXPIRY V2 END";
    /**
     * Items without '=' or with an empty key are skipped, so the leading "GARNOTIA PROFILE" item
     * is dropped; a repeated key keeps its last value. The -1 limit keeps trailing empty values.
     */
    static Map<String,String> fields(String metadata){ Map<String,String> m=new LinkedHashMap<>(); String[] p=metadata.split(";",-1); for(String item:p){int i=item.indexOf('='); if(i>0)m.put(item.substring(0,i),item.substring(i+1));} return m; }
    /**
     * Lookup order is the "# GARNOTIA PROFILE;" line in the script, then the metadata, then the
     * positional :put marker. Marker columns are 1 expired, 2 price, 3 validity, 4 selling and 6
     * lock; expired codes rem/remc map to Remove and ntf/ntfc to Disable.
     */
    static String read(String script, String metadata, String key, String fallback){ for(String line:script.split("\n")) if(line.startsWith("# GARNOTIA PROFILE;")){Map<String,String>m=fields(line); if(m.containsKey(key))return m.get(key);} Map<String,String>m=fields(metadata); if(m.containsKey(key))return m.get(key); Matcher t=Pattern.compile(":put\\s*\\(\"([^\"]*)\"\\)").matcher(script); if(t.find()){String[] c=t.group(1).split(",",-1); int i=key.equals("expired")?1:key.equals("price")?2:key.equals("validity")?3:key.equals("selling")?4:key.equals("lock")?6:-1; if(i>=0&&c.length>i){String v=c[i]; if(key.equals("expired"))return v.equals("rem")||v.equals("remc")?"Remove":v.equals("ntf")||v.equals("ntfc")?"Disable":"None"; if(key.equals("lock"))return v.equals("Enable")||v.equals("enable")?"Enable":"Disable"; return v;}} return fallback; }
    static String clean(String script){
        int b=script.indexOf(BEGIN),e=script.indexOf(END);
        // A missing END gives e=-1, which is below any found BEGIN and so also throws. Only the
        // first block is cut.
        if(b>=0){if(e<b)throw new IllegalArgumentException("Incomplete GARNOTIA expiry script; preserve and review it first"); script=script.substring(0,b)+script.substring(e+END.length());}
        // Every metadata line is removed with its line break, so the single fresh "# " line that
        // login() adds is never duplicated.
        return script.replaceAll("(?m)^# GARNOTIA PROFILE;[^\\r\\n]*\\r?\\n?","").trim();
    }
    /**
     * Backslash is escaped first so the backslashes added for quote, $, CR and LF are not doubled;
     * for example a"b becomes "a\"b" with outer quotes. Escaping $ stops RouterOS from expanding
     * variables inside the string.
     */
    static String literal(String s){ return "\""+s.replace("\\","\\\\").replace("\"","\\\"").replace("$","\\$").replace("\r","\\r").replace("\n","\\n")+"\""; }
    /**
     * Reads the end date that login() puts on the first line of the user comment; 0 stands for an
     * absent, malformed or unparsable date.
     */
    static long expiryCommentMillis(String memo, String timeZone){
        if(memo==null||memo.isEmpty())return 0L; String line=memo.split("\\r?\\n",2)[0].trim();
        // The month match ignores case because the 19-character branch in login() writes lowercase
        // month names.
        if(!line.matches("(?i)(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2} R"))return 0L;
        // An unsigned offset such as 07:00 becomes +07:00, giving the zone id GMT+07:00.
        String zone=timeZone==null?"":timeZone; if(!zone.matches("[+-]?[0-9]{2}:[0-9]{2}"))return 0L; if(!zone.startsWith("+")&&!zone.startsWith("-"))zone="+"+zone;
        // Non-lenient parsing rejects values such as day 31 in a 30-day month instead of rolling
        // them over.
        try{SimpleDateFormat f=new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss 'R'",Locale.US); f.setLenient(false); f.setTimeZone(TimeZone.getTimeZone("GMT"+zone)); Date d=f.parse(line); return d==null?0L:d.getTime();}catch(Exception e){return 0L;}
    }
    /**
     * Values may not contain ';' because it separates metadata fields, or ',' because it separates
     * marker columns; quote, $, backslash and line breaks would break the quoted strings built in
     * login(). Validity needs w/d/h/m/s groups with a nonzero digit, so 1h30m passes and 0h fails.
     * A missing expired or lock key fails the first two checks.
     */
    static void validate(Map<String,String>m){ if(!Arrays.asList("None","Remove","Disable").contains(m.get("expired")))throw new IllegalArgumentException("Select a valid expiry action"); if(!Arrays.asList("Enable","Disable").contains(m.get("lock")))throw new IllegalArgumentException("Select a valid MAC lock option"); for(String v:m.values()) if(v.contains(";")||v.contains(",")||v.contains("\n")||v.contains("\r")||v.contains("\"")||v.contains("$")||v.contains("\\"))throw new IllegalArgumentException("Profile metadata contains unsupported characters"); String v=m.getOrDefault("validity",""); if(!v.isEmpty()&&!v.matches("(?i)(?:[0-9]+[wdhms])+"))throw new IllegalArgumentException("Validity: use 1h, 30m, 1d or leave blank for data-only"); if(!v.isEmpty()&&!v.matches(".*[1-9].*"))throw new IllegalArgumentException("Validity must be positive or blank"); ProfileTime.validate(m); DataUnits.bytes(m.getOrDefault("data-gb",""),"GB"); String um=m.getOrDefault("user-mode",""); if(!um.isEmpty()&&!Arrays.asList(MainActivity.USER_MODES).contains(um))throw new IllegalArgumentException("Select a valid voucher login mode"); }
    /**
     * The item count must be the map size plus one for the leading GARNOTIA PROFILE item, which
     * catches duplicate keys and items without '='. Together with the six required keys, the size
     * rules allow only user-mode and the time-mode/uptime pair as extras; all three present means
     * exactly 9 entries.
     */
    static String login(String metadata, String script){ if(!metadata.startsWith("GARNOTIA PROFILE;"))throw new IllegalArgumentException("Invalid profile metadata fields"); Map<String,String>m=fields(metadata);validate(m); String exp=m.getOrDefault("expired","None"),validity=m.getOrDefault("validity",""); boolean remove=exp.equals("Remove"),dis=exp.equals("Disable"),ok=m.containsKey("time-mode")&&m.containsKey("uptime")?m.size()==(m.containsKey("user-mode")?9:8):m.size()==(m.containsKey("user-mode")?7:6); if(metadata.split(";",-1).length!=m.size()+1||!ok||!m.keySet().containsAll(Arrays.asList("expired","validity","price","selling","lock","data-gb")))throw new IllegalArgumentException("Missing or duplicate profile metadata"); String body=clean(script);
        // An existing Mikhmon expiry marker outside a GARNOTIA block is refused rather than
        // replaced.
        if(!script.contains(BEGIN)&&Pattern.compile(":put\\s*\\(\",(?:rem|remc|ntf|ntfc),").matcher(body).find())throw new IllegalArgumentException("Existing Mikhmon expiry script is preserved. Create a new GARNOTIA profile instead of overwriting its expiry logic.");
        // The marker always holds rem and Enable, with validity and selling in columns 3 and 4.
        // read() checks the metadata line first, so for generated scripts it returns the real
        // settings. $user and $"mac-address" are hotspot login variables.
        String marker=":put (\",rem,0,"+validity+","+m.getOrDefault("selling","")+",,Enable,,mikhmon,2603001,\");"; StringBuilder s=new StringBuilder(marker+"\n"); s.append(":local uid [/ip hotspot user find where name=$user]; :if ([:len $uid] = 0) do={:return};\n"); if(m.getOrDefault("lock","Disable").equals("Enable"))s.append(":if ([:len $\"mac-address\"] > 0) do={/ip hotspot user set $uid mac-address=$\"mac-address\"};\n");
        // With no expiry action and no validity, nothing needs to expire, so no scheduler is
        // created.
        if(!remove&&!dis&&validity.isEmpty())return BEGIN+"\n"+s+END+"\n# "+metadata+"\n"+body;
        // For "None" the event is a placeholder that only marks the scheduler as a GARNOTIA one.
        // Its scheduler is added disabled.
        String event=literal(exp.equals("None")?"# GARNOTIA EXPIRY V2\n:local state \"GARNOTIA expiry record\";":event(remove)).replace("@UID@","$uid");
        // The scheduler name includes the user id, giving one per user. The :do wrapper sends any
        // setup failure to the on-error handler.
        s.append(":do { :local sn (\"garnotia-v2-\" . $uid); :local sid [/system scheduler find where name=$sn];\n");
        // A same-named scheduler whose event does not start with the GARNOTIA marker aborts
        // instead of being reused.
        s.append(":if ([:len $sid] > 0) do={:if ([:find [/system scheduler get $sid on-event] \"# GARNOTIA EXPIRY V2\"] != 0) do={:error \"Expiry scheduler name conflict\"}};\n");
        // Only the first login creates the per-user expiry scheduler.
        s.append(":if ([:len $sid] = 0) do={:local deadline 0s;");
        if(!validity.isEmpty()){
            s.append(":set deadline ([:timestamp] + [:totime "+literal(validity)+"]);");
            // A temporary scheduler's next-run gives the end date, written as a Mikhmon-style user comment.
            s.append(":local dateSn (\"garnotia-date-\" . $uid); :local oldDateSid [/system scheduler find where name=$dateSn]; :if ([:len $oldDateSid] > 0) do={:if ([/system scheduler get $oldDateSid comment] = \"GARNOTIA TEMP DATE\") do={/system scheduler remove $oldDateSid} else={:error \"Mikhmon date scheduler name conflict\"}};\n");
            // The temporary scheduler starts now with the validity as its interval, so after the
            // 2s wait its next-run is about now plus validity. The branches below normalise that
            // text to 20 characters.
            s.append(":local dateSid [/system scheduler add name=$dateSn start-date=[/system clock get date] start-time=[/system clock get time] interval="+literal(validity)+" disabled=no policy=read,write,test,policy comment=\"GARNOTIA TEMP DATE\" on-event=\":nothing\"]; :delay 2s; :local nextText [:tostr [/system scheduler get $dateSid next-run]]; /system scheduler remove $dateSid; :local endText \"\"; :local dateLen [:len $nextText];\n");
            // An 8-character next-run is a time only (later today), so the clock date is put in
            // front and the branches below read it as a full date.
            s.append(":if ($dateLen = 8) do={:set nextText ([/system clock get date] . \" \" . $nextText); :set dateLen [:len $nextText]};\n");
            // A 15-character next-run lacks a year, so characters 7 to 10 of the clock date supply
            // it, giving mmm/dd/yyyy hh:mm:ss.
            s.append(":if ($dateLen = 15) do={:local today [/system clock get date]; :set endText ([:pick $nextText 0 6] . \"/\" . [:pick $today 7 11] . \" \" . [:pick $nextText 7 15])};\n");
            // A 19-character value is read as yyyy-mm-dd hh:mm:ss. The month number picks a
            // lowercase name, defaulting to jan, so month 03 becomes mar/dd/yyyy hh:mm:ss.
            s.append(":if ($dateLen = 19) do={:local mm [:pick $nextText 5 7]; :local mon \"jan\"; :if ($mm=\"02\") do={:set mon \"feb\"}; :if ($mm=\"03\") do={:set mon \"mar\"}; :if ($mm=\"04\") do={:set mon \"apr\"}; :if ($mm=\"05\") do={:set mon \"may\"}; :if ($mm=\"06\") do={:set mon \"jun\"}; :if ($mm=\"07\") do={:set mon \"jul\"}; :if ($mm=\"08\") do={:set mon \"aug\"}; :if ($mm=\"09\") do={:set mon \"sep\"}; :if ($mm=\"10\") do={:set mon \"oct\"}; :if ($mm=\"11\") do={:set mon \"nov\"}; :if ($mm=\"12\") do={:set mon \"dec\"}; :set endText ($mon . \"/\" . [:pick $nextText 8 10] . \"/\" . [:pick $nextText 0 4] . \" \" . [:pick $nextText 11 19])};\n");
            // Longer values keep their first 20 characters; any other length aborts. The date plus
            // " R" goes in front of the existing comment on its own line.
            s.append(":if ($dateLen >= 20) do={:set endText [:pick $nextText 0 20]}; :if ([:len $endText] != 20) do={:error \"Could not format Mikhmon expiry date\"}; :local endComment ($endText . \" R\"); :local oldComment [/ip hotspot user get $uid comment]; :if ([:len $oldComment] > 0) do={:set endComment ($endComment . \"\\n\" . $oldComment)}; /ip hotspot user set $uid comment=$endComment;\n");
        }
        // The comment is the deadline, a newline and the user name, which event() splits. With no
        // validity the deadline stays 0s, so only the data cap applies.
        s.append("/system scheduler add name=$sn start-date=[/system clock get date] start-time=[/system clock get time] interval=10s disabled="+(exp.equals("None")?"yes":"no")+" policy=read,write,test,policy comment=([:tostr $deadline] . \"\\n\" . $user) on-event="+event+";};\n");
        // On failure, drop the active session and abort the login.
        s.append("} on-error={:log error \"GARNOTIA: expiry setup failed; check RouterOS 7 clock, scheduler and permissions\"; /ip hotspot active remove [find where user=$user]; :error \"GARNOTIA expiry setup failed\"};\n");
        return BEGIN+"\n"+s+END+"\n# "+metadata+"\n"+body;
    }
    static String event(boolean remove){ return "# GARNOTIA EXPIRY V2\n:local uid \"@UID@\"; :local sid [/system scheduler find where name=(\"garnotia-v2-\" . $uid)]; :if ([:len $sid] = 0) do={:return}; :local memo [/system scheduler get $sid comment]; :local split [:find $memo \"\\n\"]; :if ([:typeof $split] = \"nil\") do={:error \"Invalid expiry state\"}; :local deadline [:totime [:pick $memo 0 $split]]; :local uname [:pick $memo ($split + 1) [:len $memo]]; :local found [/ip hotspot user find where name=$uname]; :if ([:len $found] = 0) do={/system scheduler remove $sid; :return}; :if ([:tostr $found] != $uid) do={/system scheduler remove $sid; :return}; :local cap [/ip hotspot user get $uid limit-bytes-total]; :local used ([/ip hotspot user get $uid bytes-in] + [/ip hotspot user get $uid bytes-out]); :if ((($deadline > 0s) && ([:timestamp] >= $deadline)) || (($cap > 0) && ($used >= $cap))) do={/ip hotspot active remove [find where user=$uname]; "+(remove?"/ip hotspot user remove $uid;":"/ip hotspot user set $uid disabled=yes;")+" "+(remove?"/system scheduler remove $sid;":"/system scheduler set $sid disabled=yes;")+"};"; }
    /**
     * Only Remove profiles get a logout block. Its scheduler is deleted only when its event starts
     * with the GARNOTIA marker.
     */
    static String logout(String metadata, String script){ Map<String,String>m=fields(metadata); String body=clean(script); if(!m.getOrDefault("expired","").equals("Remove"))return body; return body+"\n"+BEGIN+"\n:local uid [/ip hotspot user find where name=$user]; :if ([:len $uid] > 0) do={:local cap [/ip hotspot user get $uid limit-bytes-total]; :local used ([/ip hotspot user get $uid bytes-in] + [/ip hotspot user get $uid bytes-out]); :if (($cap > 0) && ($used >= $cap)) do={/ip hotspot active remove [find where user=$user]; /ip hotspot user remove $uid; :local sid [/system scheduler find where name=(\"garnotia-v2-\" . $uid)]; :if ([:len $sid] > 0) do={:if ([:find [/system scheduler get $sid on-event] \"# GARNOTIA EXPIRY V2\"] = 0) do={/system scheduler remove $sid}};};};\n"+END; }
}
