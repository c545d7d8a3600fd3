/*
 * Converts single characters between Java strings and MS949 bytes, and tests whether a byte pair
 * lies in the two-byte Korean ranges. TerminalView uses that test to decide which typed characters
 * are held as a pending composition and which screen cells are drawn two columns wide.
 */
package kr.zaldenix.TJTelnet;

import java.io.UnsupportedEncodingException;

public class Encoding {
    /**
     * Compares signed bytes, because the bounds are cast the same way as the target. So 0xA1..0xFE
     * becomes -95..-2, and a byte 0xB0 (-80) lies inside. This works because every range passed
     * here sits wholly on one side of 0x80.
     */
    static public boolean btw(byte target, int low, int high){
        byte B_low = (byte)low;
        byte B_high = (byte)high;
        
        return target >= B_low && target <= B_high;
    }
    
    static public boolean isMS949KR(char UnicodeChar){
        byte MS949Char[] = null;
        
        try{
            MS949Char = String.valueOf(UnicodeChar).getBytes("MS949");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        return isMS949KR(MS949Char);
    }
    
    static public boolean isMS949KR(byte MS949Char[]){
        // Only a two-byte array can qualify, so empty, one-byte ASCII and longer arrays all return
        // false.
        boolean ret = false;
        
        // Two-byte characters inside the MS949 lead/trail byte ranges
        if( MS949Char.length == 2 ){
            if( btw(MS949Char[0],0xA1,0xFE) && btw(MS949Char[1],0xA1,0xFE) ){
                ret = true;
            } else if( btw(MS949Char[0],0x81,0xA0) && ( btw(MS949Char[1],0x41,0x5A) || btw(MS949Char[1],0x61,0x7A) || btw(MS949Char[1],0x81,0xFE)) ){
                ret = true;
            } else if( btw(MS949Char[0],0xA1,0xC6) && ( btw(MS949Char[1],0x41,0x5A) || btw(MS949Char[1],0x61,0x7A) || btw(MS949Char[1],0x81,0xA0)) ){
                ret = true;
            } else if( MS949Char[0]==(byte)0xC6 && btw(MS949Char[1],0x41,0x52) ){
                ret = true;
            }
        }
        
        return ret;
    }
    
    static public String fromMS949KR(byte MS949Char[]){
        String UnicodeString = "";
        try {
            UnicodeString = new String(MS949Char, "MS949");
        } catch (UnsupportedEncodingException e) {}
        
        return UnicodeString;
    }
    
    static public byte[] toMS949KR(String UnicodeString){
        byte MS949Char[];
        
        // Any input other than exactly one char yields two zero bytes, which isMS949KR rejects
        // because 0 lies in none of its ranges.
        if( UnicodeString.length() != 1 ){
            MS949Char = new byte[2];
        } else {
            try {
                MS949Char = UnicodeString.getBytes("MS949");
            } catch (UnsupportedEncodingException e) {
                MS949Char = new byte[2];
            }
        }
        return MS949Char;
    }
}
