/*
 * Builds a one-screen wizard that turns enabled Ethernet ports on the connected router into new
 * Hotspot or LAN networks, then applies the setup as a background job. show() lays out a WAN
 * picker and one Row per port. The review button turns the Rows into PortSetupPlans, validates
 * them and shows a summary dialog whose confirm button calls apply(). Inside the VoucherJobService
 * job, preflight() checks the live router and a backup is saved and verified. create() then adds
 * each network, and only after that are the ports moved into their new bridges and checked.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NewRouterSetup {
    /**
     * One port's settings panel. Its views stay live so read() sees whatever is on screen when
     * review is pressed.
     */
    final class Row {
        final String port; final Spinner role; final EditText gateway,pool,dns,down,up; final CheckBox ttl,vpn;
        /**
         * n is the port's 1-based position in show()'s list, and it sets the default subnet and
         * portal name.
         */
        Row(String p,int n){port=p;LinearLayout b=activity.panel();b.addView(activity.text(p,19,false));
            role=activity.spinner(new String[]{"Unchanged","Hotspot","LAN"});b.addView(role);
            String net="10.77."+(76+n);gateway=activity.input("Gateway / prefix",net+".1/24");pool=activity.input("DHCP pool",net+".10-"+net+".254");
            dns=activity.input("Portal DNS name","portal"+n+".wifi");down=activity.input("Download Mbps","20");up=activity.input("Upload Mbps","20");
            LinearLayout options=new LinearLayout(activity);options.setOrientation(LinearLayout.VERTICAL);b.addView(options);options.setVisibility(View.GONE);
            activity.profileField(options,"Gateway / subnet",gateway);activity.profileField(options,"Customer IP pool",pool);activity.profileField(options,"Portal DNS (Hotspot only)",dns);
            activity.profileField(options,"Download Mbps",down);activity.profileField(options,"Upload Mbps",up);ttl=check("TTL Share Block · Hotspot only",false);vpn=check("Block common VPN ports",false);
            options.addView(ttl);options.addView(vpn);activity.body.addView(b,activity.margin(-1,-2,0,6,0,10));
            // Position 0 (Unchanged) hides every option. TTL and portal DNS can be edited only at
            // position 1 (Hotspot) and stay disabled for LAN.
            role.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?>a,View v,int i,long id){options.setVisibility(i==0?View.GONE:View.VISIBLE);ttl.setEnabled(i==1);dns.setEnabled(i==1);}@Override public void onNothingSelected(AdapterView<?> a){}});
        }
        /**
         * Returns null for Unchanged so the caller skips the port. Empty or non-numeric Mbps text
         * makes parseInt throw, and the review handler shows that as a toast. DNS text is passed
         * even for LAN, and hotspot is true only at position 1.
         */
        PortSetupPlan read(){if(role.getSelectedItemPosition()==0)return null;return new PortSetupPlan(port,gateway.getText().toString().trim(),pool.getText().toString().trim(),dns.getText().toString().trim(),role.getSelectedItemPosition()==1,ttl.isChecked(),vpn.isChecked(),Integer.parseInt(down.getText().toString().trim()),Integer.parseInt(up.getText().toString().trim()));}
    }
    final MainActivity activity;final List<Row>rows=new ArrayList<>();
    NewRouterSetup(MainActivity a){activity=a;}
    CheckBox check(String t,boolean s){CheckBox c=new CheckBox(activity);c.setText(activity.ui(t));c.setTextColor(activity.WHITE);c.setChecked(s);return c;}
    /**
     * Builds the wizard only with a live connection; otherwise it shows a message and adds
     * nothing.
     */
    void show(){if(!activity.connected||activity.router==null){activity.empty("Connect router first.");return;}activity.title("ONE CLICK SETUP","Choose WAN and each customer port");
        // Reads the cached interface list, not the router, and treats a missing disabled field as
        // enabled.
        List<String>ports=new ArrayList<>();for(MainActivity.Record r:activity.interfaces)if("ether".equals(r.get("type",""))&&!"true".equals(r.get("disabled","false")))ports.add(r.get("name",""));
        // Two ports is the minimum: one for the WAN and one for a customer network.
        if(ports.size()<2){activity.empty("Refresh the router: at least two enabled Ethernet ports are needed.");return;}
        activity.body.addView(activity.text("Each selected port gets its own network and total Mbps limit. Unchanged ports are left alone. Keep your phone connected through an UNCHANGED management port. No voucher profiles are created.",14,false));
        Spinner wan=activity.spinner(ports.toArray(new String[0]));activity.profileField(activity.body,"WAN · automatic IP (DHCP)",wan);
        // Every listed port gets a Row, including the one later picked as WAN. The pre-increment
        // makes numbering start at 1.
        int n=0;for(String p:ports)rows.add(new Row(p,++n));
        CheckBox allowFastTrackDisable=check("Allow disabling FastTrack rules (router-wide)",false);activity.body.addView(allowFastTrackDisable);
        activity.body.addView(activity.text("FastTrack can bypass speed limits and TTL. TTL limits IPv4 tethering only; VPN blocking is not complete protection. Profiles → Devices per voucher = 1; Lock User = Enable binds first-use device. This setup does not edit existing profiles.",13,false));
        Button apply=activity.button("REVIEW SETUP");activity.body.addView(apply);
        // Only rows not set to Unchanged become plans. Any exception, including parse errors from
        // read(), becomes a toast, with a fallback text when it has no message.
        apply.setOnClickListener(v->{try{List<PortSetupPlan>p=new ArrayList<>();for(Row r:rows){PortSetupPlan x=r.read();if(x!=null)p.add(x);}String w=String.valueOf(wan.getSelectedItem());PortSetupPlan.validateAll(w,p);StringBuilder m=new StringBuilder(activity.ui("WAN")+": "+w+" · DHCP\n\n");for(PortSetupPlan x:p)m.append(planSummary(x)).append("\n\n");m.append(activity.ui("Backup first. Selected ports will leave their current bridge LAST. Connection may drop. No automatic retry/rollback.")).append("\n").append(activity.ui("FastTrack disable")).append(": ").append(allowFastTrackDisable.isChecked()?"YES":"NO").append("\n").append(activity.ui("Existing voucher profiles remain unchanged."));
            // The FastTrack checkbox is read again when the dialog is confirmed, so apply() gets
            // its state at that moment.
            new AlertDialog.Builder(activity).setTitle(activity.ui("Review before applying")).setMessage(m).setNegativeButton(activity.ui("Cancel"),null).setPositiveButton(activity.ui("BACKUP & APPLY"),(d,i)->apply(w,p,allowFastTrackDisable.isChecked())).show();}
            catch(Exception e){activity.toast(e.getMessage()==null?"Check port settings":e.getMessage());}});
    }
    /**
     * For LAN the VPN part is appended to the pool line. Hotspot inserts a line before it, e.g.
     * "Portal DNS (Hotspot only): portal1.wifi · TTL: OFF · VPN ports: ALLOW".
     */
    String planSummary(PortSetupPlan p){String s=p.port+" → "+activity.ui(p.hotspot?"Hotspot":"LAN")+"\n"+activity.ui("Gateway / subnet")+": "+p.gateway+" · ↓"+p.down+" / ↑"+p.up+" Mbps\n"+activity.ui("Customer IP pool")+": "+p.pool;if(p.hotspot)s+= "\n"+activity.ui("Portal DNS (Hotspot only)")+": "+p.dns+" · "+activity.ui("TTL")+": "+(p.ttl?"ON":"OFF");return s+" · "+activity.ui("VPN ports")+": "+activity.ui(p.vpn?"BLOCK":"ALLOW");}
    List<MainActivity.Record>read(String id) throws Exception{return activity.recs(activity.router.call(id+"/print",null));}
    /**
     * Returns the first record whose field k equals v, or null. A missing field compares as an
     * empty string, and v must not be null.
     */
    MainActivity.Record find(List<MainActivity.Record>rs,String k,String v){for(MainActivity.Record r:rs)if(v.equals(r.get(k,"")))return r;return null;}
    void add(String id,Map<String,String>q) throws Exception{activity.router.call(id+"/add",q);}
    /**
     * Failing checks throw IOException, so the job stops at the first one and its message becomes
     * the result.
     */
    void require(boolean ok,String message) throws IOException{if(!ok)throw new IOException(message);}
    /**
     * Checks again against the live router, because the list behind show() may be stale. ports_
     * drops duplicate port names before the per-port checks.
     */
    void preflight(String wan,List<PortSetupPlan>plans,boolean allowFastTrackDisable) throws Exception{PortSetupPlan.validateAll(wan,plans);List<MainActivity.Record>ports=read("/interface");Set<String>ports_=new HashSet<>();for(PortSetupPlan p:plans)ports_.add(p.port);for(String n:ports_){MainActivity.Record r=find(ports,"name",n);require(r!=null&&"ether".equals(r.get("type",""))&&!"true".equals(r.get("disabled","false")),"Port unavailable: "+n);}MainActivity.Record wanr=find(ports,"name",wan);require(wanr!=null&&"ether".equals(wanr.get("type",""))&&!"true".equals(wanr.get("disabled","false")),"WAN unavailable");
        // Only the WAN's bridge membership is refused; selected customer ports may sit in a bridge
        // and are moved later.
        List<MainActivity.Record>bridgePorts=read("/interface/bridge/port");require(find(bridgePorts,"interface",wan)==null,"WAN is in a bridge. Separate WAN safely before setup.");
        // Dynamic WAN addresses are accepted and static ones rejected. Every existing address is
        // wrapped in a plan only to reuse range(), and no new subnet may overlap it; /31 and /32
        // addresses (PPPoE, VPN) have no host range and are skipped.
        for(MainActivity.Record a:read("/ip/address")){String iface=a.get("interface","");require(!ports_.contains(iface),"Selected port already has an IP: "+iface);require(!wan.equals(iface)||"true".equals(a.get("dynamic","false")),"WAN has a static IP. This wizard is DHCP-only; existing WAN is not replaced.");String cidr=a.get("address","");if(!cidr.isEmpty()&&!cidr.matches(".*/3[12]")){PortSetupPlan old=new PortSetupPlan("existing",cidr,"","",false,false,false,1,1);for(PortSetupPlan p:plans)require(!PortSetupPlan.overlaps(p.range(),old.range()),"Subnet overlaps existing router IP: "+cidr);}
            // An address that begins with connectedHost plus "/" is the one the phone reached the
            // router on, and it may not be on the WAN.
            if(cidr.startsWith(activity.connectedHost+"/")){require(!wan.equals(iface),"Do not change the management WAN connection.");boolean other=false,managementSeen=false;
            // If that address is on a bridge, at least one of that bridge's ports must stay
            // outside the selection. An interface with no bridge ports passes.
            for(MainActivity.Record p:bridgePorts)if(iface.equals(p.get("bridge",""))){managementSeen=true;if(!ports_.contains(p.get("interface","")))other=true;}require(!managementSeen||other,"Keep at least one management bridge port unchanged.");}}
        // An existing WAN DHCP client is reused by apply(), so a disabled one is refused here.
        for(MainActivity.Record c:read("/ip/dhcp-client"))if(wan.equals(c.get("interface","")))require(!"true".equals(c.get("disabled","false")),"Existing WAN DHCP is disabled; review it first.");
        // Any enabled fasttrack-connection rule blocks setup unless disabling was allowed.
        for(MainActivity.Record r:read("/ip/firewall/filter"))if("fasttrack-connection".equals(r.get("action",""))&&!"true".equals(r.get("disabled","false")))require(allowFastTrackDisable,"FastTrack is active. Allow its disabling in the review first.");
        // base() must be free in every menu that create() names after it, so a second run cannot
        // duplicate objects. Hotspot plans also need hotspot/login.html and hotspot/md5.js, the
        // directory the new profile uses.
        for(PortSetupPlan p:plans){for(String id:new String[]{"/interface/bridge","/ip/pool","/ip/dhcp-server","/ip/hotspot/profile","/ip/hotspot","/queue/simple"})require(find(read(id),"name",p.base())==null,"Setup name already exists: "+p.base()+". Review existing configuration; no duplicate setup.");if(p.hotspot){activity.quickSetupPreflight(p.gateway);List<MainActivity.Record>files=read("/file");require(find(files,"name","hotspot/login.html")!=null&&find(files,"name","hotspot/md5.js")!=null,"Hotspot HTML files are missing. Restore the router Hotspot files before applying.");}}}
    /**
     * Refuses to start while another job runs. The progress total is the plan count, advanced once
     * per port move. changed becomes true only after the backup file is confirmed, so failures in
     * preflight or the backup report that nothing was applied.
     */
    void apply(String wan,List<PortSetupPlan>plans,boolean disableFastTrack){if(VoucherJobService.busy()){activity.toast("Wait for the current router job.");return;}VoucherJobService.submit(activity,"Router setup",plans.size(),()->{String backup="garnotia-setup-"+System.currentTimeMillis();boolean changed=false;try{preflight(wan,plans,disableFastTrack);activity.router.call("/system/backup/save",activity.args("name",backup));require(find(read("/file"),"name",backup+".backup")!=null,"Backup not verified. Setup stopped.");changed=true;
        // Disables each enabled FastTrack rule by its .id and leaves rules that are already
        // disabled untouched.
        if(disableFastTrack)for(MainActivity.Record r:read("/ip/firewall/filter"))if("fasttrack-connection".equals(r.get("action",""))&&!"true".equals(r.get("disabled","false")))activity.router.call("/ip/firewall/filter/set",activity.args(".id",r.get(".id",""),"disabled","yes"));
        // Adds a WAN DHCP client only when none exists; an existing one is kept as it is.
        MainActivity.Record oldClient=find(read("/ip/dhcp-client"),"interface",wan);if(oldClient==null)add("/ip/dhcp-client",activity.args("interface",wan,"add-default-route","yes","use-peer-dns","yes","disabled","no","comment","GARNOTIA setup WAN"));
        // Every network is built while the ports still sit in their old bridges.
        for(PortSetupPlan p:plans)create(wan,p);
        // Ports leave their current bridge only after every new network exists.
        int n=0;for(PortSetupPlan p:plans){MainActivity.Record bp=find(read("/interface/bridge/port"),"interface",p.port);if(bp==null)add("/interface/bridge/port",activity.args("interface",p.port,"bridge",p.base(),"comment","GARNOTIA setup"));else activity.router.call("/interface/bridge/port/set",activity.args(".id",bp.get(".id",""),"bridge",p.base()));VoucherJobService.progress(++n);}
        // Re-reads the router to confirm each move and each queue. Both limit formats pass: with
        // up=20 and down=20, either "20M/20M" or "20000000/20000000".
        for(PortSetupPlan p:plans){MainActivity.Record bp=find(read("/interface/bridge/port"),"interface",p.port);require(bp!=null&&p.base().equals(bp.get("bridge","")),"Port move not confirmed: "+p.port);MainActivity.Record q=find(read("/queue/simple"),"name",p.base());require(q!=null&&(p.up+"M/"+p.down+"M").equals(q.get("max-limit",""))||q!=null&&(p.up*1000000L+"/"+p.down*1000000L).equals(q.get("max-limit","")),"Queue not verified: "+p.port);}
        // The text is taken from VoucherJobService.result and shown on the UI thread only while
        // the activity is alive.
        VoucherJobService.result("Setup saved. Backup: "+backup+".backup. Test Internet and voucher login on each port.");}catch(Exception e){VoucherJobService.result((changed?"Setup incomplete; changes may already exist. Backup: "+backup+".backup. ":"No network setup applied. ")+e.getMessage()+". No automatic retry.");}String result=VoucherJobService.result;activity.runOnUiThread(()->{if(!activity.isDestroyed()&&!activity.isFinishing()) new AlertDialog.Builder(activity).setTitle("Router setup result").setMessage(result).setPositiveButton("OK",null).show();});});}
    void create(String wan,PortSetupPlan p) throws Exception{String name=p.base(),comment="GARNOTIA setup "+p.port;add("/interface/bridge",activity.args("name",name,"protocol-mode","rstp","comment",comment));add("/ip/address",activity.args("address",p.gateway,"interface",name,"comment",comment));add("/ip/pool",activity.args("name",name,"ranges",p.pool));add("/ip/dhcp-server",activity.args("name",name,"interface",name,"address-pool",name,"lease-time","1h","disabled","no"));add("/ip/dhcp-server/network",activity.args("address",p.network(),"gateway",p.gateway.split("/")[0],"dns-server","1.1.1.1,8.8.8.8","comment",comment));add("/ip/firewall/nat",activity.args("chain","srcnat","src-address",p.network(),"out-interface",wan,"action","masquerade","comment",comment));add("/queue/simple",activity.args("name",name,"target",p.network(),"max-limit",p.up+"M/"+p.down+"M","comment",comment));
        // The hotspot server uses the same pool and a profile of the same name, with its portal
        // address taken from the gateway.
        if(p.hotspot){add("/ip/hotspot/profile",activity.args("name",name,"hotspot-address",p.gateway.split("/")[0],"dns-name",p.dns,"html-directory","hotspot","login-by","http-chap,cookie"));add("/ip/hotspot",activity.args("name",name,"interface",name,"address-pool",name,"profile",name,"disabled","no"));}
        // Sets TTL to 1 on packets that leave the bridge toward the subnet, so a client cannot
        // forward them to another device.
        if(p.ttl)add("/ip/firewall/mangle",activity.args("chain","postrouting","out-interface",name,"dst-address",p.network(),"action","change-ttl","new-ttl","set:1","passthrough","no","comment",comment+" TTL"));
        filter(activity.args("chain","input","in-interface",name,"protocol","udp","dst-port","67","action","accept","comment",comment+" DHCP"));
        // For Hotspot, hotspot=auth limits this Internet accept rule to logged-in clients.
        Map<String,String>fwd=activity.args("chain","forward","in-interface",name,"out-interface",wan,"src-address",p.network(),"action","accept","comment",comment+" Internet");if(p.hotspot)fwd.put("hotspot","auth");filter(fwd);
        // Lets WAN traffic in only for established or related connections.
        filter(activity.args("chain","forward","in-interface",wan,"out-interface",name,"dst-address",p.network(),"connection-state","established,related","action","accept","comment",comment+" Return"));
        // The drop rules are added last. Because filter() puts each rule on top, they sit above
        // this port's Internet accept and match first.
        if(p.vpn){vpn(wan,p,"udp","500,4500,1701,1194,51820");vpn(wan,p,"tcp","1723,1194");vpn(wan,p,"gre","");vpn(wan,p,"ipsec-esp","");}}
    /**
     * Places each rule before the current first one, so later calls end up above earlier ones.
     * With an empty filter list the rule is simply appended.
     */
    void filter(Map<String,String>q) throws Exception{List<MainActivity.Record>rs=read("/ip/firewall/filter");if(!rs.isEmpty())q.put("place-before",rs.get(0).get(".id",""));add("/ip/firewall/filter",q);}
    /**
     * An empty ports string omits dst-port, so GRE and ESP are dropped for the whole protocol.
     */
    void vpn(String wan,PortSetupPlan p,String proto,String ports) throws Exception{Map<String,String>q=activity.args("chain","forward","src-address",p.network(),"out-interface",wan,"protocol",proto,"action","drop","comment","GARNOTIA setup "+p.port+" VPN "+proto);if(!ports.isEmpty())q.put("dst-port",ports);filter(q);}
}
