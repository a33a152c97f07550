/* Stand-in for the UPA library (written from the project's calls): the single class behind the dictionary messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.dictionary;

import static com.dortevan.upa.valueadd.domainrep.rdm.RdmValues.copy;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataDictionary;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.MsgKey;
import com.dortevan.upa.codec.RefreshMsg;
import com.dortevan.upa.codec.State;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.rdm.Dictionary;
import com.dortevan.upa.rdm.DomainTypes;
import com.dortevan.upa.transport.Error;
import com.dortevan.upa.transport.TransportFactory;

/**
 * Request, refresh and status of the dictionary domain, encoded as codec messages of domain 5. The key carries
 * name, serviceId, verbosity (filter) and, with HAS_INFO, the dictionary type (identifier). A refresh's payload
 * (container OPAQUE) is the DataDictionary's field or enum payload.
 */
class DictionaryMsgImpl implements DictionaryRequest, DictionaryRefresh, DictionaryStatus
{
    private DictionaryMsgType rdmMsgType = DictionaryMsgType.REQUEST;
    private int streamId;
    private int serviceId;
    private int verbosity;
    private int dictionaryType;
    private boolean hasInfo;
    private boolean solicited;
    private boolean refreshComplete;
    private boolean hasState;
    private DataDictionary dictionary;
    private final Buffer dictionaryName = CodecFactory.createBuffer();
    private final Buffer dataBody = CodecFactory.createBuffer();
    private final State state = CodecFactory.createState();
    private final Msg msg = CodecFactory.createMsg();

    DictionaryMsgImpl()
    {
        clear();
    }

    @Override
    public void clear()
    {
        streamId = 0;
        serviceId = 0;
        verbosity = Dictionary.VerbosityValues.NORMAL;
        dictionaryType = 0;
        hasInfo = false;
        solicited = false;
        refreshComplete = false;
        hasState = false;
        dictionary = null;
        dictionaryName.clear();
        dataBody.clear();
        state.clear();
    }

    @Override
    public DictionaryMsgType rdmMsgType()
    {
        return rdmMsgType;
    }

    @Override
    public void rdmMsgType(DictionaryMsgType type)
    {
        rdmMsgType = type;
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
    public Buffer dictionaryName()
    {
        return dictionaryName;
    }

    @Override
    public int serviceId()
    {
        return serviceId;
    }

    @Override
    public void serviceId(int id)
    {
        serviceId = id;
    }

    @Override
    public int verbosity()
    {
        return verbosity;
    }

    @Override
    public void verbosity(int v)
    {
        verbosity = v;
    }

    @Override
    public void applyHasInfo()
    {
        hasInfo = true;
    }

    @Override
    public boolean checkHasInfo()
    {
        return hasInfo;
    }

    @Override
    public void applySolicited()
    {
        solicited = true;
    }

    @Override
    public void applyRefreshComplete()
    {
        refreshComplete = true;
    }

    @Override
    public int dictionaryType()
    {
        return dictionaryType;
    }

    @Override
    public void dictionaryType(int t)
    {
        dictionaryType = t;
    }

    @Override
    public void dictionary(DataDictionary d)
    {
        dictionary = d;
    }

    @Override
    public State state()
    {
        return state;
    }

    @Override
    public Buffer dataBody()
    {
        return dataBody;
    }

    @Override
    public void applyHasState()
    {
        hasState = true;
    }

    @Override
    public int encode(EncodeIterator it)
    {
        msg.clear();
        msg.streamId(streamId);
        msg.domainType(DomainTypes.DICTIONARY);
        MsgKey key = msg.msgKey();
        key.applyHasName();
        key.name(dictionaryName);
        key.applyHasServiceId();
        key.serviceId(serviceId);
        key.applyHasFilter();
        key.filter(verbosity);
        switch (rdmMsgType)
        {
            case REQUEST:
                msg.msgClass(MsgClasses.REQUEST);
                return msg.encode(it);
            case STATUS:
                msg.msgClass(MsgClasses.STATUS);
                StatusMsg status = (StatusMsg) msg;
                status.applyHasMsgKey();
                if (hasState)
                {
                    status.applyHasState();
                    copy(state, status.state());
                }
                return msg.encode(it);
            default:
                return encodeRefresh(it);
        }
    }

    private int encodeRefresh(EncodeIterator it)
    {
        if (dictionary == null)
        {
            return CodecReturnCodes.FAILURE;
        }
        RefreshMsg refresh = (RefreshMsg) msg;
        refresh.msgClass(MsgClasses.REFRESH);
        refresh.containerType(DataTypes.OPAQUE);
        refresh.applyHasMsgKey();
        if (hasInfo)
        {
            refresh.msgKey().applyHasIdentifier();
            refresh.msgKey().identifier(dictionaryType);
        }
        if (solicited)
        {
            refresh.applySolicited();
        }
        if (refreshComplete)
        {
            refresh.applyRefreshComplete();
        }
        copy(state, refresh.state());
        int ret = refresh.encodeInit(it, 0);
        if (ret < CodecReturnCodes.SUCCESS)
        {
            return ret;
        }
        Error error = TransportFactory.createError();
        ret = dictionaryType == Dictionary.Types.ENUM_TABLES
            ? dictionary.encodeEnumTypeDictionary(it, verbosity, error)
            : dictionary.encodeFieldDictionary(it, verbosity, error);
        int done = refresh.encodeComplete(it, ret == CodecReturnCodes.SUCCESS);
        return ret == CodecReturnCodes.SUCCESS ? done : ret;
    }

    @Override
    public int decode(DecodeIterator it, Msg in)
    {
        clear();
        switch (in.msgClass())
        {
            case MsgClasses.REQUEST:
                rdmMsgType = DictionaryMsgType.REQUEST;
                break;
            case MsgClasses.REFRESH:
                rdmMsgType = DictionaryMsgType.REFRESH;
                RefreshMsg refresh = (RefreshMsg) in;
                solicited = refresh.checkSolicited();
                refreshComplete = refresh.checkRefreshComplete();
                copy(refresh.state(), state);
                dataBody.data(in.encodedDataBody().data(), in.encodedDataBody().position(),
                    in.encodedDataBody().length());
                break;
            case MsgClasses.STATUS:
            // In this stub a close message is read as a status, and its state is taken through a
            // StatusMsg cast. The UPA library's dictionary decode gives a close its own CLOSE
            // message type instead.
            case MsgClasses.CLOSE:
                rdmMsgType = DictionaryMsgType.STATUS;
                hasState = ((StatusMsg) in).checkHasState();
                copy(((StatusMsg) in).state(), state);
                break;
            default:
                return CodecReturnCodes.FAILURE;
        }
        MsgKey key = in.msgKey();
        streamId = in.streamId();
        serviceId = key.serviceId();
        dictionaryName.data(key.name().data(), key.name().position(), key.name().length());
        verbosity = key.checkHasFilter() ? (int) key.filter() : Dictionary.VerbosityValues.NORMAL;
        hasInfo = key.checkHasIdentifier();
        dictionaryType = key.identifier();
        return CodecReturnCodes.SUCCESS;
    }
}
