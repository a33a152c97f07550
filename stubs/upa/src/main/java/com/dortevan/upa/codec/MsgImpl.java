/* Stand-in for the UPA library (written from the project's calls): the single class behind all message interfaces. */
package com.dortevan.upa.codec;

/**
 * Implements every message interface. Wire layout (after the 4-byte message length): class, domain (1 byte each),
 * streamId, containerType, flags, key, state, seqNum, postId, postUserInfo, ackId, then the 4-byte payload length
 * and the payload. Every field is always written; the flags say which ones are set.
 */
class MsgImpl implements GenericMsg, RefreshMsg, UpdateMsg, StatusMsg, RequestMsg, CloseMsg, PostMsg, AckMsg
{
    /**
     * Imitates the library's message class: one object holds the members of every message class,
     * and the accessors and apply/check methods read or set them directly, with one bit set shared
     * by all classes, whereas the library gives each message class its own flag constants and
     * values. encode writes a fixed header with every member and then the payload, inside two
     * nested iterator levels. encodeInit opens both levels so that a container can be written into
     * the payload, and encodeComplete must then close them. decode reads the same header and
     * leaves the iterator bounded to the payload, which lets decodeToXml or a later FieldList or
     * ElementList decode read from there.
     */
    static final int HAS_MSG_KEY = 0x01;
    static final int PRIVATE_STREAM = 0x02;
    static final int REFRESH_COMPLETE = 0x04;
    static final int SOLICITED = 0x08;
    static final int STREAMING = 0x10;
    static final int HAS_STATE = 0x20;
    static final int MESSAGE_COMPLETE = 0x40;
    static final int HAS_SEQ_NUM = 0x80;
    static final int HAS_POST_ID = 0x100;
    static final int ACK = 0x200;
    static final int MSG_KEY_IN_UPDATES = 0x400;

    private static final String[] CLASS_NAMES = {"", "REQUEST", "REFRESH", "STATUS", "UPDATE", "CLOSE", "ACK",
        "GENERIC", "POST"};

    private int msgClass;
    private int domainType;
    private int streamId;
    private int containerType;
    private int flags;
    private final MsgKey msgKey = new MsgKey();
    private final State state = new State();
    private long seqNum;
    private long postId;
    private final PostUserInfo postUserInfo = new PostUserInfo();
    private long ackId;
    private final Buffer encodedDataBody = new Buffer();

    MsgImpl()
    {
        clear();
    }

    @Override
    public void clear()
    {
        msgClass = 0;
        domainType = 0;
        streamId = 0;
        containerType = DataTypes.NO_DATA;
        flags = 0;
        msgKey.clear();
        state.clear();
        seqNum = 0;
        postId = 0;
        postUserInfo.clear();
        ackId = 0;
        encodedDataBody.clear();
    }

    @Override
    public int msgClass()
    {
        return msgClass;
    }

    @Override
    public void msgClass(int c)
    {
        msgClass = c;
    }

    @Override
    public int streamId()
    {
        return streamId;
    }

    @Override
    public void streamId(int id)
    {
        streamId = id;
    }

    @Override
    public int domainType()
    {
        return domainType;
    }

    @Override
    public void domainType(int d)
    {
        domainType = d;
    }

    @Override
    public int containerType()
    {
        return containerType;
    }

    @Override
    public void containerType(int t)
    {
        containerType = t;
    }

    @Override
    public void flags(int f)
    {
        flags = f;
    }

    @Override
    public MsgKey msgKey()
    {
        return msgKey;
    }

    @Override
    public Buffer encodedDataBody()
    {
        return encodedDataBody;
    }

    @Override
    public void encodedDataBody(Buffer b)
    {
        encodedDataBody.view(b);
    }

    @Override
    public State state()
    {
        return state;
    }

    @Override
    public PostUserInfo postUserInfo()
    {
        return postUserInfo;
    }

    @Override
    public long seqNum()
    {
        return seqNum;
    }

    @Override
    public void seqNum(long n)
    {
        seqNum = n;
    }

    @Override
    public long postId()
    {
        return postId;
    }

    @Override
    public void postId(long id)
    {
        postId = id;
    }

    @Override
    public long ackId()
    {
        return ackId;
    }

    @Override
    public void ackId(long id)
    {
        ackId = id;
    }

    private boolean has(int bit)
    {
        return (flags & bit) != 0;
    }

    @Override
    public void applyHasMsgKey()
    {
        flags |= HAS_MSG_KEY;
    }

    @Override
    public boolean checkHasMsgKey()
    {
        return has(HAS_MSG_KEY);
    }

    @Override
    public void applyPrivateStream()
    {
        flags |= PRIVATE_STREAM;
    }

    @Override
    public boolean checkPrivateStream()
    {
        return has(PRIVATE_STREAM);
    }

    @Override
    public void applyRefreshComplete()
    {
        flags |= REFRESH_COMPLETE;
    }

    @Override
    public boolean checkRefreshComplete()
    {
        return has(REFRESH_COMPLETE);
    }

    @Override
    public void applySolicited()
    {
        flags |= SOLICITED;
    }

    @Override
    public boolean checkSolicited()
    {
        return has(SOLICITED);
    }

    @Override
    public void applyStreaming()
    {
        flags |= STREAMING;
    }

    @Override
    public void applyHasState()
    {
        flags |= HAS_STATE;
    }

    @Override
    public boolean checkHasState()
    {
        return has(HAS_STATE);
    }

    @Override
    public void applyMessageComplete()
    {
        flags |= MESSAGE_COMPLETE;
    }

    @Override
    public void applyHasSeqNum()
    {
        flags |= HAS_SEQ_NUM;
    }

    @Override
    public boolean checkHasSeqNum()
    {
        return has(HAS_SEQ_NUM);
    }

    @Override
    public void applyHasPostId()
    {
        flags |= HAS_POST_ID;
    }

    @Override
    public boolean checkHasPostId()
    {
        return has(HAS_POST_ID);
    }

    @Override
    public void applyAck()
    {
        flags |= ACK;
    }

    @Override
    public boolean checkAck()
    {
        return has(ACK);
    }

    @Override
    public void applyMsgKeyInUpdates()
    {
        flags |= MSG_KEY_IN_UPDATES;
    }

    /** Opens the message level, writes the header and opens the payload level. */
    private void putHeader(EncodeIterator it)
    {
        it.open();
        it.put8(msgClass);
        it.put8(domainType);
        it.put32(streamId);
        it.put32(containerType);
        it.put32(msgClass == MsgClasses.REQUEST ? flags | HAS_MSG_KEY : flags);
        msgKey.put(it);
        state.put(it);
        it.put64(seqNum);
        it.put64(postId);
        it.put64(postUserInfo.userAddr());
        it.put64(postUserInfo.userId());
        it.put64(ackId);
        it.open();
    }

    @Override
    public int encode(EncodeIterator it)
    {
        return it.run(() ->
        {
            putHeader(it);
            it.putRaw(encodedDataBody);
            it.complete(true);
            it.complete(true);
        }, true);
    }

    /**
     * The dataMaxSize argument is ignored here; the library takes it as the expected size of the
     * encoded payload.
     */
    @Override
    public int encodeInit(EncodeIterator it, int dataMaxSize)
    {
        return it.run(() -> putHeader(it), false);
    }

    @Override
    public int encodeComplete(EncodeIterator it, boolean success)
    {
        if (it.depth() < 2)
        {
            return CodecReturnCodes.FAILURE;
        }
        it.complete(success);
        return it.complete(success);
    }

    @Override
    public int decode(DecodeIterator it)
    {
        int ret = it.value(4);
        if (ret != CodecReturnCodes.SUCCESS)
        {
            return ret;
        }
        try
        {
            it.lim = it.getEnd();
            msgClass = it.get8();
            domainType = it.get8();
            streamId = it.get32();
            containerType = it.get32();
            flags = it.get32();
            msgKey.read(it);
            state.read(it);
            seqNum = it.get64();
            postId = it.get64();
            postUserInfo.userAddr(it.get64());
            postUserInfo.userId(it.get64());
            ackId = it.get64();
            it.getBytes(encodedDataBody);
            it.pos = encodedDataBody.position();
            it.end = it.pos + encodedDataBody.length();
            if (encodedDataBody.length() == 0)
            {
                encodedDataBody.clear();
            }
            return CodecReturnCodes.SUCCESS;
        }
        catch (IndexOutOfBoundsException e)
        {
            return CodecReturnCodes.INCOMPLETE_DATA;
        }
    }

    @Override
    public String decodeToXml(DecodeIterator it)
    {
        int ret = decode(it);
        if (ret != CodecReturnCodes.SUCCESS)
        {
            return "<error code=\"" + CodecReturnCodes.toString(ret) + "\"/>\n";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(msgClass > 0 && msgClass < CLASS_NAMES.length ? CLASS_NAMES[msgClass] : "MSG")
            .append(" domainType=\"").append(domainType).append("\" streamId=\"").append(streamId)
            .append("\" containerType=\"").append(containerType).append("\" flags=\"0x")
            .append(Integer.toHexString(flags)).append("\" seqNum=\"").append(seqNum).append("\" postId=\"")
            .append(postId).append("\" userId=\"").append(postUserInfo.userId()).append("\" ackId=\"")
            .append(ackId).append("\">\n");
        msgKey.xml(sb);
        sb.append("  <state streamState=\"").append(StreamStates.toString(state.streamState()))
            .append("\" dataState=\"").append(state.dataState()).append("\" code=\"").append(state.code())
            .append("\" text=\"").append(escape(state.text().toString())).append("\"/>\n");
        sb.append("  <dataBody length=\"").append(encodedDataBody.length()).append("\">\n");
        if (containerType == DataTypes.FIELD_LIST || containerType == DataTypes.ELEMENT_LIST)
        {
            xmlList(sb, it, containerType, "    ");
        }
        else if (encodedDataBody.length() > 0)
        {
            sb.append("    ").append(escape(readable(encodedDataBody))).append('\n');
        }
        sb.append("  </dataBody>\n</").append(msgClass > 0 && msgClass < CLASS_NAMES.length ? CLASS_NAMES[msgClass]
            : "MSG").append(">\n");
        return sb.toString();
    }

    /** Appends the list at the iterator's current value region and its entries (nested lists recursively). */
    private static void xmlList(StringBuilder sb, DecodeIterator it, int type, String indent)
    {
        boolean fields = type == DataTypes.FIELD_LIST;
        String tag = fields ? "fieldList" : "elementList";
        if (it.openList() != CodecReturnCodes.SUCCESS)
        {
            Buffer raw = new Buffer();
            raw.decode(it);
            sb.append(indent).append("<").append(tag).append(" error=\"cannot decode\" data=\"")
                .append(escape(readable(raw))).append("\"/>\n");
            return;
        }
        sb.append(indent).append("<").append(tag).append(" flags=\"0x").append(Integer.toHexString(it.listFlags));
        sb.append(fields ? "\" dictionaryId=\"" + it.listInfo1 + "\" fieldListNum=\"" : "\" elementListNum=\"")
            .append(it.listInfo2).append("\">\n");
        Buffer name = fields ? null : new Buffer();
        int ret;
        while ((ret = it.nextEntry(name)) != CodecReturnCodes.END_OF_CONTAINER)
        {
            if (ret != CodecReturnCodes.SUCCESS)
            {
                continue;
            }
            int t = it.entryType;
            sb.append(indent).append("  <").append(fields ? "fieldEntry fieldId=\"" + it.entryFieldId
                : "elementEntry name=\"" + escape(name.toString())).append("\" dataType=\"").append(t).append('"');
            if (t == DataTypes.FIELD_LIST || t == DataTypes.ELEMENT_LIST)
            {
                sb.append(">\n");
                xmlList(sb, it, t, indent + "    ");
                sb.append(indent).append("  </").append(fields ? "fieldEntry" : "elementEntry").append(">\n");
            }
            else
            {
                sb.append(" data=\"").append(escape(value(it, t))).append("\"/>\n");
            }
        }
        sb.append(indent).append("</").append(tag).append(">\n");
    }

    /** @return the current entry value as text: typed when it decodes as its data type, else raw text or hex */
    private static String value(DecodeIterator it, int type)
    {
        int size = it.end - it.pos;
        switch (type)
        {
            case DataTypes.INT:
            case DataTypes.UINT:
                Int i = new Int();
                return size == 8 && i.decode(it) == CodecReturnCodes.SUCCESS ? i.toString() : raw(it);
            case DataTypes.ENUM:
                Enum e = new Enum();
                return size == 4 && e.decode(it) == CodecReturnCodes.SUCCESS ? e.toString() : raw(it);
            case DataTypes.REAL:
                Real r = new Real();
                return size == 9 && r.decode(it) == CodecReturnCodes.SUCCESS ? r.toString() : raw(it);
            case DataTypes.DATETIME:
                DateTime d = new DateTime();
                return size == 11 && d.decode(it) == CodecReturnCodes.SUCCESS ? d.toString() : raw(it);
            default:
                return raw(it);
        }
    }

    private static String raw(DecodeIterator it)
    {
        Buffer b = new Buffer();
        b.decode(it);
        return readable(b);
    }

    /** @return the bytes as text when all are printable ASCII, else as hex prefixed with 0x */
    static String readable(Buffer b)
    {
        byte[] bytes = b.bytes();
        for (byte c : bytes)
        {
            if (c < 0x20 || c > 0x7e)
            {
                return "0x" + hex(b);
            }
        }
        return new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
    }

    static String hex(Buffer b)
    {
        StringBuilder sb = new StringBuilder();
        for (byte c : b.bytes())
        {
            sb.append(String.format("%02x", c & 0xFF));
        }
        return sb.toString();
    }

    static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
