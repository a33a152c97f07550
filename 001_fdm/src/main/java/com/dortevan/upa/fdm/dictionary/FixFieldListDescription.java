package com.dortevan.upa.fdm.dictionary;

import java.util.ArrayList;

/**
 * This is a description of a field list. For a FIX dictionary,this will be the list of fields that make up a repeating-group. For an RDM dictionary, this will be the list of fields in
 * a field list.
 */
public class FixFieldListDescription
{
    private final int fieldId;
    private ArrayList<Integer> includedFields = new ArrayList<>();

    /**
     * Instantiates a new repeating group description.
     *
     * @param aFid      the fid of the Group
     * @param fieldList the field list
     */
    public FixFieldListDescription(int aFid, ArrayList<Integer> fieldList)
    {
        fieldId = aFid;
        includedFields = fieldList;
    }

    /**
     * Gets the field id.
     *
     * @return the field id
     */
    public int getFieldId()
    {
        return fieldId;
    }

    /**
     * Gets the first field in the group.
     *
     * @return the first group field
     */
    public int getFirstField()
    {
        return includedFields.get(0);
    }

    /**
     * Field not in list.
     *
     * @param fid the fid
     * @return true, or false
     */
    public boolean fieldNotInList(int fid)
    {
        for (Integer val : includedFields)
        {
            if (fid == val)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Field in list.
     *
     * @param fid the fid
     * @return true, or false
     */
    public boolean fieldInList(int fid)
    {
        for (Integer val : includedFields)
        {
            if (fid == val)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other == null || (getClass() != other.getClass()))
            return false;

        FixFieldListDescription f = (FixFieldListDescription) other;
        return (this.fieldId == f.fieldId && this.includedFields.equals(f.includedFields));

    }

    @Override
    public final int hashCode()
    {
        return (this.fieldId + this.includedFields.hashCode());

    }

}
