/* Stand-in for the UPA library (written from the project's calls): one enum table of a DataDictionary. */
package com.dortevan.upa.codec;

/**
 * An enum table: its rows in file order (dense) and the fields (acronym, field id) that reference it.
 */
public class EnumTypeTable
{
    final EnumType[] enumTypes;
    final String[] acronyms;
    final int[] fieldIds;

    EnumTypeTable(EnumType[] enumTypes, String[] acronyms, int[] fieldIds)
    {
        this.enumTypes = enumTypes;
        this.acronyms = acronyms;
        this.fieldIds = fieldIds;
    }

    /** @return the rows (no null elements) */
    public EnumType[] enumTypes()
    {
        return enumTypes;
    }
}
