/* Stand-in for the UPA library (written from the project's calls): factory of dictionary-domain messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.dictionary;

/**
 * Creates dictionary messages.
 */
public final class DictionaryMsgFactory
{
    private DictionaryMsgFactory()
    {
    }

    /** @return a new message, castable to DictionaryRequest, DictionaryRefresh and DictionaryStatus */
    public static DictionaryMsg createMsg()
    {
        return new DictionaryMsgImpl();
    }
}
