/* Stand-in for the UPA library (written from the project's calls): the key of a message. */
package com.dortevan.upa.codec;

/**
 * Message key. All fields are always on the wire; the flags say which ones are set.
 */
public class MsgKey
{
    private static final int HAS_SERVICE_ID = 0x01;
    private static final int HAS_NAME = 0x02;
    private static final int HAS_NAME_TYPE = 0x04;
    private static final int HAS_FILTER = 0x08;
    private static final int HAS_IDENTIFIER = 0x10;
    private static final int HAS_ATTRIB = 0x20;

    private int flags;
    private int serviceId;
    private final Buffer name = new Buffer();
    private int nameType;
    private long filter;
    private int identifier;
    private int attribContainerType;
    private final Buffer encodedAttrib = new Buffer();

    MsgKey()
    {
        clear();
    }

    /** Resets every field (never touches a caller's Buffer). */
    public void clear()
    {
        flags = 0;
        serviceId = 0;
        name.clear();
        nameType = 0;
        filter = 0;
        identifier = 0;
        attribContainerType = DataTypes.NO_DATA;
        encodedAttrib.clear();
    }

    /** Sets HAS_SERVICE_ID. */
    public void applyHasServiceId()
    {
        flags |= HAS_SERVICE_ID;
    }

    /** @return HAS_SERVICE_ID */
    public boolean checkHasServiceId()
    {
        return (flags & HAS_SERVICE_ID) != 0;
    }

    /** @return the service id */
    public int serviceId()
    {
        return serviceId;
    }

    /** @param id the service id */
    public void serviceId(int id)
    {
        serviceId = id;
    }

    /** Sets HAS_NAME. */
    public void applyHasName()
    {
        flags |= HAS_NAME;
    }

    /** @return HAS_NAME */
    public boolean checkHasName()
    {
        return (flags & HAS_NAME) != 0;
    }

    /** @return the key's own name Buffer */
    public Buffer name()
    {
        return name;
    }

    /** @param b the name (the view is copied) */
    public void name(Buffer b)
    {
        name.view(b);
    }

    /** Sets HAS_NAME_TYPE. */
    public void applyHasNameType()
    {
        flags |= HAS_NAME_TYPE;
    }

    /** @return HAS_NAME_TYPE */
    public boolean checkHasNameType()
    {
        return (flags & HAS_NAME_TYPE) != 0;
    }

    /** @return the name type */
    public int nameType()
    {
        return nameType;
    }

    /** @param t the name type */
    public void nameType(int t)
    {
        nameType = t;
    }

    /** Sets HAS_FILTER. */
    public void applyHasFilter()
    {
        flags |= HAS_FILTER;
    }

    /** @return HAS_FILTER */
    public boolean checkHasFilter()
    {
        return (flags & HAS_FILTER) != 0;
    }

    /** @return the filter */
    public long filter()
    {
        return filter;
    }

    /** @param f the filter */
    public void filter(long f)
    {
        filter = f;
    }

    /** Sets HAS_IDENTIFIER. */
    public void applyHasIdentifier()
    {
        flags |= HAS_IDENTIFIER;
    }

    /** @return HAS_IDENTIFIER */
    public boolean checkHasIdentifier()
    {
        return (flags & HAS_IDENTIFIER) != 0;
    }

    /** @return the identifier */
    public int identifier()
    {
        return identifier;
    }

    /** @param id the identifier */
    public void identifier(int id)
    {
        identifier = id;
    }

    /** Sets HAS_ATTRIB. */
    public void applyHasAttrib()
    {
        flags |= HAS_ATTRIB;
    }

    /** @return HAS_ATTRIB */
    public boolean checkHasAttrib()
    {
        return (flags & HAS_ATTRIB) != 0;
    }

    /** @return the container type of the attrib bytes */
    public int attribContainerType()
    {
        return attribContainerType;
    }

    /** @param t the container type of the attrib bytes (any int) */
    public void attribContainerType(int t)
    {
        attribContainerType = t;
    }

    /** @return the attrib bytes (a view) */
    public Buffer encodedAttrib()
    {
        return encodedAttrib;
    }

    /** @param b pre-encoded attrib bytes (the view is copied) */
    public void encodedAttrib(Buffer b)
    {
        encodedAttrib.view(b);
    }

    void put(EncodeIterator it)
    {
        it.put32(flags);
        it.put32(serviceId);
        it.putBytes(name);
        it.put32(nameType);
        it.put64(filter);
        it.put32(identifier);
        it.put32(attribContainerType);
        it.putBytes(encodedAttrib);
    }

    void read(DecodeIterator it)
    {
        flags = it.get32();
        serviceId = it.get32();
        it.getBytes(name);
        nameType = it.get32();
        filter = it.get64();
        identifier = it.get32();
        attribContainerType = it.get32();
        it.getBytes(encodedAttrib);
    }

    void xml(StringBuilder sb)
    {
        sb.append("  <key flags=\"0x").append(Integer.toHexString(flags)).append("\" serviceId=\"").append(serviceId)
            .append("\" name=\"").append(MsgImpl.escape(name.toString())).append("\" nameType=\"").append(nameType)
            .append("\" filter=\"").append(filter).append("\" identifier=\"").append(identifier)
            .append("\" attribContainerType=\"").append(attribContainerType).append("\" attrib=\"")
            .append(MsgImpl.hex(encodedAttrib)).append("\"/>\n");
    }
}
