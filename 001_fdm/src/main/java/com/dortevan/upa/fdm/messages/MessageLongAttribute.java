package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Int;

/**
 * Message attribute class which holds a long value.
 */
public class MessageLongAttribute extends MessageAttribute {

    /**
     * Only ever set from a primitive long, so the unboxing in getValue never meets null.
     */
    private Long value;

    /**
     * Constructor which takes the attribute name and value as parameters.
     *
     * @param name - attribute name.
     * @param value - initial attribute value.
     */
    public MessageLongAttribute(String name, long value) {
        super(name);
        this.value = value;
    }

    /**
     * Returns the value of the attribute.
     *
     * @return attribute value.
     */
    public long getValue() {
        return value;
    }

    /**
     * Set the value of the attribute.
     *
     * @param value - new value.
     */
    public void setValue(long value) {
        // Changing the value leaves getSize unchanged, so a container's stored length stays
        // consistent.
        this.value = value;
    }

    /**
     * The reference size of the attribute in bytes.
     *
     * @return the reference size of the attribute in bytes.
     */
    @Override
    public long getSize() {
        // Uses a fixed 8 bytes whatever the magnitude. For example, name "seq" gives 3 + 8 = 11.
        return name.length() + Long.BYTES;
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
        // Encoded as INT, which the container's decode maps back to a MessageLongAttribute via
        // toLong.
        elementEntry.dataType(DataTypes.INT);
        Int intValue = CodecFactory.createInt();
        intValue.value(value);
        elementEntry.encode(encodeIterator, intValue);
    }
}
