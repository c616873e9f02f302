/*
 * Keeps a per-account SQLite ledger of sold vouchers and backs it up to a remote sales service.
 * The database file name is the SHA-256 of the lowercased signed-in account, or of "demo:" plus
 * the install id, so each account gets its own file. recordRows scans router user records and
 * inserts newly sold vouchers as unsynced rows. It then starts a background thread that calls sync
 * and closes the helper afterwards. sync uploads pending rows in batches, marks acknowledged ones
 * synced, merges rows returned by the server, and advances a stored server cursor. The static busy
 * flag and attempted time are shared by every instance, and state holds the last outcome as text.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudSalesLedger extends SQLiteOpenHelper {
    final MainActivity a;
    final String owner, token;
    /**
     * busy blocks overlapping syncs, and attempted holds the time used for the 60-second throttle
     * on automatic syncs.
     */
    static boolean busy; static long attempted; String state = "Not synced yet";
    /**
     * owner and token are captured once; sync rechecks them against the current preferences before
     * every batch.
     */
    CloudSalesLedger(MainActivity a) { super(a, "sales-cloud-" + hash(account(a).isEmpty()?"demo:"+a.installId():account(a)) + ".db", null, 1); this.a=a; owner=account(a); token=a.prefs().getString("license_token", ""); }
    static String account(MainActivity a) { return a.prefs().getString("license_email", "").trim().toLowerCase(Locale.US); }
    /**
     * Each digest byte becomes two lowercase hex digits, giving 64 characters; any failure is
     * rethrown unchecked.
     */
    static String hash(String v) { try { StringBuilder r = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(v.getBytes("UTF-8"))) r.append(String.format(Locale.US, "%02x", b & 0xff)); return r.toString(); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * sync_state always holds one row, id 1, whose cursor starts at 0; synced 0 marks a row still
     * waiting for upload.
     */
    @Override public void onCreate(SQLiteDatabase database) { database.execSQL("CREATE TABLE sales(identity TEXT PRIMARY KEY,code TEXT,profile TEXT,price TEXT,sold_at INTEGER,router TEXT,synced INTEGER NOT NULL DEFAULT 0)"); database.execSQL("CREATE TABLE sync_state(id INTEGER PRIMARY KEY,cursor INTEGER NOT NULL)"); database.execSQL("INSERT INTO sync_state VALUES(1,0)"); }
    @Override public void onUpgrade(SQLiteDatabase d,int a,int b) {}
    String stamp(String profile, String first) { return new SalesLedger(a).stamp(profile, first); }
    /**
     * An id ending in a UUID maps to "sale:" plus the lowercased UUID, so case or any prefix does
     * not create a second identity; any other id is hashed with the install id, tying it to this
     * device.
     */
    String event(String id) { Matcher m=Pattern.compile("(?i)([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})$").matcher(id); return m.find() ? "sale:"+m.group(1).toLowerCase(Locale.US) : "legacy:"+hash(a.installId()+"|"+id); }
    ContentValues values(String identity,String code,String profile,String price,long sold,String router,int synced){ContentValues v=new ContentValues(); v.put("identity",identity); v.put("code",code); v.put("profile",profile); v.put("price",price); v.put("sold_at",sold); v.put("router",router); v.put("synced",synced); return v;}
    void observe(){ recordRows(a.users); }
    /**
     * Records rows before they are removed, so a sold voucher still reaches the ledger after it
     * disappears.
     */
    void captureBeforeDelete(List<MainActivity.Record> rows){ recordRows(rows); }
    void recordRows(List<MainActivity.Record> rows) {
        SQLiteDatabase database=getWritableDatabase(); database.beginTransaction();
        try {
            for (MainActivity.Record r : rows) {
                // A voucher counts as sold once it has uptime, traffic or an active session.
                boolean used=!r.get("uptime","0s").matches("0|0s|00:00:00") || a.longValue(r.get("bytes-in","0"))>0 || a.longValue(r.get("bytes-out","0"))>0;
                // A matching active session marks the voucher used even when its counters are
                // still zero.
                for (MainActivity.Record session : a.active) if (session.get("user","").equals(r.get("name",""))) used=true;
                Map<String,String> f=ProfileMapping.fields(r.get("comment",""));
                if (used && f.containsKey("sc-sale-id")) {
                    String price;
                    // Negative prices become "0" (for example "-5" gives "0"); a missing or
                    // unparseable price skips the voucher.
                    try { price=new BigDecimal(f.get("sc-price")).max(BigDecimal.ZERO).toPlainString(); } catch(Exception e){ continue; }
                    // The sale time comes from the voucher schedule's start date and time, tried
                    // strictly in two formats; it stays 0 when there is no schedule or neither
                    // format parses.
                    long sold=0; MainActivity.Record s=a.voucherSchedule(r); if (s!=null) for (String p:new String[]{"yyyy-MM-dd HH:mm:ss","MMM/dd/yyyy HH:mm:ss"}) try{SimpleDateFormat x=new SimpleDateFormat(p,Locale.US); x.setLenient(false); sold=x.parse(s.get("start-date","")+" "+s.get("start-time","")).getTime(); break;}catch(Exception ignored){}
                    // CONFLICT_IGNORE keeps the first stored copy, so rescanning the same voucher
                    // never resets its synced flag.
                    database.insertWithOnConflict("sales",null,values(event(f.get("sc-sale-id")),r.get("name",""),r.get("profile",""),price,sold,a.connectedHost,0),SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            database.setTransactionSuccessful();
        } finally{database.endTransaction();}
        // The throttle in sync can make this a no-op when another sync ran under a minute ago.
        new Thread(()->{try{sync(false);}finally{close();}},"ledger-sales-sync").start();
    }
    void sync(boolean manual) {
        // The check and the claim happen under one class lock; a manual sync skips the throttle
        // but still waits out a running sync.
        synchronized(CloudSalesLedger.class){ if(busy||(!manual&&System.currentTimeMillis()-attempted<60000))return; busy=true; attempted=System.currentTimeMillis(); }
        try {
            if(owner.isEmpty()){state="Demo is local only; sign in to back up sales.";return;}
            SQLiteDatabase d=getWritableDatabase();
            // At most 100 batches of at most 100 rows each, so one call uploads no more than
            // 10,000 rows.
            for(int batch=0;batch<100;batch++){
                // Stops before posting if the account or token changed, so rows are never sent
                // under different credentials.
                if(!owner.equals(account(a))||!token.equals(a.prefs().getString("license_token",""))) throw new Exception("Account changed");
                JSONArray rows=new JSONArray();
                try(android.database.Cursor c=d.rawQuery("SELECT identity,code,profile,price,sold_at,router FROM sales WHERE synced=0 LIMIT 100",null)){while(c.moveToNext())rows.put(new JSONObject().put("id",c.getString(0)).put("code",c.getString(1)).put("profile",c.getString(2)).put("price",c.getString(3)).put("soldAt",c.getLong(4)).put("router",c.getString(5)));}
                long cursor;try(android.database.Cursor s=d.rawQuery("SELECT cursor FROM sync_state WHERE id=1",null)){s.moveToFirst();cursor=s.getLong(0);}
                JSONObject response=a.postJson("https://sales-api.example/api/licenses/sales",new JSONObject().put("token",token).put("deviceId",a.installId()).put("rows",rows).put("cursor",cursor));
                // On failure the pending rows keep synced 0 and are resent later.
                if(!response.optBoolean("ok"))throw new Exception(response.optString("message","Cloud unavailable"));
                JSONArray ack=response.getJSONArray("ack"),remote=response.getJSONArray("rows");
                d.beginTransaction();try{
                    // Only identities the server acknowledges are marked synced; the rest are
                    // resent in the next batch.
                    for(int i=0;i<ack.length();i++)d.execSQL("UPDATE sales SET synced=1 WHERE identity=?",new Object[]{ack.getString(i)});
                    // Server rows overwrite local rows with the same identity and are stored as
                    // synced, so they are not uploaded back.
                    for(int i=0;i<remote.length();i++){JSONObject x=remote.getJSONObject(i);d.insertWithOnConflict("sales",null,values(BackgroundSalesSync.text(x,"id"),BackgroundSalesSync.text(x,"code"),BackgroundSalesSync.text(x,"profile"),BackgroundSalesSync.text(x,"price"),x.optLong("soldAt"),BackgroundSalesSync.text(x,"router"),1),SQLiteDatabase.CONFLICT_REPLACE);}
                    // Acks, merged rows and the new cursor commit together, so a failure leaves
                    // none of them applied.
                    d.execSQL("UPDATE sync_state SET cursor=? WHERE id=1",new Object[]{response.getLong("cursor")});d.setTransactionSuccessful();
                }finally{d.endTransaction();}
                // Finishes only when this batch was partial and the server reports no more rows;
                // the last sync time is stored per account.
                if(rows.length()<100&&!response.optBoolean("more")){
                    String now=new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US).format(new Date());a.prefs().edit().putString("sales_last_sync_"+owner,now).apply();state="Cloud synced";
                    return;
                }
            }
            // Batch limit reached before the server reported no more rows.
            state="More records pending; tap Sync again";
        }catch(Exception e){state="Not synced: "+e.getMessage()+". Local records kept.";}
        finally{synchronized(CloudSalesLedger.class){busy=false;}}
    }
    /**
     * Copies every row of the old sales.db, opened read-only, into this ledger as unsynced,
     * re-keying identities through event and ignoring duplicates, then forces a manual sync; q
     * runs on the UI thread whether the import worked or failed.
     */
    void importOld(Runnable q){File f=a.getDatabasePath("sales.db");if(!f.exists()){a.toast("No old records");return;}new AlertDialog.Builder(a).setTitle("Import old local sales?").setMessage("Import into "+owner+"? Only import this account's records. Original records are kept. Old manual entries from different devices may need duplicate review.").setNegativeButton("Cancel",null).setPositiveButton("Import",(x,y)->a.worker.execute(()->{try(SQLiteDatabase old=SQLiteDatabase.openDatabase(f.getPath(),null,SQLiteDatabase.OPEN_READONLY);android.database.Cursor m=old.rawQuery("SELECT identity,code,profile,price,sold_at,router FROM sales",null)){SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{while(m.moveToNext())d.insertWithOnConflict("sales",null,values(event(m.getString(0)),m.getString(1),m.getString(2),m.getString(3),m.getLong(4),m.getString(5),0),SQLiteDatabase.CONFLICT_IGNORE);d.setTransactionSuccessful();}finally{d.endTransaction();}sync(true);}catch(Exception e){state="Import failed; original records kept.";}a.runOnUiThread(q);}) ).show();}
    void show(){new SalesSummaryView(this).show();}}
