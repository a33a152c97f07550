/*
 * Callback taking one FIX field as a numeric id and a string value.
 */
package com.dortevan.upa.fdm.encoders;

public interface FixEncodeReceiver {
    boolean processFixField(int fid, String value);
}
