/*
 * A FIX tag holding a codec Time, with its text derived on demand and cached in the inherited
 * tagValue buffer. The constructors leave the parent value empty, so the text is formatted from
 * the time on first read. setTagValue validates by parsing into the Time and restores the earlier
 * value on failure, changing the parent value only on success. equals and hashCode combine the
 * parent state with the time, and a null time is handled explicitly.
 */
package com.dortevan.upa.fdm.messages;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.Time;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FIX tag with a {@link com.dortevan.upa.codec.Time} type
 */
public final class ETATimeTag extends StandardTag {
    private static final Logger logger = LoggerFactory.getLogger(ETATimeTag.class);
    private Time time;


    public ETATimeTag(int id, String value) {
        // The parent gets an empty value, which marks the cache as not yet filled.
        super(id, "");
        time = CodecFactory.createTime();
        time.value(value);
    }

    public ETATimeTag(int id, Time time) {
        super(id, "");
        this.time = time;
    }


    /**
     * Gets the time.
     *
     * @return the time
     */
    public Time getTime() {
        return time;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTagValue() {
        // getETATimeString writes into the buffer only while it is empty, and only for a non-null
        // time; otherwise the cached or empty text is returned.
        if (tagValue.length() == 0) {
            if (time != null) {
                ETADateTimeUtils.getETATimeString(tagValue, time);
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
        // The previous time is kept as text so that a rejected string leaves the tag exactly as it
        // was, apart from the logged error.
        String previousValue = time.toString();
        if (time.value(value) != CodecReturnCodes.SUCCESS) {
            logger.error("Warning failed to set tag {} to value {}", tagID, value);
            time.value(previousValue);
            return;
        }
        super.setTagValue(value);
    }

    @Override
    public FixTag copy() {
        // Re-parses the time's text into a fresh Time, giving the copy independent state.
        return new ETATimeTag(tagID, time.toString());
    }

    @Override
    public String toString() {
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
        if(!(o instanceof ETATimeTag)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final ETATimeTag that = (ETATimeTag) o;

        // Both null means equal, one null means unequal, and otherwise the Time values are
        // compared.
        if ((time == null) && (that.time == null)) {
            return true;
        }

        if (time == null) {
            return false;
        }

        if (that.time == null) {
            return false;
        }

        return time.equals(that.time);
    }

    /**
     * Hash code.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // Leaves the time out of the hash when it is null, matching the null rules in equals.
        if(time == null) {
            return Objects.hashCode(super.hashCode());
        }
        return Objects.hashCode(super.hashCode(), time);
    }

}
