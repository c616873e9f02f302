/*
 * Converts RouterOS queue rates between bits-per-second text and the Mbps text shown in forms:
 * mbps reads a stored limit for display, and bits validates what the user typed before it is
 * written back.
 */
package com.garnotia.mikrotik;

import java.math.BigDecimal;

final class LanRate {
    /** Convert a RouterOS queue rate (optionally suffixed k/K/M/G) to Mbps text; empty if unparsable. */
    static String mbps(String v){
        try{v=v.trim();BigDecimal m=BigDecimal.ONE;
            if(v.endsWith("M")){m=new BigDecimal("1000000");v=v.substring(0,v.length()-1);}
            else if(v.endsWith("k")||v.endsWith("K")){m=new BigDecimal("1000");v=v.substring(0,v.length()-1);}
            else if(v.endsWith("G")){m=new BigDecimal("1000000000");v=v.substring(0,v.length()-1);}
            // The rate is scaled to bits per second, then divided by 1000000, so "512k" gives
            // 0.512 and "10000000" gives 10; a lowercase m or g is not stripped, so parsing fails
            // and the result is empty.
            return new BigDecimal(v).multiply(m).divide(new BigDecimal("1000000")).stripTrailingZeros().toPlainString();
        }catch(Exception e){return "";}
    }
    /** Convert Mbps text to a decimal bits-per-second RouterOS rate. */
    static String bits(String mbps){
        if(!mbps.matches("[0-9]+(?:\\.[0-9]{1,6})?"))throw new IllegalArgumentException("Enter valid Mbps (up to 6 decimal places).");
        BigDecimal m=new BigDecimal(mbps);
        if(m.signum()<0||m.compareTo(new BigDecimal("100000"))>0)
            throw new IllegalArgumentException("Mbps must be between 0 and 100000. 0 means unlimited.");
        // At most six decimals times 1000000 is always whole, so toBigIntegerExact cannot throw;
        // "1.5" becomes "1500000".
        return m.multiply(new BigDecimal("1000000")).toBigIntegerExact().toString();
    }
}
