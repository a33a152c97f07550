/*
 * Holds a tag's value as text in a mutable buffer built from a string, double or long, with a null
 * string stored as empty text. Setting a value rewrites that buffer in place, while copy gives a
 * new tag with its own buffer. Equality and hashing combine the superclass result with the value
 * text.
 */
package com.dortevan.upa.fdm.messages;

import com.google.common.base.Objects;

public class StandardTag extends FixTag {

    StringBuilder tagValue;

    public StandardTag(int id, String value) {
        super(id);
        if (value != null)
            this.tagValue = new StringBuilder(value);
        else
            this.tagValue = new StringBuilder("");
    }

    public StandardTag(int id, double value) {
        super(id);
        this.tagValue = new StringBuilder().append(value);
    }

    public StandardTag(int id, long value) {
        super(id);
        this.tagValue = new StringBuilder().append(value);
    }

    @Override
    public String getTagValue() {
        return tagValue.toString();
    }

    @Override
    void setTagValue(String value) {
        // Clearing first makes the new text replace the old rather than extend it; a null argument
        // appends the text "null".
        this.tagValue.delete(0, this.tagValue.length());
        this.tagValue.append(value);
    }

    @Override
    public int getTagLength() {
        // The result is the value's character count plus 4, so "100" gives 7.
        return tagValue.length()+4;
    }

    @Override
    public FixTag copy() {
        return new StandardTag(tagID, tagValue.toString());
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        output.append("|").append(tagID).append(" : ");
        // An empty value prints as "empty" instead of nothing after the colon.
        if (tagValue.length() == 0)
            output.append("empty");
        else
            output.append(tagValue);
        return output.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) return false;

        StandardTag that = (StandardTag) o;

        return that.canEqual(this) && Objects.equal(getTagValue(), that.getTagValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), getTagValue());
    }

    public boolean canEqual(Object other) {
        return other instanceof StandardTag;
    }
}
