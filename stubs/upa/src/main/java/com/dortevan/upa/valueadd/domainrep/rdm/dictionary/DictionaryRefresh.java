/* Stand-in for the UPA library (written from the project's calls): dictionary refresh carrying a whole dictionary. */
package com.dortevan.upa.valueadd.domainrep.rdm.dictionary;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.DataDictionary;
import com.dortevan.upa.codec.State;

/**
 * A dictionary refresh: one message holds the whole field or enum dictionary as its payload.
 */
public interface DictionaryRefresh extends DictionaryMsg
{
    /** Sets HAS_INFO (dictionaryType is carried). */
    void applyHasInfo();

    /** @return HAS_INFO */
    boolean checkHasInfo();

    /** Sets SOLICITED. */
    void applySolicited();

    /** Sets REFRESH_COMPLETE. */
    void applyRefreshComplete();

    /** @return the dictionary type (Dictionary.Types) */
    int dictionaryType();

    /** @param t the dictionary type (Dictionary.Types) */
    void dictionaryType(int t);

    /** @param d the dictionary encoded by {@link #encode} */
    void dictionary(DataDictionary d);

    /** @return the service id */
    int serviceId();

    /** @param id the service id */
    void serviceId(int id);

    /** @return the message's own state */
    State state();

    /** @param v the verbosity */
    void verbosity(int v);

    /** @return the message's own dictionary name Buffer */
    Buffer dictionaryName();

    /** @return after decode: the dictionary payload, for DataDictionary.decodeFieldDictionary/decodeEnumTypeDictionary */
    Buffer dataBody();
}
