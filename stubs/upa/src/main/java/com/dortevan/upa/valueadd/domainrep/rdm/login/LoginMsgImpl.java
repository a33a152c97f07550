/* Stand-in for the UPA library (written from the project's calls): the one implementation of every login message. */
package com.dortevan.upa.valueadd.domainrep.rdm.login;

import static com.dortevan.upa.valueadd.domainrep.rdm.RdmValues.copy;
import static com.dortevan.upa.valueadd.domainrep.rdm.RdmValues.value;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.ElementList;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Int;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.MsgKey;
import com.dortevan.upa.codec.RefreshMsg;
import com.dortevan.upa.codec.RequestMsg;
import com.dortevan.upa.codec.State;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.rdm.DomainTypes;

/**
 * Login request, refresh, status and close, encoded as codec messages of domain 1. The key carries the user name
 * and its type, the refresh/status state is the message state, and attributes, role and features travel as an
 * ElementList payload (entries ApplicationName, ApplicationId, Position, SingleOpen, Role, SupportBatchRequests).
 */
class LoginMsgImpl implements LoginRequest, LoginRefresh, LoginStatus
{
    private LoginMsgType rdmMsgType = LoginMsgType.REQUEST;
    private int streamId;
    private final Buffer userName = CodecFactory.createBuffer();
    private boolean hasUserName;
    private boolean hasUserNameType;
    private int userNameType;
    private boolean hasRole;
    private int role;
    private boolean hasAttrib;
    private final Attrib attrib = new Attrib();
    private boolean hasFeatures;
    private final Features features = new Features();
    private final State state = CodecFactory.createState();
    private boolean solicited;

    LoginMsgImpl()
    {
        clear();
    }

    @Override
    public LoginMsgType rdmMsgType()
    {
        return rdmMsgType;
    }

    @Override
    public void rdmMsgType(LoginMsgType type)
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
    public void clear()
    {
        streamId = 0;
        userName.clear();
        hasUserName = false;
        hasUserNameType = false;
        userNameType = 0;
        hasRole = false;
        role = 0;
        hasAttrib = false;
        attrib.clear();
        hasFeatures = false;
        features.clear();
        state.clear();
        solicited = false;
    }

    @Override
    public void initDefaultRequest(int streamId)
    {
        clear();
        this.streamId = streamId;
        // Only the stream id and the user name are set here, the name coming from the user.name
        // system property or "user" when that is unset. The library's default login request also
        // fills and marks present attributes such as the application id, application name and
        // position. Here hasAttrib stays false, so encode sends no attribute entries.
        userName.data(System.getProperty("user.name", "user"));
    }

    @Override
    public Buffer userName()
    {
        return userName;
    }

    @Override
    public void applyHasUserName()
    {
        hasUserName = true;
    }

    @Override
    public void userName(Buffer name)
    {
        userName.data(name.data(), name.position(), name.length());
    }

    @Override
    public void applyHasUserNameType()
    {
        hasUserNameType = true;
    }

    @Override
    public void userNameType(int type)
    {
        userNameType = type;
    }

    @Override
    public void applyHasRole()
    {
        hasRole = true;
    }

    @Override
    public void role(int role)
    {
        this.role = role;
    }

    @Override
    public void applyHasAttrib()
    {
        hasAttrib = true;
    }

    @Override
    public Attrib attrib()
    {
        return attrib;
    }

    @Override
    public void applyHasFeatures()
    {
        hasFeatures = true;
    }

    @Override
    public Features features()
    {
        return features;
    }

    @Override
    public State state()
    {
        return state;
    }

    @Override
    public void applySolicited()
    {
        solicited = true;
    }

    @Override
    public int encode(EncodeIterator it)
    {
        Msg msg = CodecFactory.createMsg();
        msg.streamId(streamId);
        msg.domainType(DomainTypes.LOGIN);
        MsgKey key = msg.msgKey();
        if (hasUserName || rdmMsgType == LoginMsgType.REQUEST)
        {
            key.applyHasName();
            key.name(userName);
        }
        if (hasUserNameType)
        {
            key.applyHasNameType();
            key.nameType(userNameType);
        }
        switch (rdmMsgType)
        {
            case REQUEST:
                msg.msgClass(MsgClasses.REQUEST);
                ((RequestMsg) msg).applyStreaming();
                break;
            case REFRESH:
                msg.msgClass(MsgClasses.REFRESH);
                RefreshMsg refresh = (RefreshMsg) msg;
                refresh.applyHasMsgKey();
                refresh.applyRefreshComplete();
                if (solicited)
                {
                    refresh.applySolicited();
                }
                copy(state, refresh.state());
                break;
            case STATUS:
                msg.msgClass(MsgClasses.STATUS);
                ((StatusMsg) msg).applyHasState();
                copy(state, ((StatusMsg) msg).state());
                break;
            default:
                msg.msgClass(MsgClasses.CLOSE);
                msg.containerType(DataTypes.NO_DATA);
                return msg.encode(it);
        }
        msg.containerType(DataTypes.ELEMENT_LIST);
        int ret = msg.encodeInit(it, 0);
        if (ret < CodecReturnCodes.SUCCESS)
        {
            return ret;
        }
        ElementList list = CodecFactory.createElementList();
        list.applyHasStandardData();
        ret = list.encodeInit(it, null, 0);
        if (hasAttrib)
        {
            ret = put(it, ret, attrib.hasApplicationName, "ApplicationName", attrib.applicationName);
            ret = put(it, ret, attrib.hasApplicationId, "ApplicationId", attrib.applicationId);
            ret = put(it, ret, attrib.hasPosition, "Position", attrib.position);
            ret = put(it, ret, attrib.hasSingleOpen, "SingleOpen", attrib.singleOpen);
        }
        ret = put(it, ret, hasRole, "Role", role);
        ret = put(it, ret, hasFeatures && features.hasSupportBatchRequests, "SupportBatchRequests",
                features.supportBatchRequests);
        if (ret >= CodecReturnCodes.SUCCESS)
        {
            ret = list.encodeComplete(it, true);
        }
        int done = msg.encodeComplete(it, ret >= CodecReturnCodes.SUCCESS);
        return ret >= CodecReturnCodes.SUCCESS ? done : ret;
    }

    @Override
    public int decode(DecodeIterator it, Msg msg)
    {
        clear();
        streamId = msg.streamId();
        switch (msg.msgClass())
        {
            case MsgClasses.REQUEST:
                rdmMsgType = LoginMsgType.REQUEST;
                break;
            case MsgClasses.REFRESH:
                rdmMsgType = LoginMsgType.REFRESH;
                solicited = ((RefreshMsg) msg).checkSolicited();
                copy(((RefreshMsg) msg).state(), state);
                break;
            case MsgClasses.STATUS:
                rdmMsgType = LoginMsgType.STATUS;
                copy(((StatusMsg) msg).state(), state);
                break;
            case MsgClasses.CLOSE:
                rdmMsgType = LoginMsgType.CLOSE;
                break;
            default:
                return CodecReturnCodes.FAILURE;
        }
        MsgKey key = msg.msgKey();
        if (key.checkHasName())
        {
            hasUserName = true;
            userName(key.name());
        }
        hasUserNameType = key.checkHasNameType();
        userNameType = key.nameType();
        if (msg.containerType() != DataTypes.ELEMENT_LIST)
        {
            return CodecReturnCodes.SUCCESS;
        }
        ElementList list = CodecFactory.createElementList();
        ElementEntry entry = CodecFactory.createElementEntry();
        int ret = list.decode(it, null);
        while (ret >= CodecReturnCodes.SUCCESS && (ret = entry.decode(it)) == CodecReturnCodes.SUCCESS)
        {
            switch (entry.name().toString())
            {
                case "ApplicationName":
                    hasAttrib = attrib.hasApplicationName = true;
                    ret = attrib.applicationName.decode(it);
                    break;
                case "ApplicationId":
                    hasAttrib = attrib.hasApplicationId = true;
                    ret = attrib.applicationId.decode(it);
                    break;
                case "Position":
                    hasAttrib = attrib.hasPosition = true;
                    ret = attrib.position.decode(it);
                    break;
                case "SingleOpen":
                    hasAttrib = attrib.hasSingleOpen = true;
                    attrib.singleOpen = value(it);
                    break;
                case "Role":
                    hasRole = true;
                    role = (int) value(it);
                    break;
                case "SupportBatchRequests":
                    hasFeatures = features.hasSupportBatchRequests = true;
                    features.supportBatchRequests = value(it);
                    break;
                default:
                    break;
            }
        }
        return ret == CodecReturnCodes.END_OF_CONTAINER ? CodecReturnCodes.SUCCESS : ret;
    }

    @Override
    public String toString()
    {
        return "LoginMsg[" + rdmMsgType + " stream " + streamId + " user " + userName + " state " + state + "]";
    }

    /** Encodes a text entry when present and nothing failed before. */
    private static int put(EncodeIterator it, int ret, boolean present, String name, Buffer value)
    {
        if (!present || ret < CodecReturnCodes.SUCCESS)
        {
            return ret;
        }
        ElementEntry entry = CodecFactory.createElementEntry();
        Buffer entryName = CodecFactory.createBuffer();
        entryName.data(name);
        entry.name(entryName);
        entry.dataType(DataTypes.ASCII_STRING);
        return entry.encode(it, value);
    }

    /** Encodes an integer entry when present and nothing failed before. */
    private static int put(EncodeIterator it, int ret, boolean present, String name, long value)
    {
        if (!present || ret < CodecReturnCodes.SUCCESS)
        {
            return ret;
        }
        ElementEntry entry = CodecFactory.createElementEntry();
        Buffer entryName = CodecFactory.createBuffer();
        entryName.data(name);
        entry.name(entryName);
        entry.dataType(DataTypes.INT);
        Int number = CodecFactory.createInt();
        number.value(value);
        return entry.encode(it, number);
    }
}
