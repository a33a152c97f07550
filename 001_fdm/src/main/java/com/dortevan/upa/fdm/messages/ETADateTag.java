/*
 * A FIX tag holding a codec Date, with its text form built lazily in the inherited tagValue
 * buffer. Both constructors pass an empty string to the parent, so the first getTagValue call
 * formats the date and later calls return that cached text. setTagValue parses through the Date
 * and restores the previous value if parsing fails. Equality and hashing combine the parent's
 * state with the date, and two null dates count as equal.
 */
package com.dortevan.upa.fdm.messages;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FIX tag with a {@link com.dortevan.upa.codec.Date} type
 */
public final class ETADateTag extends StandardTag {
    private static final Logger logger = LoggerFactory.getLogger(ETADateTag.class);
    private Date date;


    public ETADateTag(int id, String value) {
        // The empty parent value leaves the cache empty, so getTagValue derives the text from the
        // date on first use.
        super(id, "");

        date = CodecFactory.createDate();
        date.value(value);
    }

    public ETADateTag(int id, Date date) {
        super(id, "");
        this.date = date;
    }


    /**
     * Gets the date.
     *
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTagValue() {
        // Formatting happens only while the cache is empty; once filled, the stored text is
        // returned as is.
        if (tagValue.length() == 0) {
            if (date != null) {
                ETADateTimeUtils.getETADateString(tagValue, date);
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
        // The old date is saved as text first, so that a rejected value such as a malformed string
        // can be put back. The tag then keeps its previous date, and the parent value is not
        // touched.
        String previousValue = date.toString();
        if (date.value(value) != CodecReturnCodes.SUCCESS) {
            logger.error("Warning failed to set tag {} to value {}", tagID, value);
            date.value(previousValue);
            return;
        }
        super.setTagValue(value);
    }

    @Override
    public FixTag copy() {
        // The copy is rebuilt from the date's text into a new Date, so later changes to either
        // tag's date do not affect the other.
        return new ETADateTag(tagID, date.toString());
    }

    @Override
    public String toString() {
        return '|' + MoreObjects.toStringHelper(this)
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
        if(!(o instanceof ETADateTag)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final ETADateTag that = (ETADateTag) o;

        // A null date equals only another null date; otherwise the dates are compared with
        // Date.equals.
        if ((date == null) && (that.date == null)) {
            return true;
        }

        if (date == null) {
            return false;
        }

        if (that.date == null) {
            return false;
        }

        return date.equals(that.date);
    }

    /**
     * Hash code.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // The hash mirrors equals: the date is included only when present, so equal tags always
        // hash alike.
        if(date == null) {
            return Objects.hashCode(super.hashCode());
        }
        return Objects.hashCode(super.hashCode(), date);
    }

}
