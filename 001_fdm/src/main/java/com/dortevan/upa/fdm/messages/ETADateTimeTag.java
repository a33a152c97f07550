/*
 * A FIX tag holding a codec DateTime that can also be read and written as milliseconds since the
 * epoch. The text form is formatted lazily as a UTC timestamp into the inherited tagValue buffer
 * and cached until setTimestamp clears it. setTagValue parses into the DateTime and rolls back on
 * failure before updating the parent. copy rebuilds the value field by field through the
 * date-and-time constructor, so the copy shares no DateTime with the original.
 */
package com.dortevan.upa.fdm.messages;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.Date;
import com.dortevan.upa.codec.DateTime;
import com.dortevan.upa.codec.Time;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FIX tag with a {@link DateTime} type
 */
public final class ETADateTimeTag extends StandardTag implements TimestampTag{
    private static final Logger logger = LoggerFactory.getLogger(ETADateTimeTag.class);
    /**
     * Package-private, so classes in this package can reach the DateTime directly.
     */
    DateTime dateTime;

    /**
     * Keeps the caller's DateTime reference, so changes made to it by the caller show up in this
     * tag.
     */
    public ETADateTimeTag(int id, DateTime dateTime){
        super(id, "");

        this.dateTime = dateTime;
    }

    /**
     * Builds a new DateTime by copying the day, month and year, then the hour through microsecond,
     * so the result is independent of both arguments.
     */
    public ETADateTimeTag(int id, Date date, Time time){
        super(id, "");
        dateTime = CodecFactory.createDateTime();
        dateTime.day(date.day());
        dateTime.month(date.month());
        dateTime.year(date.year());

        dateTime.hour(time.hour());
        dateTime.minute(time.minute());
        dateTime.second(time.second());
        dateTime.millisecond(time.millisecond());
        dateTime.microsecond(time.microsecond());
    }

    /**
     * Gets the dateTime.
     *
     * @return the dateTime
     */
    public DateTime getDateTime(){
       return  dateTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTagValue() {
        // The cached text is produced by getUTCTimeStamp only while the buffer is empty, and stays
        // empty when dateTime is null.
        if (tagValue.length() == 0) {
            if (dateTime != null) {
                ETADateTimeUtils.getUTCTimeStamp(tagValue, dateTime);
            }
        }

        return tagValue.toString();

    }

    /**
     * Sets the tag value.
     *
     * @param value the new tag value
     */
    @Override
    void setTagValue(String value) {
        // The current value is captured as text so that a failed parse can restore it; on failure
        // the parent value is left unchanged.
        String previousValue = dateTime.toString();
        if(dateTime.value(value)!=CodecReturnCodes.SUCCESS){
            logger.error("Warning failed to set tag {} to value {}", tagID, value);
            dateTime.value(previousValue);
            return;
        }
        super.setTagValue(value);
    }

    /**
     * Gets the time stamp.
     *
     * @return the time stamp
     */
    @Override
    public long getTimestamp() {
        // Reads the value back as milliseconds since the epoch, the same unit setTimestamp writes.
        return dateTime.millisSinceEpoch();
    }

    /**
     * Sets the time stamp.
     *
     * @param timestamp the new time stamp
     */
    @Override
    public void setTimestamp(long timestamp) {
        // Stores the new instant and then empties the cached text; without the reset, getTagValue
        // would keep returning the old formatted timestamp.
        dateTime.value(timestamp);
        tagValue.setLength(0);
    }

    @Override
    public FixTag copy() {
        // Passes the date and time parts through the copying constructor instead of sharing this
        // tag's DateTime.
        return new ETADateTimeTag(tagID, dateTime.date(), dateTime.time());
    }

    @Override
    public String toString(){
        return MoreObjects.toStringHelper(this)
                .add("Super", super.toString())
                .add("dateTime", getTagValue())
                .toString();
    }

    /**
     * Checks if is equal to.
     *
     * @param o the object
     * @return true, if is equal to the object.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if(!(o instanceof ETADateTimeTag)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final ETADateTimeTag that = (ETADateTimeTag) o;

        // Two null values are equal; if only one side is null the tags differ; otherwise
        // DateTime.equals decides.
        if ((dateTime == null) && (that.dateTime == null)) {
            return true;
        }

        if (dateTime == null) {
            return false;
        }

        if (that.dateTime == null) {
            return false;
        }

        return dateTime.equals(that.dateTime);
    }

    /**
     * Hash code.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // Mirrors equals by adding dateTime to the hash only when it is non-null.
        if(dateTime == null) {
            return Objects.hashCode(super.hashCode());
        }
        return Objects.hashCode(super.hashCode(), dateTime);
    }

}
