/* Stand-in for the UPA library (written from the project's calls): kinds of dictionary-domain messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.dictionary;

/**
 * The kind of a {@link DictionaryMsg}.
 */
public enum DictionaryMsgType
{
    REQUEST,
    REFRESH,
    STATUS
}
