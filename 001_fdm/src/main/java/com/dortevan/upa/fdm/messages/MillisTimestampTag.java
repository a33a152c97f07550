/*
 * Holds a tag whose value is an epoch-millisecond timestamp, and builds its text form lazily from
 * that number. The tag's text buffer acts as a cache: getTagValue formats the timestamp only while
 * the buffer is empty, and setTimestamp empties it, so the next read reflects the new time. With
 * the two-argument constructor, the text starts empty and is formatted on first read. A value
 * passed to the three-argument constructor is kept as given and is not checked against the
 * timestamp.
 */
package com.dortevan.upa.fdm.messages;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.dortevan.upa.fdm.decoders.DateTimeFormatter;

public final class MillisTimestampTag extends StandardTag implements TimestampTag {

    // Timestamp in epoch milliseconds
    private long timestamp = -1L;

    public MillisTimestampTag(final int id, final String value, final long ts) {
        super(id, value);
        timestamp = ts;
    }

    public MillisTimestampTag(final int id, final long ts) {
        super(id, "");
        timestamp = ts;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        // Clearing the cached text makes the next getTagValue call format the new timestamp
        // instead of returning the old one.
        tagValue.setLength(0);
    }

    @Override
    public String getTagValue() {
        if (tagValue.length() == 0) {
            tagValue.append(DateTimeFormatter.getDateTimeFormatFromMillis(timestamp));
        }
        return tagValue.toString();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Super", super.toString()).add("timestamp", timestamp)
                .toString();
    }

    @Override
    public FixTag copy() {
        // If the text has not been formatted yet, the copy gets an empty value and formats it on
        // its own first read.
        return new MillisTimestampTag(this.tagID, this.tagValue.toString(), this.timestamp);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MillisTimestampTag)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        MillisTimestampTag that = (MillisTimestampTag) o;
        // canEqual is checked from the other object's side, so a subclass that narrows equality
        // cannot compare equal to a plain MillisTimestampTag.
        return that.canEqual(this) && getTimestamp() == that.getTimestamp();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), getTimestamp());
    }
}
