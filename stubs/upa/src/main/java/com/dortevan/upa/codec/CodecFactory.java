/* Stand-in for the UPA library (written from the project's calls): factory of every codec object. */
package com.dortevan.upa.codec;

/**
 * Creates fresh, cleared codec objects.
 */
public final class CodecFactory
{
    private CodecFactory()
    {
    }

    /** @return a new, cleared Buffer */
    public static Buffer createBuffer()
    {
        return new Buffer();
    }

    /** @return a new, cleared DataDictionary */
    public static DataDictionary createDataDictionary()
    {
        return new DataDictionary();
    }

    /** @return a new, cleared Date */
    public static Date createDate()
    {
        return new Date();
    }

    /** @return a new, cleared DateTime */
    public static DateTime createDateTime()
    {
        return new DateTime();
    }

    /** @return a new, cleared DecodeIterator */
    public static DecodeIterator createDecodeIterator()
    {
        return new DecodeIterator();
    }

    /** @return a new, cleared EncodeIterator */
    public static EncodeIterator createEncodeIterator()
    {
        return new EncodeIterator();
    }

    /** @return a new, cleared ElementEntry */
    public static ElementEntry createElementEntry()
    {
        return new ElementEntry();
    }

    /** @return a new, cleared ElementList */
    public static ElementList createElementList()
    {
        return new ElementList();
    }

    /** @return a new, cleared Enum */
    public static Enum createEnum()
    {
        return new Enum();
    }

    /** @return a new, cleared FieldEntry */
    public static FieldEntry createFieldEntry()
    {
        return new FieldEntry();
    }

    /** @return a new, cleared FieldList */
    public static FieldList createFieldList()
    {
        return new FieldList();
    }

    /** @return a new, cleared Float */
    public static Float createFloat()
    {
        return new Float();
    }

    /** @return a new, cleared Int */
    public static Int createInt()
    {
        return new Int();
    }

    /** @return a new, cleared Msg */
    public static Msg createMsg()
    {
        return new MsgImpl();
    }

    /** @return a new, cleared Real */
    public static Real createReal()
    {
        return new Real();
    }

    /** @return a new, cleared State */
    public static State createState()
    {
        return new State();
    }

    /** @return a new, cleared Time */
    public static Time createTime()
    {
        return new Time();
    }

    /** @return a new, cleared UInt */
    public static UInt createUInt()
    {
        return new UInt();
    }
}
