package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.EncodeIterator;

import java.nio.ByteBuffer;

/**
 * Message attribute class which holds a buffer value.
 */
public class MessageBufferAttribute extends MessageAttribute {

    /**
     * The attribute owns this buffer and never shares the caller's backing data.
     */
    private final Buffer buffer = CodecFactory.createBuffer();

    /**
     * Constructor which takes the attribute name and value as parameters.
     *
     * @param name - attribute name.
     * @param value the Buffer to initialize the attribute.
     */
    public MessageBufferAttribute(String name, Buffer value) {
        super(name);
        setValue(value);
    }

    /**
     * Returns the value of the attribute.
     *
     * @return the attribute value.
     */
    public Buffer getValue() {
        return buffer;
    }

    private void setValue(Buffer value) {
        buffer.clear();
        // Allocates exactly value.length() bytes and copies into them, so later reuse of the
        // caller's buffer, such as the decoder's shared one, cannot change this value.
        ByteBuffer byteBuffer = ByteBuffer.allocate(value.length());
        buffer.data(byteBuffer);
        value.copy(buffer);
    }

    /**
     * Returns the size of the attribute in bytes.
     *
     * @return the reference size of the attribute in bytes.
     */
    @Override
    public long getSize() {
        // Counts name characters plus payload bytes. For example, name "key" with a 10-byte buffer
        // gives 13.
        return name.length() + buffer.length();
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
        // A new name buffer is made on each call, wrapping the current name string.
        Buffer nameBuffer = CodecFactory.createBuffer();
        nameBuffer.data(name);
        elementEntry.name(nameBuffer);
        elementEntry.dataType(DataTypes.BUFFER);
        elementEntry.encode(encodeIterator, buffer);
    }
}
