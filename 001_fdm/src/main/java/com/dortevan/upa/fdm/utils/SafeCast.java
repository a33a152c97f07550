/*
 * Checked cast returning null instead of throwing on type mismatch.
 */
package com.dortevan.upa.fdm.utils;

public class SafeCast
{
    public static <T>T as( Class<T> type, Object obj ) 
    {
        if(type.isInstance(obj)) 
        {
            return type.cast(obj);
        } 
        else 
        {
            // Also reached for null obj: isInstance returns false.
            return null;
        }
    }

}
