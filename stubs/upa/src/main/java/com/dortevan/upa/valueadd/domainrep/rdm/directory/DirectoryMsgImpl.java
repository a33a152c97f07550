/* Stand-in for the UPA library (written from the project's calls): the one implementation of every directory message. */
package com.dortevan.upa.valueadd.domainrep.rdm.directory;

import static com.dortevan.upa.valueadd.domainrep.rdm.RdmValues.copy;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.ElementList;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.RefreshMsg;
import com.dortevan.upa.codec.RequestMsg;
import com.dortevan.upa.codec.State;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.rdm.DomainTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Directory request, refresh, update, status and close, encoded as codec messages of domain 4. The key carries the
 * filter, the refresh/status state is the message state, and a refresh or update carries its services as an
 * ElementList payload (see {@link Service}).
 */
class DirectoryMsgImpl implements DirectoryRequest, DirectoryRefresh, DirectoryUpdate
{
    private DirectoryMsgType rdmMsgType = DirectoryMsgType.REQUEST;
    private int streamId;
    private long filter;
    private boolean solicited;
    private final State state = CodecFactory.createState();
    private final List<Service> serviceList = new ArrayList<>();

    DirectoryMsgImpl()
    {
        clear();
    }

    @Override
    public DirectoryMsgType rdmMsgType()
    {
        return rdmMsgType;
    }

    @Override
    public void rdmMsgType(DirectoryMsgType type)
    {
        rdmMsgType = type;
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
        filter = 0;
        solicited = false;
        state.clear();
        serviceList.clear();
    }

    @Override
    public long filter()
    {
        return filter;
    }

    @Override
    public void filter(long filter)
    {
        this.filter = filter;
    }

    /**
     * Empty in this stub, because encode always puts the filter in the message key; the library's
     * directory update records a flag here and writes the filter only when that flag is set.
     */
    @Override
    public void applyHasFilter()
    {
        // the filter is always sent
    }

    @Override
    public void applySolicited()
    {
        solicited = true;
    }

    @Override
    public State state()
    {
        return state;
    }

    @Override
    public List<Service> serviceList()
    {
        return serviceList;
    }

    @Override
    public int encode(EncodeIterator it)
    {
        Msg msg = CodecFactory.createMsg();
        msg.streamId(streamId);
        msg.domainType(DomainTypes.SOURCE);
        msg.msgKey().applyHasFilter();
        msg.msgKey().filter(filter);
        msg.containerType(DataTypes.NO_DATA);
        switch (rdmMsgType)
        {
            case REQUEST:
                msg.msgClass(MsgClasses.REQUEST);
                ((RequestMsg) msg).applyStreaming();
                return msg.encode(it);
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
                return encodeServices(msg, it);
            case UPDATE:
                msg.msgClass(MsgClasses.UPDATE);
                return encodeServices(msg, it);
            case STATUS:
                msg.msgClass(MsgClasses.STATUS);
                ((StatusMsg) msg).applyHasState();
                copy(state, ((StatusMsg) msg).state());
                return msg.encode(it);
            default:
                msg.msgClass(MsgClasses.CLOSE);
                return msg.encode(it);
        }
    }

    /**
     * Writes the services as one ElementList of flat named entries (see Service.encode), unlike
     * the library, which encodes a Map keyed by service id whose entries are FilterLists holding
     * the info, state and group filters.
     */
    private int encodeServices(Msg msg, EncodeIterator it)
    {
        msg.containerType(DataTypes.ELEMENT_LIST);
        int ret = msg.encodeInit(it, 0);
        if (ret < CodecReturnCodes.SUCCESS)
        {
            return ret;
        }
        ElementList list = CodecFactory.createElementList();
        list.applyHasStandardData();
        ret = list.encodeInit(it, null, 0);
        for (Service service : serviceList)
        {
            if (ret >= CodecReturnCodes.SUCCESS)
            {
                ret = service.encode(it);
            }
        }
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
        filter = msg.msgKey().filter();
        switch (msg.msgClass())
        {
            case MsgClasses.REQUEST:
                rdmMsgType = DirectoryMsgType.REQUEST;
                break;
            case MsgClasses.REFRESH:
                rdmMsgType = DirectoryMsgType.REFRESH;
                solicited = ((RefreshMsg) msg).checkSolicited();
                copy(((RefreshMsg) msg).state(), state);
                break;
            case MsgClasses.UPDATE:
                rdmMsgType = DirectoryMsgType.UPDATE;
                break;
            case MsgClasses.STATUS:
                rdmMsgType = DirectoryMsgType.STATUS;
                copy(((StatusMsg) msg).state(), state);
                break;
            case MsgClasses.CLOSE:
                rdmMsgType = DirectoryMsgType.CLOSE;
                break;
            default:
                return CodecReturnCodes.FAILURE;
        }
        // Only this stub's own flat ElementList layout is read back here, not the library's Map of
        // FilterLists.
        if (msg.containerType() != DataTypes.ELEMENT_LIST)
        {
            return CodecReturnCodes.SUCCESS;
        }
        ElementList list = CodecFactory.createElementList();
        ElementEntry entry = CodecFactory.createElementEntry();
        int ret = list.decode(it, null);
        while (ret >= CodecReturnCodes.SUCCESS && (ret = entry.decode(it)) == CodecReturnCodes.SUCCESS)
        {
            ret = Service.decode(entry, it, serviceList);
        }
        return ret == CodecReturnCodes.END_OF_CONTAINER ? CodecReturnCodes.SUCCESS : ret;
    }

    @Override
    public String toString()
    {
        return "DirectoryMsg[" + rdmMsgType + " stream " + streamId + " filter " + filter + " services "
                + serviceList + "]";
    }
}
