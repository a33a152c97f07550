/* Stand-in for the UPA library (written from the project's calls): one field definition of a DataDictionary. */
package com.dortevan.upa.codec;

/**
 * A field definition: acronym, field id, {@link DataTypes} type and the enum table linked to the field.
 */
public class DictionaryEntry
{
    final String acronym;
    final int fieldId;
    final int rwfType;
    EnumTypeTable enumTypeTable;

    DictionaryEntry(String acronym, int fieldId, int rwfType)
    {
        this.acronym = acronym;
        this.fieldId = fieldId;
        this.rwfType = rwfType;
    }

    /** @return the {@link DataTypes} value of the field */
    public int rwfType()
    {
        return rwfType;
    }

    /** @return the enum table of the field, or null */
    public EnumTypeTable enumTypeTable()
    {
        return enumTypeTable;
    }
}
