package com.dortevan.upa.fdm.messages;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;

/**
 * An enumerated FIX tag. The value for this tag will be an enumerated Integer
 */
public final class EnumTag extends FixTag {
    private int enumValue = -1;  //not set to begin
    private static DataDictionaryManager dataDictionaryManager;

    public EnumTag(int id, int enumValue){
        super(id);
        this.enumValue = enumValue;
    }


    public static void setDataDictionaryManager(DataDictionaryManager manager) {
        dataDictionaryManager = manager;
    }

    /**
     * Gets the enum value.
     *
     * @return the enum value
     */
    public int getEnumValue() {
        return enumValue;
    }

    /**
     * Update the enumerated value with the tag
     * @param enumValue the new enumerated value
     */
    public void setEnumValue(int enumValue){
        this.enumValue = enumValue;
    }

    /**
     * Gets the tag length.
     *
     * @return the tag length
     */
    @Override
    public int getTagLength() {
        return 4;
    }

    /**
     * Gets the tag value.
     *
     * @return the tag value
     */
    @Override
    public String getTagValue(){
        return dataDictionaryManager.getDisplayValue(tagID, enumValue);
    }

    /**
     * Sets the tag value.
     *
     * @param value the new tag value
     */
    @Override
    void setTagValue(String value){
        int newValue = dataDictionaryManager.getEnumValue(tagID, value);
        if(newValue!=-1) {
            this.enumValue = newValue;
        }
    }
    @Override
    public FixTag copy() {
        return new EnumTag(tagID, enumValue);
    }

    @Override
    public String toString(){
        return MoreObjects.toStringHelper(this)
                .add("Super", super.toString())
                .add("enumValue", enumValue)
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
        if(!(o instanceof EnumTag)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final EnumTag that = (EnumTag) o;
        return getEnumValue() == that.getEnumValue();
    }

    /**
     * Hash code.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), getEnumValue());
    }
}
