/*
 * Converts a typed amount in KB, MB or GB into bytes using powers of 1024, and bytes back into a
 * plain gigabyte string.
 */
package com.garnotia.mikrotik;

import java.math.BigDecimal;

final class DataUnits {
    static long bytes(String amount,String unit){
        if(!unit.equals("KB")&&!unit.equals("MB")&&!unit.equals("GB")) throw new IllegalArgumentException("Choose KB, MB or GB");
        // A blank amount counts as 0; a negative or non-numeric amount ends as an
        // IllegalArgumentException.
        try { BigDecimal n=new BigDecimal(amount.trim().isEmpty()?"0":amount.trim()); if(n.signum()<0) throw new ArithmeticException();
            // longValueExact rejects fractional bytes or overflow: "1.5" MB gives 1572864, but
            // "0.0001" KB gives 0.1024 and is rejected.
            return n.multiply(new BigDecimal(unit.equals("GB")?"1073741824":unit.equals("MB")?"1048576":"1024")).longValueExact(); }
        catch(Exception e){throw new IllegalArgumentException("Enter a valid non-negative data amount");}
    }
    /**
     * Dividing by a power of two always terminates, so 512 MB gives "0.5".
     */
    static String gigabytes(String amount,String unit){return new BigDecimal(bytes(amount,unit)).divide(new BigDecimal("1073741824")).stripTrailingZeros().toPlainString();}
}
