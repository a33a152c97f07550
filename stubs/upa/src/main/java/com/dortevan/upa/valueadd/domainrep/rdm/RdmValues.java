/* Stand-in for the UPA library (written from the project's calls): value helpers shared by the RDM message classes. */
package com.dortevan.upa.valueadd.domainrep.rdm;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Int;
import com.dortevan.upa.codec.State;

/**
 * Copies states and reads integer entry values for the login, directory and dictionary messages.
 */
public final class RdmValues
{
    private RdmValues()
    {
    }

    /** Copies every part of a state into another. */
    public static void copy(State from, State to)
    {
        to.streamState(from.streamState());
        to.dataState(from.dataState());
        to.code(from.code());
        to.text(from.text());
    }

    /** @return the integer value of the entry the iterator is on */
    public static long value(DecodeIterator it)
    {
        Int value = CodecFactory.createInt();
        value.decode(it);
        return value.toLong();
    }
}
