/* Stand-in for the UPA library (written from the project's calls): a connection; frames, routing and reconnection. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.rdm.DomainTypes;
import com.dortevan.upa.transport.TransportBuffer;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsg;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsg;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsg;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginRefresh;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.ToIntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One connection (or, for the reactor's own channel, the wake-up pipe). Messages travel in length-prefixed frames
 * {@code [int length][byte kind][int tunnelStreamId][payload]}; the payload of a message frame is a codec-encoded
 * Msg. Received login, directory and dictionary messages go to the role's RDM callbacks, the rest to its default
 * callback. A consumer channel sends its role's login and directory requests and reconnects after a loss, keeping
 * this object. Identity equals/hashCode.
 */
public class ReactorChannel
{
    /** Channel states. */
    public enum State
    {
        INITIALIZING, UP, READY, DOWN_RECONNECTING, DOWN, CLOSED
    }

    static final byte MSG = 0;
    static final byte TS_OPEN = 1;
    static final byte TS_ACCEPT = 2;
    static final byte TS_REJECT = 3;
    static final byte TS_MSG = 4;
    static final byte TS_CLOSE = 5;

    private static final Logger logger = LoggerFactory.getLogger(ReactorChannel.class);
    private static final int HEADER = 9;
    private static final int MAX_FRAME = 64 * 1024 * 1024;
    private static final int CONNECT_TIMEOUT = 5000;

    final Reactor reactor;
    final Map<Integer, TunnelStream> tunnels = new ConcurrentHashMap<>();
    private final ReactorRole role;
    private final Pipe.SourceChannel pipe;
    private final ReactorConnectOptions connectOptions;
    private final Object userSpecObj;
    private final Object writeLock = new Object();
    private volatile State state = State.INITIALIZING;
    private volatile SocketChannel socket;
    private SocketChannel oldSocket;
    private ByteBuffer in = ByteBuffer.allocate(64 * 1024);
    private boolean directoryRefreshed;
    private int failedAttempts;
    private int delay;
    private int nextHost;

    private ReactorChannel(Reactor reactor, ReactorRole role, Pipe.SourceChannel pipe,
            ReactorConnectOptions connectOptions, Object userSpecObj)
    {
        this.reactor = reactor;
        this.role = role;
        this.pipe = pipe;
        this.connectOptions = connectOptions;
        this.userSpecObj = userSpecObj;
    }

    ReactorChannel(Reactor reactor, Pipe.SourceChannel pipe)
    {
        this(reactor, null, pipe, null, null);
        state = State.READY;
    }

    ReactorChannel(Reactor reactor, ConsumerRole role, ReactorConnectOptions options)
    {
        this(reactor, role, null, options, options.connectionList().get(0).connectOptions().userSpecObject);
    }

    ReactorChannel(Reactor reactor, ProviderRole role, Object userSpecObj)
    {
        this(reactor, role, null, null, userSpecObj);
    }

    /** @return the channel to register with a selector (socket, or the reactor's pipe) */
    public SelectableChannel selectableChannel()
    {
        return pipe != null ? pipe : socket;
    }

    /** @return the socket of the previous connection, after a reconnect */
    public SelectableChannel oldSelectableChannel()
    {
        return oldSocket;
    }

    /** @return the channel state */
    public State state()
    {
        return state;
    }

    /** @return the user object of the connect or accept options */
    public Object userSpecObj()
    {
        return userSpecObj;
    }

    /**
     * Delivers queued events, then reads the socket and delivers the messages of every complete frame.
     *
     * @param options   not used
     * @param errorInfo filled on failure
     * @return SUCCESS (everything available was processed), or FAILURE
     */
    public int dispatch(ReactorDispatchOptions options, ReactorErrorInfo errorInfo)
    {
        if (pipe != null)
        {
            try
            {
                reactor.drainPipe();
            }
            catch (IOException e)
            {
                return errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel.dispatch", e.toString());
            }
            reactor.runQueued();
            return ReactorReturnCodes.SUCCESS;
        }
        reactor.runQueued();
        SocketChannel current = socket;
        if (current == null || !isUp())
        {
            return ReactorReturnCodes.SUCCESS;
        }
        try
        {
            int read;
            while ((read = current.read(in)) > 0)
            {
                if (!in.hasRemaining())
                {
                    ByteBuffer bigger = ByteBuffer.allocate(in.capacity() * 2);
                    in.flip();
                    in = bigger.put(in);
                }
            }
            readFrames(current);
            if (read < 0)
            {
                lost("connection closed by peer");
            }
        }
        catch (IOException e)
        {
            lost(e.toString());
        }
        return ReactorReturnCodes.SUCCESS;
    }

    /**
     * @param size      capacity wanted
     * @param packed    not used
     * @param errorInfo not used
     * @return a new buffer to encode a message into
     */
    public TransportBuffer getBuffer(int size, boolean packed, ReactorErrorInfo errorInfo)
    {
        return new TransportBuffer(size);
    }

    /**
     * Sends the message encoded in a buffer from {@link #getBuffer}.
     *
     * @param buffer    the encoded message
     * @param options   not used
     * @param errorInfo filled on failure
     * @return SUCCESS, or FAILURE when the channel is not up or the write fails
     */
    public int submit(TransportBuffer buffer, ReactorSubmitOptions options, ReactorErrorInfo errorInfo)
    {
        return writeBuffer(MSG, 0, buffer, errorInfo);
    }

    /**
     * @param buffer    not used (buffers are garbage collected)
     * @param errorInfo not used
     * @return SUCCESS
     */
    public int releaseBuffer(TransportBuffer buffer, ReactorErrorInfo errorInfo)
    {
        return ReactorReturnCodes.SUCCESS;
    }

    /**
     * Closes the connection and stops reconnecting; no event follows. Closing twice is harmless.
     *
     * @param errorInfo not used
     * @return SUCCESS
     */
    public int close(ReactorErrorInfo errorInfo)
    {
        if (pipe != null || state == State.CLOSED)
        {
            return ReactorReturnCodes.SUCCESS;
        }
        state = State.CLOSED;
        closeSocket();
        tunnels.clear();
        reactor.remove(this);
        return ReactorReturnCodes.SUCCESS;
    }

    /**
     * Fills the socket buffer sizes; the other figures are fixed.
     *
     * @param info      filled
     * @param errorInfo filled on failure
     * @return SUCCESS, or FAILURE without a connection
     */
    public int info(ReactorChannelInfo info, ReactorErrorInfo errorInfo)
    {
        SocketChannel current = socket;
        try
        {
            info.channelInfo().sysRecvBufSize = current.socket().getReceiveBufferSize();
            info.channelInfo().sysSendBufSize = current.socket().getSendBufferSize();
            return ReactorReturnCodes.SUCCESS;
        }
        catch (IOException | RuntimeException e)
        {
            return errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel.info", "no connection: " + e);
        }
    }

    /**
     * @param errorInfo not used
     * @return 0: the stand-in has no buffer pools
     */
    public int bufferUsage(ReactorErrorInfo errorInfo)
    {
        return 0;
    }

    /**
     * Asks the provider to open a tunnel stream; the options' status callback is told of the accept or reject.
     *
     * @param options   stream id, name, domain, service, class of service and callbacks
     * @param errorInfo filled on failure
     * @return SUCCESS or FAILURE
     */
    public int openTunnelStream(TunnelStreamOpenOptions options, ReactorErrorInfo errorInfo)
    {
        if (!isUp() || options.defaultMsgCallback == null || options.statusEventCallback == null)
        {
            return errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel.openTunnelStream",
                    isUp() ? "callbacks missing" : this + " is not up");
        }
        TunnelStream tunnel = new TunnelStream(this, options.streamId, options.domainType, options.serviceId,
                options.name, options.classOfService(), options.guaranteedOutputBuffers, options.defaultMsgCallback,
                options.statusEventCallback);
        if (tunnels.putIfAbsent(options.streamId, tunnel) != null)
        {
            return errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel.openTunnelStream",
                    "tunnel stream " + options.streamId + " is already open");
        }
        int ret = writeFrame(TS_OPEN, options.streamId, tunnel.openRequest(), errorInfo);
        if (ret != ReactorReturnCodes.SUCCESS)
        {
            tunnels.remove(options.streamId, tunnel);
        }
        return ret;
    }

    /**
     * Accepts a tunnel stream request; the options' status callback then gets OPEN/OK with the new stream.
     *
     * @param event     the request
     * @param options   callbacks and class of service
     * @param errorInfo filled on failure
     * @return SUCCESS or FAILURE
     */
    public int acceptTunnelStream(TunnelStreamRequestEvent event, TunnelStreamAcceptOptions options,
            ReactorErrorInfo errorInfo)
    {
        TunnelStream tunnel = new TunnelStream(this, event.streamId(), event.domainType(), event.serviceId,
                event.name(), options.classOfService(), options.guaranteedOutputBuffers, options.defaultMsgCallback,
                options.statusEventCallback);
        tunnel.open = true;
        tunnels.put(event.streamId(), tunnel);
        int ret = writeFrame(TS_ACCEPT, event.streamId(), TunnelStream.classOfService(options.classOfService()),
                errorInfo);
        if (ret != ReactorReturnCodes.SUCCESS)
        {
            tunnels.remove(event.streamId(), tunnel);
            return ret;
        }
        reactor.post(() -> tunnel.status(StreamStates.OPEN, DataStates.OK,
                "Tunnel stream accepted"));
        return ReactorReturnCodes.SUCCESS;
    }

    /**
     * Rejects a tunnel stream request with the options' state.
     *
     * @param event     the request
     * @param options   the state to send
     * @param errorInfo filled on failure
     * @return SUCCESS or FAILURE
     */
    public int rejectTunnelStream(TunnelStreamRequestEvent event, TunnelStreamRejectOptions options,
            ReactorErrorInfo errorInfo)
    {
        return writeFrame(TS_REJECT, event.streamId(), TunnelStream.state(options.state()), errorInfo);
    }

    @Override
    public String toString()
    {
        return "ReactorChannel@" + Integer.toHexString(hashCode()) + "[" + (pipe != null ? "reactor" : state) + "]";
    }

    boolean isUp()
    {
        return state == State.UP || state == State.READY;
    }

    /** Schedules a connect attempt (consumer channels). */
    void connectLater(long millis)
    {
        reactor.schedule(this::attempt, millis);
    }

    /** One connect attempt, on the reactor's connect thread; success continues with {@link #up} on the dispatcher. */
    private void attempt()
    {
        if (state == State.CLOSED)
        {
            return;
        }
        List<ReactorConnectInfo> hosts = connectOptions.connectionList();
        ReactorConnectInfo.UnifiedNetworkInfo host = hosts.get(nextHost++ % hosts.size()).connectOptions()
                .unifiedNetworkInfo();
        SocketChannel connecting = null;
        try
        {
            connecting = SocketChannel.open();
            connecting.socket().connect(new InetSocketAddress(host.address, Integer.parseInt(host.serviceName.trim())),
                    CONNECT_TIMEOUT);
            connecting.configureBlocking(false);
            connecting.socket().setTcpNoDelay(true);
            failedAttempts = 0;
            delay = 0;
            SocketChannel connected = connecting;
            reactor.post(() -> up(connected));
        }
        catch (IOException | RuntimeException e)
        {
            closeQuietly(connecting);
            String text = "connection to " + host.address + ":" + host.serviceName + " failed: " + e;
            int limit = connectOptions.reconnectAttemptLimit;
            if (limit >= 0 && ++failedAttempts > limit)
            {
                reactor.post(() -> down(text));
            }
            else
            {
                delay = delay == 0 ? connectOptions.reconnectMinDelay
                        : Math.min(delay * 2, connectOptions.reconnectMaxDelay);
                logger.info("{}; retrying in {} ms", text, delay);
                connectLater(delay);
            }
        }
    }

    /** Takes a new connection into use: CHANNEL_UP, then READY (provider) or the login request (consumer). */
    void up(SocketChannel connected)
    {
        if (state == State.CLOSED || reactor.isShutdown())
        {
            closeQuietly(connected);
            return;
        }
        oldSocket = socket;
        socket = connected;
        in.clear();
        directoryRefreshed = false;
        state = State.UP;
        event(ReactorChannelEventTypes.CHANNEL_UP, null);
        if (role instanceof ProviderRole && isUp())
        {
            state = State.READY;
            event(ReactorChannelEventTypes.CHANNEL_READY, null);
        }
        else if (role instanceof ConsumerRole && isUp() && ((ConsumerRole) role).loginRequest != null)
        {
            LoginMsg request = ((ConsumerRole) role).loginRequest;
            if (request.streamId() == 0)
            {
                request.streamId(1);
            }
            sendRequest(request::encode);
        }
    }

    private void down(String text)
    {
        if (state != State.CLOSED)
        {
            state = State.DOWN;
            event(ReactorChannelEventTypes.CHANNEL_DOWN, text);
        }
    }

    /** Handles a lost connection: tunnels get CLOSED_RECOVER, then CHANNEL_DOWN_RECONNECTING (and a retry) or DOWN. */
    private void lost(String text)
    {
        if (!isUp())
        {
            return;
        }
        logger.info("{} lost: {}", this, text);
        closeSocket();
        boolean retry = connectOptions != null && connectOptions.reconnectAttemptLimit != 0 && !reactor.isShutdown();
        state = retry ? State.DOWN_RECONNECTING : State.DOWN;
        List<TunnelStream> lostTunnels = new ArrayList<>(tunnels.values());
        tunnels.clear();
        for (TunnelStream tunnel : lostTunnels)
        {
            tunnel.open = false;
            tunnel.status(StreamStates.CLOSED_RECOVER, DataStates.SUSPECT, "Channel down");
        }
        if (!retry)
        {
            event(ReactorChannelEventTypes.CHANNEL_DOWN, text);
            return;
        }
        event(ReactorChannelEventTypes.CHANNEL_DOWN_RECONNECTING, text);
        if (state == State.DOWN_RECONNECTING)
        {
            delay = connectOptions.reconnectMinDelay;
            connectLater(delay);
        }
    }

    private void event(int type, String text)
    {
        ReactorErrorInfo errorInfo = new ReactorErrorInfo();
        if (text != null)
        {
            errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel", text);
        }
        if (role.channelEventCallback != null)
        {
            role.channelEventCallback.reactorChannelEventCallback(new ReactorChannelEvent(this, type, errorInfo));
        }
    }

    private void readFrames(SocketChannel current) throws IOException
    {
        in.flip();
        try
        {
            while (in.remaining() >= 4 && socket == current && isUp())
            {
                int length = in.getInt(in.position());
                if (length < HEADER - 4 || length > MAX_FRAME)
                {
                    throw new IOException("bad frame length " + length);
                }
                if (in.remaining() < 4 + length)
                {
                    break;
                }
                in.getInt();
                byte kind = in.get();
                int tunnelId = in.getInt();
                byte[] payload = new byte[length - (HEADER - 4)];
                in.get(payload);
                frame(kind, tunnelId, payload);
            }
        }
        finally
        {
            in.compact();
        }
    }

    private void frame(byte kind, int tunnelId, byte[] payload)
    {
        TunnelStream tunnel = tunnels.get(tunnelId);
        switch (kind)
        {
            case MSG:
                message(payload);
                break;
            case TS_OPEN:
                tunnelRequest(tunnelId, ByteBuffer.wrap(payload));
                break;
            case TS_ACCEPT:
                if (tunnel != null)
                {
                    tunnel.accepted(ByteBuffer.wrap(payload));
                }
                break;
            case TS_REJECT:
                if (tunnel != null && tunnels.remove(tunnelId, tunnel))
                {
                    tunnel.status(TunnelStream.state(ByteBuffer.wrap(payload)));
                }
                break;
            case TS_MSG:
                if (tunnel != null)
                {
                    tunnel.received(payload);
                }
                break;
            case TS_CLOSE:
                if (tunnel != null && tunnels.remove(tunnelId, tunnel))
                {
                    tunnel.open = false;
                    tunnel.status(StreamStates.CLOSED, DataStates.SUSPECT,
                            "Tunnel stream closed by peer");
                }
                break;
            default:
                logger.warn("Unknown frame kind {} on {}", kind, this);
        }
    }

    private void tunnelRequest(int tunnelId, ByteBuffer data)
    {
        int domainType = data.getInt();
        int serviceId = data.getInt();
        String name = TunnelStream.string(data);
        TunnelStreamRequestEvent event = new TunnelStreamRequestEvent(this, tunnelId, domainType, serviceId, name);
        TunnelStream.classOfService(data, event.classOfService());
        TunnelStreamListenerCallback listener = role instanceof ProviderRole
                ? ((ProviderRole) role).tunnelStreamListenerCallback : null;
        if (listener != null)
        {
            listener.listenerCallback(event);
            return;
        }
        TunnelStreamRejectOptions reject = new TunnelStreamRejectOptions();
        reject.state().streamState(StreamStates.CLOSED);
        reject.state().dataState(DataStates.SUSPECT);
        reject.state().text().data("No tunnel stream listener");
        rejectTunnelStream(event, reject, new ReactorErrorInfo());
    }

    /** Decodes a message frame and hands it to the callback of its domain. */
    private void message(byte[] payload)
    {
        reactor.trace("Incoming", this, ByteBuffer.wrap(payload));
        DecodeIterator it = CodecFactory.createDecodeIterator();
        Msg msg = decode(payload, it);
        ReactorErrorInfo errorInfo = new ReactorErrorInfo();
        if (msg == null)
        {
            errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel.dispatch", "message decode failed");
            defaultMsg(new ReactorMsgEvent(this, null, errorInfo));
            return;
        }
        switch (msg.domainType())
        {
            case DomainTypes.LOGIN:
                LoginMsg login = LoginMsgFactory.createMsg();
                login = rdm(login.decode(it, msg), login, errorInfo, "login");
                if (role.loginMsgCallback == null)
                {
                    defaultMsg(new ReactorMsgEvent(this, msg, errorInfo));
                    return;
                }
                role.loginMsgCallback.rdmLoginMsgCallback(new RDMLoginMsgEvent(this, msg, login, errorInfo));
                if (role instanceof ConsumerRole && login != null && login.rdmMsgType() == LoginMsgType.REFRESH
                        && ((LoginRefresh) login).state().streamState() == StreamStates.OPEN && isUp())
                {
                    if (((ConsumerRole) role).directoryRequest != null)
                    {
                        sendRequest(((ConsumerRole) role).directoryRequest::encode);
                    }
                    else
                    {
                        ready();
                    }
                }
                break;
            case DomainTypes.SOURCE:
                DirectoryMsg directory = DirectoryMsgFactory.createMsg();
                directory = rdm(directory.decode(it, msg), directory, errorInfo, "directory");
                if (role.directoryMsgCallback == null)
                {
                    defaultMsg(new ReactorMsgEvent(this, msg, errorInfo));
                    return;
                }
                role.directoryMsgCallback.rdmDirectoryMsgCallback(
                        new RDMDirectoryMsgEvent(this, msg, directory, errorInfo));
                if (role instanceof ConsumerRole && directory != null
                        && directory.rdmMsgType() == DirectoryMsgType.REFRESH)
                {
                    ready();
                }
                break;
            case DomainTypes.DICTIONARY:
                DictionaryMsg dictionary = DictionaryMsgFactory.createMsg();
                dictionary = rdm(dictionary.decode(it, msg), dictionary, errorInfo, "dictionary");
                if (role.dictionaryMsgCallback == null)
                {
                    defaultMsg(new ReactorMsgEvent(this, msg, errorInfo));
                    return;
                }
                role.dictionaryMsgCallback.rdmDictionaryMsgCallback(
                        new RDMDictionaryMsgEvent(this, msg, dictionary, errorInfo));
                break;
            default:
                defaultMsg(new ReactorMsgEvent(this, msg, errorInfo));
        }
    }

    private static <T> T rdm(int ret, T rdmMsg, ReactorErrorInfo errorInfo, String what)
    {
        if (ret == CodecReturnCodes.SUCCESS)
        {
            return rdmMsg;
        }
        errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel.dispatch",
                what + " message decode failed: " + CodecReturnCodes.toString(ret));
        return null;
    }

    private void defaultMsg(ReactorMsgEvent event)
    {
        if (role.defaultMsgCallback != null)
        {
            role.defaultMsgCallback.defaultMsgCallback(event);
        }
    }

    /** Delivers CHANNEL_READY once per connection (consumer, after the first directory refresh). */
    private void ready()
    {
        if (!directoryRefreshed && isUp())
        {
            directoryRefreshed = true;
            state = State.READY;
            event(ReactorChannelEventTypes.CHANNEL_READY, null);
        }
    }

    private void sendRequest(ToIntFunction<EncodeIterator> encoder)
    {
        ReactorErrorInfo errorInfo = new ReactorErrorInfo();
        if (send(MSG, 0, encoder, errorInfo) != ReactorReturnCodes.SUCCESS)
        {
            logger.error("Sending a request on {} failed: {}", this, errorInfo);
        }
    }

    /** Decodes a message from fresh bytes; the iterator is left at its payload. */
    static Msg decode(byte[] bytes, DecodeIterator it)
    {
        Buffer buffer = CodecFactory.createBuffer();
        buffer.data(ByteBuffer.wrap(bytes));
        it.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        Msg msg = CodecFactory.createMsg();
        return msg.decode(it) == CodecReturnCodes.SUCCESS ? msg : null;
    }

    /** Encodes with the given encoder into a buffer large enough, and sends it. */
    int send(byte kind, int tunnelId, ToIntFunction<EncodeIterator> encoder, ReactorErrorInfo errorInfo)
    {
        int ret = CodecReturnCodes.BUFFER_TOO_SMALL;
        for (int size = 4096; ret == CodecReturnCodes.BUFFER_TOO_SMALL && size <= MAX_FRAME; size *= 4)
        {
            TransportBuffer buffer = new TransportBuffer(size);
            EncodeIterator it = CodecFactory.createEncodeIterator();
            it.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
            ret = encoder.applyAsInt(it);
            if (ret == CodecReturnCodes.SUCCESS)
            {
                return writeBuffer(kind, tunnelId, buffer, errorInfo);
            }
        }
        return errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel.encode",
                "encoding failed: " + CodecReturnCodes.toString(ret));
    }

    /** Sends the bytes encoded into a buffer ([0, position)). */
    int writeBuffer(byte kind, int tunnelId, TransportBuffer buffer, ReactorErrorInfo errorInfo)
    {
        ByteBuffer payload = buffer.data().duplicate();
        payload.flip();
        reactor.trace(kind == MSG ? "Outgoing" : "Outgoing tunnel", this, payload);
        return writeFrame(kind, tunnelId, payload, errorInfo);
    }

    /** Writes one whole frame; concurrent writers are serialised. */
    int writeFrame(byte kind, int tunnelId, ByteBuffer payload, ReactorErrorInfo errorInfo)
    {
        SocketChannel current = socket;
        if (current == null || !isUp())
        {
            return errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel.submit", this + " is not up");
        }
        ByteBuffer header = ByteBuffer.allocate(HEADER);
        // These 9-byte header frames are this stub's own wire format. The library sends messages
        // through its transport protocol instead, so a peer that speaks that protocol cannot read
        // these frames.
        header.putInt(HEADER - 4 + payload.remaining()).put(kind).putInt(tunnelId).flip();
        ByteBuffer[] frame = {header, payload};
        synchronized (writeLock)
        {
            try
            {
                while (payload.hasRemaining() || header.hasRemaining())
                {
                    if (current.write(frame) == 0)
                    {
                        // When the socket buffer is full, this stub blocks the submitting thread
                        // and retries every 0.1 ms until the whole frame is written. The library's
                        // submit does not wait on a full socket this way.
                        LockSupport.parkNanos(100_000);
                    }
                }
            }
            catch (IOException e)
            {
                return errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorChannel.submit", e.toString());
            }
        }
        return ReactorReturnCodes.SUCCESS;
    }

    private void closeSocket()
    {
        closeQuietly(socket);
    }

    private static void closeQuietly(SocketChannel channel)
    {
        try
        {
            if (channel != null)
            {
                channel.close();
            }
        }
        catch (IOException e)
        {
            logger.debug("Closing a socket: {}", e.toString());
        }
    }
}
