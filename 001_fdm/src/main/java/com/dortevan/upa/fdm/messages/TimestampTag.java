/*
 * Contract for tags that carry a long timestamp, readable and replaceable.
 */
package com.dortevan.upa.fdm.messages;

public interface TimestampTag {
    long getTimestamp();
    void setTimestamp(long timestamp);
}
