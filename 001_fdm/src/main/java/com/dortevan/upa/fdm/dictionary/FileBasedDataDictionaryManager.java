/*
 * Loads a field dictionary and an enum table from files into the inherited dictionary, or leaves
 * it empty when either name is empty or the NO_DICT marker. The constructor chooses the names,
 * loads through setupDictionary, then caches message type info. resetDictionaries reloads from the
 * remembered names, and load failures surface as FixDictionaryFileException.
 */
package com.dortevan.upa.fdm.dictionary;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.fdm.exceptions.FixDictionaryFileException;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.transport.TransportFactory;

/**
 * This class is used to encodeBody and decodeBody messages against UPA dictionaries loaded from files.
 */
public class FileBasedDataDictionaryManager extends DataDictionaryManager
{
    public static final String DEFAULT_FIELD_DICTIONARY_FILE_NAME = "etc/FDMFixFieldDictionary";
    public static final String DEFAULT_ENUM_TABLE_FILE_NAME = "etc/FDMenumtypes.def";
    public static final String DEFAULT_POST_FIELD_DICTIONARY_FILE_NAME = "etc/RDMFieldDictionary";
    public static final String DEFAULT_POST_ENUM_TABLE_FILE_NAME = "etc/enumtype.def";

    /**
     * These hold the names last passed to setupDictionary, so resetDictionaries reloads the same
     * files; every constructor call replaces these defaults.
     */
    private String fieldsfilename = DEFAULT_FIELD_DICTIONARY_FILE_NAME;
    private String enumsfilename = DEFAULT_ENUM_TABLE_FILE_NAME;

    public FileBasedDataDictionaryManager(String fieldsFilename, String enumFilename) throws FixDomainException
    {
        // set it up
        if (fieldsFilename.isEmpty() || enumFilename.isEmpty() || FileBasedDataDictionaryManager.NO_DICT.equals(fieldsFilename) ||
                FileBasedDataDictionaryManager.NO_DICT.equals(enumFilename))
        {
            // An empty or NO_DICT name for either file turns both into NO_DICT, so a dictionary is
            // never loaded from only one of its two files.
            this.setupDictionary(FileBasedDataDictionaryManager.NO_DICT, FileBasedDataDictionaryManager.NO_DICT);
        }
        else
        {
            this.setupDictionary(fieldsFilename, enumFilename);
        }

        // cache message info
        cacheMessageTypeInfo();
    }

    @Override
    public void resetDictionaries()
    {
        try
        {
            this.setupDictionary(fieldsfilename, enumsfilename);
        }
        catch (FixDomainException fde)
        {
            // The exception is logged and not rethrown, so the dictionary may be left only partly
            // loaded.
            logger.error("Error resetting dictionaries! {}", fde.getMessage());
        }

    }

    @Override
    public boolean dictionariesReady()
    {
        // Files are loaded before the constructor or reset returns, so there is nothing to wait
        // for.
        return true;
    }

    private void setupDictionary(String aDictionaryName, String anEnumFileName) throws FixDomainException
    {
        fieldsfilename = aDictionaryName;
        enumsfilename = anEnumFileName;

        com.dortevan.upa.transport.Error error = TransportFactory.createError();
        // A fresh dictionary replaces the old one on each call, so a reload never mixes entries
        // from earlier files.
        dictionary = CodecFactory.createDataDictionary();

        // No dictionary requested: leave the dictionary empty.
        if (aDictionaryName.endsWith(FileBasedDataDictionaryManager.NO_DICT))
        {
            defaultEnumsName = FileBasedDataDictionaryManager.NO_DICT;
            defaultFieldsName = FileBasedDataDictionaryManager.NO_DICT;
            return;
        }
        logger.trace("Loading fields from {}", aDictionaryName);
        // Codec return codes below SUCCESS mean failure; fields load first, so an enum error is
        // reported only after the fields succeeded.
        if (dictionary.loadFieldDictionary(aDictionaryName, error) < CodecReturnCodes.SUCCESS)
        {
            throw new FixDictionaryFileException("Cannot load dictionary: " + error.text());
        }
        logger.trace("Loading enums from {}", anEnumFileName);
        if (dictionary.loadEnumTypeDictionary(anEnumFileName, error) < CodecReturnCodes.SUCCESS)
        {
            throw new FixDictionaryFileException("Cannot load enums: " + error.text());
        }
        logger.trace("Loaded dictionary files.");
    }
}
