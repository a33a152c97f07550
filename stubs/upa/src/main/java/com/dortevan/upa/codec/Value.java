/* Stand-in for the UPA library (written from the project's calls): internal interface of encodable entry values. */
package com.dortevan.upa.codec;

/**
 * A value that writes its bytes through an {@link EncodeIterator} (the length prefix is written by the caller).
 */
interface Value
{
    /**
     * Writes the value bytes at the iterator's position.
     *
     * @param it the encode iterator
     */
    void put(EncodeIterator it);
}
