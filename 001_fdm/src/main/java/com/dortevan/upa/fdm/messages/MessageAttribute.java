package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.EncodeIterator;

/**
 * A named, typed message attribute, written as one entry of the message-attribute element list.
 */
public abstract class MessageAttribute {
    protected final String name;

    /**
     * @param name the attribute name, used as the element entry name.
     */
    protected MessageAttribute(String name) {
        this.name = name;
    }

    /**
     * @return the attribute name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the reference size of the attribute in bytes.
     */
    public abstract long getSize();

    /**
     * Encodes the attribute as one entry of an element list being encoded.
     *
     * @param elementEntry the entry to fill and encode
     * @param encodeIterator the iterator of the open element list
     */
    public abstract void encode(ElementEntry elementEntry, EncodeIterator encodeIterator);
}
