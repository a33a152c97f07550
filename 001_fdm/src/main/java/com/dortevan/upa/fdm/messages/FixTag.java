/*
 * Abstract base for a message tag keyed by an integer id, leaving value and length storage to
 * subclasses; equality, hashing and text form use only the id.
 */
package com.dortevan.upa.fdm.messages;

public abstract class FixTag {
    int tagID;

    public FixTag(int id) {
        this.tagID = id;
    }

    public int getTagID() {
        return tagID;
    }

    /**
     * Changing the id changes hashCode, so don't rename a tag held in a hash-based collection.
     */
    public void setTagID(int id) {
        tagID = id;
    }

    public abstract String getTagValue();

    abstract void setTagValue(String value);

    public abstract int getTagLength();

    public abstract FixTag copy();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FixTag)) {
            return false;
        }

        FixTag fixTag = (FixTag) o;

        return tagID == fixTag.tagID;
    }

    @Override
    public int hashCode() {
        return tagID;
    }

    @Override
    public String toString() {
        return String.valueOf(tagID);
    }
}
