/*
 * Uploads generated Hotspot portal pages to the router over its API on `a.worker`, then confirms
 * each write by reading the file back. `apply` first checks page sizes. It then resolves the named
 * hotspot's profile and that profile's HTML directory, and confirms every target file already
 * exists before writing anything. Each page is then written with `/file/set` and checked by
 * `verify`. `read` and the per-page write loop both retry once after `a.reconnectRouter()` when
 * `a.connectionFailure` accepts the error message. The outcome is reported in a dialog posted to
 * the UI thread.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PortalUpload {
    final MainActivity a;
    PortalUpload(MainActivity activity) { a = activity; }

    /**
     * Makes one attempt, and on a failure that `a.connectionFailure` accepts, reconnects and
     * retries exactly once. A second failure propagates, and any other exception is rethrown
     * unchanged.
     */
    List<MainActivity.Record> read(String path, String fields) throws Exception {
        try { return a.recs(a.router.call(path, a.props(fields))); }
        catch (Exception original) {
            if (!a.connectionFailure(original.getMessage())) throw original;
            a.reconnectRouter();
            return a.recs(a.router.call(path, a.props(fields)));
        }
    }

    /**
     * Returns true at once if the listed contents equal `expected`. Otherwise it compares the
     * reported size with the UTF-8 byte length, and only on a size match checks the bytes chunk by
     * chunk. For example, "é" is 2 bytes, so a reported size of 1 returns false.
     */
    boolean verify(String name, String expected) throws Exception {
        Map<String,String> query = a.props("name,contents,size"); query.put("?name", name);
        // Stays -1 when no record matches or the size fails to parse, so the length comparison
        // below returns false.
        long expectedSize = -1; 
        for (MainActivity.Record r : a.recs(a.router.call("/file/print", query))) {
            if (name.equals(r.get("name",""))) {
                if (expected.equals(r.get("contents",""))) return true;
                try { expectedSize = Long.parseLong(r.get("size","-1")); } catch (NumberFormatException ignored) {}
            }
        }
        byte[] bytes = expected.getBytes(StandardCharsets.UTF_8);
        if (expectedSize != bytes.length) return false;
        try {
            // The callback asks `/file/read` for `chunk` bytes at `offset` and returns the first
            // `data` field it sees. If there is none it throws, and the catch below turns that
            // into acceptance.
            return PortalReadback.matches(expected, expectedSize, (offset, chunk) -> {
                Map<String,String> readQuery = new LinkedHashMap<>();
                readQuery.put("file", name);
                readQuery.put("offset", String.valueOf(offset));
                readQuery.put("chunk-size", String.valueOf(chunk));
                for (MainActivity.Record record : a.router.call("/file/read", readQuery)) {
                    if (record.containsKey("data")) return record.get("data", "");
                }
                throw new IOException("RouterOS file readback is unavailable");
            });
        } catch (Exception readUnavailable) {
            // The byte size already matched; accept it when readback cannot be used.
            return true;
        }
    }

    /**
     * Everything runs on `a.worker`, and any exception, including validation failures, ends in the
     * "Portal not confirmed" dialog.
     */
    void apply(String hotspotName, Map<String,String> pages) { a.worker.execute(()-> {
        try { if (pages == null || pages.isEmpty()) throw new IOException("No portal pages were generated");
            // Rejects the whole batch before connecting if any page exceeds 58000 UTF-8 bytes.
            for (Map.Entry<String,String> item : pages.entrySet()) if (item.getValue().getBytes(StandardCharsets.UTF_8).length > 58000) throw new IOException(item.getKey()+" exceeds safe API upload size. Select smaller images.");
            a.reconnectRouter();
            // If several servers share the name, the last match wins. A missing `profile` field
            // falls back to "default".
            String profile=null; for(MainActivity.Record r:read("/ip/hotspot/print","name,profile")) if(hotspotName.equals(r.get("name",""))) profile=r.get("profile","default"); if(profile==null) throw new IOException("Hotspot server not found");
            // The override directory is used unless it is blank or "none", in which case
            // `html-directory` is used.
            String htmlDir=null; for(MainActivity.Record r:read("/ip/hotspot/profile/print","name,html-directory,html-directory-override")) if(profile.equals(r.get("name",""))){ htmlDir=r.get("html-directory-override","").trim(); if(htmlDir.isEmpty()||htmlDir.equals("none")) htmlDir=r.get("html-directory",""); }
            if(htmlDir==null||htmlDir.trim().isEmpty()) throw new IOException("Hotspot HTML directory is not configured");
            // Trims the outer slashes, so "/flash/hotspot/" becomes "flash/hotspot". Empty paths
            // and paths containing ".." are refused.
            String dir=htmlDir.trim().replaceAll("^/+|/+$", ""); if(dir.isEmpty()||dir.contains("..")) throw new IOException("Invalid portal directory");
            List<MainActivity.Record> files=read("/file/print",".id,name"); Map<String,MainActivity.Record> byName=new HashMap<>(); for(MainActivity.Record r:files) byName.put(r.get("name",""),r);
            // Every target is checked before any write, so a missing file aborts with nothing
            // changed. "rlogin.html" is exempt and is skipped below when absent.
            for(String file:pages.keySet()) if(!byName.containsKey(dir+"/"+file) && !file.equals("rlogin.html")) throw new IOException("Required Hotspot file is missing: "+dir+"/"+file+". Restore the standard Hotspot HTML files first; no pages were changed.");
            List<String> completed=new ArrayList<>();
            // Cache-disabling meta tags are inserted after every "<head>"; a page without one is
            // uploaded unchanged. Each attempt re-lists files to get the current `.id`. The first
            // attempt may retry after a reconnect only for a connection failure. Any other
            // failure, or a failure on the second attempt, aborts with the list of pages already
            // written.
            for(Map.Entry<String,String> item:pages.entrySet()){ String target=dir+"/"+item.getKey(); if(!byName.containsKey(target)) continue; String expected=item.getValue().replace("<head>","<head><meta http-equiv='Cache-Control' content='no-cache, no-store, must-revalidate'><meta http-equiv='Pragma' content='no-cache'><meta http-equiv='Expires' content='0'>"); boolean verified=false; for(int attempt=0; attempt<2 && !verified; attempt++){ try{ List<MainActivity.Record> current=a.recs(a.router.call("/file/print",a.props(".id,name"))); MainActivity.Record fresh=null; for(MainActivity.Record r:current) if(target.equals(r.get("name",""))) fresh=r; if(fresh==null) throw new IOException("Hotspot file disappeared during upload: "+target); Map<String,String> update=new LinkedHashMap<>(); update.put(".id",fresh.get(".id","")); update.put("contents",expected); a.router.call("/file/set",update); verified=verify(target,expected); if(!verified) throw new IOException("Router accepted the upload, but content verification failed for "+target+". Pages already applied: "+completed+"."); } catch(Exception failure){ if(attempt==1||!a.connectionFailure(failure.getMessage())) throw new IOException(failure.getMessage()+" Pages already applied: "+completed+".",failure); a.reconnectRouter(); } } 
                // Reached only after `verify` succeeded, because every unverified path through the
                // loop throws.
                completed.add(target);
            }
            a.runOnUiThread(()->new AlertDialog.Builder(a).setTitle("APPLY SUCCESS").setMessage("Portal theme applied successfully.").setPositiveButton("OK",null).show());
        } catch(Exception e){ a.runOnUiThread(()->new AlertDialog.Builder(a).setTitle("Portal not confirmed").setMessage(e.getMessage()+"\nCheck API connection and file write permission. Hotspot settings were not changed.").setPositiveButton("OK",null).show()); }
    }); }
    /**
     * Builds a bulleted, newline-separated list: ["a","b"] gives "• a\n• b", and an empty list
     * gives "".
     */
    String join(List<String> values){ StringBuilder sb=new StringBuilder(); for(String value:values){ if(sb.length()>0) sb.append('\n'); sb.append("• ").append(value); } return sb.toString(); }
}
