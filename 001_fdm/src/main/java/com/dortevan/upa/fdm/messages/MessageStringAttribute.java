package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.EncodeIterator;

/**
 * Message attribute class which holds a string value.
 */
public class MessageStringAttribute extends MessageAttribute {

    private String value;

    /**
     * Constructor which takes the attribute name and value as parameters.
     *
     * @param name - attribute name.
     * @param value - initial attribute value.
     */
    public MessageStringAttribute(String name, String value) {
        super(name);
        this.value = value;
    }

    /**
     * Returns the value of the attribute.
     *
     * @return attribute value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the value of the attribute.
     *
     * @param value - new value.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The reference size of the attribute in bytes.
     *
     * @return size
     */
    @Override
    public long getSize() {
        return name.length() + value.length();
    }

    /**
     * Encode the attribute onto an open element
     * list entry.
     *
     * @param elementEntry the open ElementEntry
     * @param encodeIterator the EncodeIterator
     */
    @Override
    public void encode(ElementEntry elementEntry, EncodeIterator encodeIterator) {
        Buffer nameBuffer = CodecFactory.createBuffer();
        nameBuffer.data(name);
        elementEntry.name(nameBuffer);
        elementEntry.dataType(DataTypes.ASCII_STRING);
        Buffer dataBuffer = CodecFactory.createBuffer();
        dataBuffer.data(value);
        elementEntry.encode(encodeIterator, dataBuffer);
    }
}
