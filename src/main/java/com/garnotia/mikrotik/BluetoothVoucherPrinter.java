/*
 * Sends voucher slips to a paired Bluetooth printer and then asks whether they printed. choose
 * lists bonded devices, saves the picked address under the bluetooth_printer preference, then
 * either calls send or offers a test print. send falls back to choose when no address or connect
 * permission is present; otherwise it copies the list, marks the activity busy and opens an RFCOMM
 * socket on a worker thread. The worker thread writes each voucher through writeVoucher, then a
 * UI-thread dialog lets the user clear the matching queue rows. writeSlip and slipText build a
 * centred text slip from preferences and voucher fields.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Print coordinator for one activity. The two static flags are shared by every instance, so a
 * second chooser or a second confirmation dialog cannot open while one is up. A destroyed activity
 * takes its dialogs without dismissing them, so MainActivity.onDestroy clears both flags.
 */
final class BluetoothVoucherPrinter {
    /**
     * The activity supplies preferences, the queue lists and bluetoothPrinting, which together
     * with awaitingConfirmation blocks a new job while one runs or waits for its answer.
     */
    static boolean choosing=false; static boolean awaitingConfirmation=false; final MainActivity activity; BluetoothVoucherPrinter(MainActivity activity){this.activity=activity;}
    /**
     * Skipped once the activity is finishing, so no alert is attached to a window that is going
     * away.
     */
    void error(String message){if(!activity.isFinishing())new AlertDialog.Builder(activity).setTitle("Bluetooth printing").setMessage(message).setPositiveButton("OK",null).show();}
    /**
     * pending is null for plain printer selection and a list for a job that still needs a printer.
     * An open chooser makes the call a silent no-op, while a running or unconfirmed job shows an
     * error.
     */
    void choose(){choose(null);} void choose(List<MainActivity.Record> pending){ if(choosing)return; if(activity.bluetoothPrinting||awaitingConfirmation){error("Print job running."); return;}
        // On API 31 and later the list is parked in pendingBluetoothPrint and permission is
        // requested with code 807; nothing prints from this call.
        if(Build.VERSION.SDK_INT>=31&&activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED){activity.pendingBluetoothPrint=pending; activity.requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"},807); return;}
        try{BluetoothManager manager=(BluetoothManager)activity.getSystemService("bluetooth"); BluetoothAdapter adapter=manager==null?null:manager.getAdapter(); if(adapter==null){error("This device has no Bluetooth adapter."); return;}
            if(!adapter.isEnabled()){error("Turn on Bluetooth, then try again."); return;} List<BluetoothDevice> devices=new ArrayList<>(adapter.getBondedDevices());
            // With no bonded devices only system settings are offered; choosing was never set, so
            // nothing needs clearing.
            if(devices.isEmpty()){new AlertDialog.Builder(activity).setTitle("No paired printer").setMessage("Pair your printer in Android Bluetooth settings first.").setPositiveButton("Bluetooth settings",(a,b)->activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"))).setNegativeButton("Cancel",null).show(); return;}
            // The chosen address is saved before anything prints. With no pending list, the test
            // print passes an empty list, which send treats as a test job. The choosing flag is
            // cleared when the dialog is dismissed or its activity is destroyed.
            String[] labels=new String[devices.size()]; for(int i=0;i<labels.length;i++)labels[i]=devices.get(i).getName()+"\n"+devices.get(i).getAddress(); choosing=true; AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(pending==null?"Choose printer":"Print "+pending.size()+" codes · choose printer").setItems(labels,(a,b)->{BluetoothDevice device=devices.get(b); activity.prefs().edit().putString("bluetooth_printer",device.getAddress()).apply(); if(pending!=null)send(pending); else new AlertDialog.Builder(activity).setTitle("Printer selected").setMessage("Bluetooth pairing does not confirm printer compatibility. Test first.").setPositiveButton("Test Print",(test,which)->send(Collections.<MainActivity.Record>emptyList())).setNegativeButton("Close",null).show();}).setNegativeButton("Cancel",null).create(); dialog.setOnDismissListener(x->choosing=false); dialog.show();
        }catch(Exception error){choosing=false; error("Cannot list paired devices: "+error.getMessage());}
    }
    /**
     * With no saved address the job is routed through choose with a copy of the list; an empty
     * status list then gives a "Print 0 codes" chooser whose selection sends an empty list, which
     * is a test print.
     */
    void send(List<MainActivity.Record> status){ if(activity.bluetoothPrinting||awaitingConfirmation){error("Print job running."); return;} String address=activity.prefs().getString("bluetooth_printer",""); if(address.isEmpty()){choose(new ArrayList<>(status)); return;}
        // queued is a private copy, so later changes to the caller's list alter neither what
        // prints nor what confirmation clears. bluetoothPrinting is set before the thread starts
        // and reset only by the finally block.
        if(Build.VERSION.SDK_INT>=31&&activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED){choose(new ArrayList<>(status)); return;} List<MainActivity.Record> queued=new ArrayList<>(status); activity.bluetoothPrinting=true; if(activity.currentPage.equals("Printer"))activity.render(); activity.toast("Connecting printer…");
        // The watchdog closes the socket if connect or a voucher takes over 30 seconds, so the
        // blocked call throws and the job ends in the failure alert.
        new Thread(()->{BluetoothSocket socket=null; Runnable watchdog=null; Handler handler=new Handler(Looper.getMainLooper()); try{BluetoothAdapter adapter=((BluetoothManager)activity.getSystemService("bluetooth")).getAdapter(); if(adapter==null||!adapter.isEnabled())throw new IOException("Bluetooth is off."); UUID uuid=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); socket=adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(uuid); final BluetoothSocket active=socket; watchdog=()->{try{active.close();}catch(IOException ignored){}}; handler.postDelayed(watchdog,30_000L); socket.connect(); activity.runOnUiThread(()->activity.toast("Sending to printer…")); OutputStream output=socket.getOutputStream(); output.write(new byte[]{27,64}); int total;
            // An empty queue prints a fixed text line plus a sample voucher. Otherwise the
            // watchdog is re-armed after each voucher, so the 30-second limit applies per slip,
            // and total sums the pixel heights.
            if(queued.isEmpty()){output.write("GARNOTIA TEXT TEST\n0123456789\n\n".getBytes("US-ASCII")); MainActivity.Record test=new MainActivity.Record(); test.put("name","ABC123");test.put("password","456789");test.put("profile","3h");total=writeVoucher(output,test);} else {total=0; for(MainActivity.Record item:queued){total+=writeVoucher(output,item); output.flush(); handler.removeCallbacks(watchdog); handler.postDelayed(watchdog,30_000L);}}
            // The sleep lets the printer finish before the socket closes: 1500 ms plus 4 ms per
            // pixel row, capped at 25 s. For example, 2000 rows wait 9500 ms, and 5875 rows or
            // more hit the cap.
            output.write(new byte[]{27,100,(byte)(VoucherSlip.compact(activity)?6:4)}); output.flush(); Thread.sleep(Math.min(25_000,1_500+(long)total*4L));
            // Clearing removes only generated rows whose name and .id both match. A test job gets
            // no clear button. The dialog cannot be cancelled, so awaitingConfirmation is reset
            // by its dismiss listener or when its activity is destroyed.
            activity.runOnUiThread(()->{if(activity.isFinishing()||activity.isDestroyed())return; awaitingConfirmation=true; AlertDialog.Builder builder=new AlertDialog.Builder(activity).setTitle("Did all vouchers print?").setMessage("If all slips printed, choose Printed to clear this queue. Router vouchers stay. If any are missing or blank, keep the queue and retry those slips.").setNegativeButton("Not printed · keep",null).setCancelable(false); if(!queued.isEmpty())builder.setPositiveButton("Printed · clear queue",(x,y)->{PrintHistory.record(activity,queued,address); for(MainActivity.Record item:queued){activity.generated.removeIf(row->row.get("name","").equals(item.get("name",""))&&row.get(".id","").equals(item.get(".id","")));activity.printSelected.remove(item.get("name",""));} if(activity.currentPage.equals("Printer"))activity.render();}); AlertDialog dialog=builder.create(); dialog.setOnDismissListener(x->awaitingConfirmation=false); dialog.show();});
        }catch(Exception error){activity.runOnUiThread(()->error("Print failed: "+error.getMessage()+"\nCheck printer power, range and whether another app is connected. Some slips may already have printed; check paper before retrying. Vouchers are kept."));}finally{if(watchdog!=null)handler.removeCallbacks(watchdog); if(socket!=null)try{socket.close();}catch(IOException ignored){} activity.runOnUiThread(()->{activity.bluetoothPrinting=false; if(activity.currentPage.equals("Printer"))activity.render();});}},"garnotia-bluetooth-print").start();
    }
    /**
     * Copies the rendered bitmap's pixels and recycles it before encoding. Returns the pixel
     * height, which send uses to size its wait.
     */
    int writeVoucher(OutputStream output, MainActivity.Record voucher) throws IOException { Bitmap source=VoucherSlip.render(activity,voucher); int width=source.getWidth(), height=source.getHeight(); int[] pixels=new int[width*height]; source.getPixels(pixels,0,width,0,0,width,height); source.recycle();
        // Protocol 0 hands ThermalEncoder one 24-row step at a time. Any other value sends raster
        // blocks of up to 24 rows: a pixel is black when R+G+B is below 384, and bits are packed
        // from the most significant, so x=9 sets bit 64 of byte 1. The header holds bytesPerRow as
        // a low and high byte plus the row count, and a 100-row bitmap goes out as 24, 24, 24, 24
        // and 4 rows.
        if(activity.prefs().getInt("print_protocol",0)==0){output.write(new byte[]{27,'3',24}); for(int y=0;y<height;y+=24){output.write(ThermalEncoder.band(pixels,width,height,y)); output.flush();} output.write(new byte[]{27,'2'}); if(!VoucherSlip.compact(activity))output.write(new byte[]{'\n'});}
        else{int bytesPerRow=width/8; for(int y=0;y<height;y+=24){int rows=Math.min(24,height-y); byte[] data=new byte[bytesPerRow*rows]; for(int row=0;row<rows;row++)for(int x=0;x<width;x++){int pixel=pixels[(y+row)*width+x]; if(((pixel>>16&255)+(pixel>>8&255)+(pixel&255))<384)data[row*bytesPerRow+x/8]|=(byte)(128>>x%8);} output.write(new byte[]{29,118,48,0,(byte)bytesPerRow,(byte)(bytesPerRow>>8),(byte)rows,0}); output.write(data); output.flush();} if(!VoucherSlip.compact(activity))output.write(new byte[]{'\n','\n'});}
        return height;
    }
    /**
     * Draws centred text on a white bitmap, 576 dots wide for 80 mm and 384 otherwise, sent as one
     * raster block with a two-byte height. Offsets are clamped and scaled by 8, giving x from -40
     * to 40 and y from 0 to 80. For example, at 58 mm with print_offset_x 3, side is 36, so the
     * text is 312 wide and spans x 60 to 372.
     */
    void writeSlip(OutputStream output, String text) throws IOException { int width=activity.prefs().getInt("thermal_width_mm",58)==80?576:384; TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK); paint.setTextSize(25); int xOffset=Math.max(-5,Math.min(5,activity.prefs().getInt("print_offset_x",0)))*8, yOffset=Math.max(0,Math.min(10,activity.prefs().getInt("print_offset_y",0)))*8, side=12+Math.abs(xOffset); StaticLayout layout=StaticLayout.Builder.obtain(text,0,text.length(),paint,width-side*2).setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(true).build(); int height=layout.getHeight()+24+yOffset; Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(bitmap); canvas.drawColor(Color.WHITE); canvas.translate(side+xOffset,12+yOffset); layout.draw(canvas); int bytesPerRow=width/8; byte[] data=new byte[bytesPerRow*height]; for(int y=0;y<height;y++)for(int x=0;x<width;x++){int pixel=bitmap.getPixel(x,y); if(Color.red(pixel)+Color.green(pixel)+Color.blue(pixel)<384)data[y*bytesPerRow+x/8]|=(byte)(128>>x%8);} bitmap.recycle(); output.write(new byte[]{29,118,48,0,(byte)bytesPerRow,(byte)(bytesPerRow>>8),(byte)height,(byte)(height>>8)}); output.write(data); if(!VoucherSlip.compact(activity))output.write(new byte[]{'\n','\n'}); }
    /**
     * print_style 0 gives "profile: username"; 2 stacks the print_wifi name, the dashed profile
     * and the username. Any other style gives the name, a Profile line and the username, with 3
     * adding Data and 4 adding Time. Data turns 5242880 into "5.0 MB", zero or less into
     * Unlimited, and keeps unparsable text as it is. The Password line is skipped for
     * username-only vouchers or an empty printable password.
     */
    String slipText(MainActivity.Record voucher){String name=activity.prefs().getString("print_wifi","GARNOTIA"), profile=voucher.get("profile",""), username=voucher.get("name",""), credential=VoucherSlip.printablePassword(voucher.get("password","")); int style=activity.prefs().getInt("print_style",0); String text; if(style==0)text=profile+": "+username; else if(style==2)text=name+"\n— "+profile+" —\n"+username; else{text=name+"\nProfile: "+profile; if(style==3){String bytes=voucher.get("limit-bytes-total","0"); try{long value=Long.parseLong(bytes); bytes=value>0?String.format(Locale.US,"%.1f MB",value/1048576.0):"Unlimited";}catch(Exception ignored){} text+="\nData: "+bytes;} text+="\n"+username; if(style==4)text+="\nTime: "+voucher.get("limit-uptime","Unlimited");} if(!VoucherSlip.usernameOnly(voucher)&&!credential.isEmpty())text+="\nPassword: "+credential; return text;}
}
