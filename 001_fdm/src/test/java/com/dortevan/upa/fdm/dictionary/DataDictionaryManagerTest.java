/*
 * Checks three dictionaries against each other: one loaded from files, the same one sent as field
 * and enum-type dictionary refreshes and decoded by RWFBasedDataDictionaryManager, and the same
 * one wrapped by InPlaceDataDictionaryManager. All three must give the same answer to each
 * look-up. On the refresh path the receiver needs both the field response and the enum-type
 * response before it reports itself ready. A second test covers a missing file, the "NONE" names
 * that give an empty dictionary, and refreshes that carry no payload.
 */
package com.dortevan.upa.fdm.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.fdm.Fixtures;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryRefresh;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Dictionaries from files, from dictionary refreshes and wrapped in place, and their look-ups (J-D1..J-D5).
 */
class DataDictionaryManagerTest
{
    @Test
    void fileDictionaryServedAsRefreshesAndWrappedGiveTheSameLookUps() throws Exception
    {
        DataDictionaryManager files = Fixtures.dictionary();

        RWFBasedDataDictionaryManager received = new RWFBasedDataDictionaryManager();
        DataDictionaryMessageEncoder server = new DataDictionaryMessageEncoder(files);
        Buffer fields = Fixtures.buffer();
        // Each response is encoded into its own buffer. It is then decoded with the shared
        // iterator and handed to the receiver.
        server.createFieldDictionaryResponse(3, 300, Fixtures.encodeIterator(fields));
        Buffer enums = Fixtures.buffer();
        server.createEnumTypeDictionaryResponse(4, 300, Fixtures.encodeIterator(enums));
        DecodeIterator it = CodecFactory.createDecodeIterator();
        assertTrue(received.processDictionaryMessage(Fixtures.decode(fields, it), it));
        // The field dictionary alone does not make the receiver ready; the enum-type dictionary is
        // needed as well.
        assertFalse(received.dictionariesReady());
        assertTrue(received.processDictionaryMessage(Fixtures.decode(enums, it), it));
        assertTrue(received.dictionariesReady());

        for (DataDictionaryManager dictionary : List.of(received, new InPlaceDataDictionaryManager(files.getDictionary())))
        {
            assertEquals("FIXFld", dictionary.getFieldsDictionaryName());
            assertEquals(files.getDictionaryId(), dictionary.getDictionaryId());
            assertEquals(files.getDictionary().numberOfEntries(), dictionary.getDictionary().numberOfEntries());
            assertEquals(DataTypes.REAL, dictionary.getDataType(44));
            assertEquals(DataTypes.ENUM, dictionary.getDataType(35));
            // A field id that is not in the dictionary, such as 9999, is expected to fall back to
            // ASCII_STRING.
            assertEquals(DataTypes.ASCII_STRING, dictionary.getDataType(9999));
            assertEquals(10, dictionary.getEnumValue(35, "UT"));
            // Enum text the table does not know gives -1 rather than an exception.
            assertEquals(-1, dictionary.getEnumValue(35, "ZZ"));
            assertEquals("D", dictionary.getDisplayValue(35, 4));
            assertEquals(10, dictionary.getMessageType("UT"));
            // Tag 453 has a list description whose first member is 448. Tag 55 has no list, so its
            // description is null.
            FixFieldListDescription parties = dictionary.getListDescription(453);
            assertEquals(448, parties.getFirstField());
            assertTrue(parties.fieldInList(452));
            assertTrue(parties.fieldNotInList(54));
            assertNull(dictionary.getListDescription(55));
        }
    }

    @Test
    void missingOrUnnamedFilesGiveAnErrorOrAnEmptyDictionary() throws Exception
    {
        assertThrows(com.dortevan.upa.fdm.exceptions.FixDictionaryFileException.class,
                () -> new FileBasedDataDictionaryManager("etc/NoSuchDictionary", "etc/FDMenumtypes.def"));
        // A path to a missing file throws. The name NONE loads nothing and gives a dictionary with
        // zero entries.
        DataDictionaryManager none = new FileBasedDataDictionaryManager("NONE", "NONE");
        assertEquals("NONE", none.getFieldsDictionaryName());
        assertEquals(0, none.getDictionary().numberOfEntries());

        // refreshes whose payload does not decode leave the dictionary not ready
        RWFBasedDataDictionaryManager broken = new RWFBasedDataDictionaryManager();
        DictionaryRefresh empty = (DictionaryRefresh) DictionaryMsgFactory.createMsg();
        empty.applyHasInfo();
        // The same refresh is sent once for each dictionary type. It carries info but no payload,
        // and the receiver must stay not ready instead of failing.
        for (int type : new int[] {1, 2})
        {
            empty.dictionaryType(type);
            broken.processDictionaryRefresh(empty);
        }
        assertFalse(broken.dictionariesReady());
    }
}
