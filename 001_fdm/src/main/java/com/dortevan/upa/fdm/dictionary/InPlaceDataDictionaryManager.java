/*
 * Dictionary manager whose dictionary is always ready; resetting clears that same dictionary in
 * place rather than replacing it.
 */
package com.dortevan.upa.fdm.dictionary;

import com.dortevan.upa.codec.DataDictionary;

public class InPlaceDataDictionaryManager extends DataDictionaryManager {


    public InPlaceDataDictionaryManager(final DataDictionary dictionary) {
        super(dictionary);
    }

    public InPlaceDataDictionaryManager() {
    }

    @Override
    public boolean dictionariesReady() {
        return true;
    }

    @Override
    public void resetDictionaries() {
        dictionary.clear();
    }
}
