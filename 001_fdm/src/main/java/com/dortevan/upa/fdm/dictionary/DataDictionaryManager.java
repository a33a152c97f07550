package com.dortevan.upa.fdm.dictionary;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataDictionary;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DictionaryEntry;
import com.dortevan.upa.codec.EnumType;
import com.dortevan.upa.codec.EnumTypeTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class DataDictionaryManager.
 */
public abstract class DataDictionaryManager
{
    // Dictionary
    DataDictionary dictionary = CodecFactory.createDataDictionary();
    static final Logger logger = LoggerFactory.getLogger(DataDictionaryManager.class);
    public static final String FIELD_DICTIONARY_NAME = "FIXFld";
    public static final String ENUM_DICTIONARY_NAME = "FIXEnum";
    public static final String NO_DICT = "NONE";
    String defaultFieldsName = FIELD_DICTIONARY_NAME;
    String defaultEnumsName = ENUM_DICTIONARY_NAME;
    private final HashMap<Integer, String> messageTypesByEnum = new HashMap<>();
    private final HashMap<String, Integer> messageTypesByString = new HashMap<>();


    /**
     * Instantiates a new data dictionary manager.
     */
    public DataDictionaryManager()
    {
    }


    /**
     * Instantiates a new data dictionary manager.
     *
     * @param dataDictionary the data dictionary
     */
    public DataDictionaryManager(DataDictionary dataDictionary)
    {
        this.dictionary = dataDictionary;
        cacheMessageTypeInfo();
    }

    protected void cacheMessageTypeInfo()
    {
        DictionaryEntry entry = dictionary.entry(FixFieldDictionary.MessageType);
        if (entry != null)
        {
            EnumTypeTable table = entry.enumTypeTable();
            if (table != null)
            {
                EnumType[] types = table.enumTypes();
                for (EnumType type : types)
                {
                    String display = type.display().toString();
                    messageTypesByString.put(display, type.value());
                    messageTypesByEnum.put(type.value(), display);
                }
            }
        }
    }

    public String getMessageType(Integer enumeration)
    {
        String value = messageTypesByEnum.get(enumeration);
        if (value == null)
        {
            return "";
        }
        return value;
    }

    public int getMessageType(String messageType)
    {
        Integer value = messageTypesByString.get(messageType);
        if (value == null)
        {
            return -1;
        }
        return value;
    }

    public abstract void resetDictionaries();

    public abstract boolean dictionariesReady();

    private final ConcurrentHashMap<Integer, FixFieldListDescription> fixFieldListDescriptionHashMap = new ConcurrentHashMap<>();

    public void setDictionary(DataDictionary dictionary)
    {
        this.dictionary = dictionary;
        cacheMessageTypeInfo();
    }

    public String getFieldsDictionaryName()
    {
        return defaultFieldsName;
    }


    /**
     * Gets the enum dictionary name.
     *
     * @return the enum dictionary name
     */
    public String getEnumDictionaryName()
    {
        return defaultEnumsName;
    }

    /**
     * Gets the dictionary id.
     *
     * @return the dictionary id
     */
    public int getDictionaryId()
    {
        return dictionary.infoDictionaryId();
    }

    /**
     * Gets the dictionary.
     *
     * @return the dictionary
     */
    public DataDictionary getDictionary()
    {
        return dictionary;
    }

    /**
     * Gets the dictionary entry.
     *
     * @param fid the fid
     * @return the dictionary entry
     */
    public DictionaryEntry getDictionaryEntry(int fid)
    {
        if (dictionary != null)
        {
            return dictionary.entry(fid);
        }

        return null;
    }

    /**
     * Gets the datatype for the fid
     *
     * @param fid the fid
     * @return the data type
     */
    public int getDataType(int fid)
    {
        DictionaryEntry entry = getDictionaryEntry(fid);
        return entry != null ? entry.rwfType() : DataTypes.ASCII_STRING;
    }

    /**
     * Gets the enum value.
     *
     * @param fid          the fid
     * @param displayValue the display value
     * @return the enum value
     */
    public int getEnumValue(int fid, String displayValue)
    {
        if (fid == FixFieldDictionary.MessageType)
        {
            return getMessageType(displayValue);
        }
        DictionaryEntry entry = getDictionaryEntry(fid);
        if (entry == null)
        {
            logger.info("StandardTag type information for {} not found. Are you sure your dictionary is up to date?", fid);
            return -1;
        }

        EnumTypeTable table = entry.enumTypeTable();
        if (table != null)
        {
            EnumType[] types = table.enumTypes();
            for (EnumType type : types)
            {
                if (type != null && displayValue.equals(type.display().toString()))
                {
                    return type.value();
                }
            }
        }
        logger.info("Display value {} not found for {}. Are you sure your dictionary is up to date?",
                displayValue, fid);
        return -1;
    }

    /**
     * Gets a value description for the given field's value.
     *
     * @param fid       the fid
     * @param enumValue the enum value
     * @return the display value
     */
    public String getDisplayValue(int fid, int enumValue)
    {
        // message types are looked up in the cached table
        if (fid == FixFieldDictionary.MessageType)
        {
            return getMessageType(enumValue);
        }

        DictionaryEntry entry = getDictionaryEntry(fid);
        if (entry == null)
        {
            return "";
        }

        EnumTypeTable table = entry.enumTypeTable();
        if (table != null)
        {
            EnumType[] types = table.enumTypes();
            for (EnumType type : types)
            {
                if (enumValue == type.value())
                {
                    return type.display().toString();
                }
            }
        }
        return "";
    }

    /**
     * Gets a list of field that are in the group.
     *
     * @param fid the fid
     * @return the fix field list description
     */
    public FixFieldListDescription getListDescription(Integer fid)
    {
        FixFieldListDescription fieldListDescription = fixFieldListDescriptionHashMap.get(fid);
        if (fieldListDescription == null)
        {
            // we do not have info on this list
            DictionaryEntry dictionaryEntry = getDictionaryEntry(fid);
            if (dictionaryEntry == null)
            {
                logger.info("Cannot find dictionary info for {}. Building repeating groups will fail!", fid);
                return null;
            }
            if (dictionaryEntry.rwfType() != DataTypes.FIELD_LIST)
            {
                logger.info("{} is not a field list! Building repeating groups will fail!", fid);
                return null;
            }

            EnumTypeTable table = dictionaryEntry.enumTypeTable();
            if (table != null)
            {
                EnumType[] types = table.enumTypes();
                ArrayList<Integer> entries = new ArrayList<>();
                for (EnumType type : types)
                {
                    Integer fieldID = Integer.valueOf(type.display().toString());
                    entries.add(fieldID);
                }
                fieldListDescription = new FixFieldListDescription(fid, entries);
                fixFieldListDescriptionHashMap.put(fid, fieldListDescription);
            }
        }
        return fieldListDescription;
    }


}
