/* Stand-in for the UPA library (written from the project's calls): a tunnel stream multiplexed over a channel. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.State;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.transport.TransportBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A stream of messages inside a channel, opened by a consumer and accepted by a provider. The connection's TCP
 * ordering is its only delivery guarantee; the class of service is carried to the peer and not enforced.
 * Identity equals/hashCode.
 */
public class TunnelStream
{
    private final ReactorChannel channel;
    private final int streamId;
    private final int domainType;
    private final int serviceId;
    private final String name;
    private final ClassOfService classOfService = new ClassOfService();
    private final int guaranteedOutputBuffers;
    private final TunnelStreamDefaultMsgCallback msgCallback;
    private final TunnelStreamStatusEventCallback statusCallback;
    volatile boolean open;

    TunnelStream(ReactorChannel channel, int streamId, int domainType, int serviceId, String name,
            ClassOfService classOfService, int guaranteedOutputBuffers, TunnelStreamDefaultMsgCallback msgCallback,
            TunnelStreamStatusEventCallback statusCallback)
    {
        this.channel = channel;
        this.streamId = streamId;
        this.domainType = domainType;
        this.serviceId = serviceId;
        this.name = name == null ? "" : name;
        this.classOfService.copy(classOfService);
        this.guaranteedOutputBuffers = guaranteedOutputBuffers;
        this.msgCallback = msgCallback;
        this.statusCallback = statusCallback;
    }

    /** @return the tunnel stream id */
    public int streamId()
    {
        return streamId;
    }

    /** @return the guaranteed output buffers asked for */
    public int guaranteedOutputBuffers()
    {
        return guaranteedOutputBuffers;
    }

    /** @return the channel carrying the stream */
    public ReactorChannel reactorChannel()
    {
        return channel;
    }

    /**
     * @param size      capacity wanted
     * @param errorInfo not used
     * @return a new buffer to encode a message into
     */
    public TransportBuffer getBuffer(int size, ReactorErrorInfo errorInfo)
    {
        return new TransportBuffer(size);
    }

    /**
     * Sends the message encoded in a buffer from {@link #getBuffer}.
     *
     * @param buffer    the encoded message
     * @param options   not used
     * @param errorInfo filled on failure
     * @return SUCCESS, or FAILURE when the stream is not open
     */
    public int submit(TransportBuffer buffer, TunnelStreamSubmitOptions options, ReactorErrorInfo errorInfo)
    {
        if (!open)
        {
            return errorInfo.set(ReactorReturnCodes.FAILURE, "TunnelStream.submit", "tunnel stream is not open");
        }
        return channel.writeBuffer(ReactorChannel.TS_MSG, streamId, buffer, errorInfo);
    }

    /**
     * Encodes and sends a message.
     *
     * @param msg       the message
     * @param errorInfo filled on failure
     * @return SUCCESS, or FAILURE when the stream is not open or encoding fails
     */
    public int submit(Msg msg, ReactorErrorInfo errorInfo)
    {
        if (!open)
        {
            return errorInfo.set(ReactorReturnCodes.FAILURE, "TunnelStream.submit", "tunnel stream is not open");
        }
        return channel.send(ReactorChannel.TS_MSG, streamId, msg::encode, errorInfo);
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
     * Closes the stream; the peer's status callback gets CLOSED. Closing twice is harmless.
     *
     * @param finalStatusEvent also give this side's status callback a CLOSED event
     * @param errorInfo        not used
     * @return SUCCESS
     */
    public int close(boolean finalStatusEvent, ReactorErrorInfo errorInfo)
    {
        open = false;
        if (channel.tunnels.remove(streamId, this))
        {
            channel.writeFrame(ReactorChannel.TS_CLOSE, streamId, ByteBuffer.allocate(0), new ReactorErrorInfo());
        }
        if (finalStatusEvent)
        {
            channel.reactor.post(() -> status(StreamStates.CLOSED, DataStates.SUSPECT, "Tunnel stream closed"));
        }
        return ReactorReturnCodes.SUCCESS;
    }

    @Override
    public String toString()
    {
        return "TunnelStream[" + streamId + " " + name + " domain " + domainType + " service " + serviceId + "]";
    }

    /** The provider accepted: take its class of service and tell the status callback. */
    void accepted(ByteBuffer data)
    {
        classOfService(data, classOfService);
        open = true;
        status(StreamStates.OPEN, DataStates.OK, "Tunnel stream open");
    }

    /** Decodes a received message and gives it to the message callback. */
    void received(byte[] payload)
    {
        channel.reactor.trace("Incoming tunnel", channel, ByteBuffer.wrap(payload));
        ReactorErrorInfo errorInfo = new ReactorErrorInfo();
        Msg msg = ReactorChannel.decode(payload, CodecFactory.createDecodeIterator());
        if (msg == null)
        {
            errorInfo.set(ReactorReturnCodes.FAILURE, "TunnelStream", "message decode failed");
        }
        msgCallback.defaultMsgCallback(new TunnelStreamMsgEvent(this, msg, errorInfo));
    }

    void status(int streamState, int dataState, String text)
    {
        State state = CodecFactory.createState();
        state.streamState(streamState);
        state.dataState(dataState);
        state.text().data(text);
        status(state);
    }

    void status(State state)
    {
        statusCallback.statusEventCallback(new TunnelStreamStatusEvent(this, state));
    }

    /** @return the open request: domain, service, name and class of service */
    ByteBuffer openRequest()
    {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(28 + text.length);
        data.putInt(domainType).putInt(serviceId).putInt(text.length).put(text).put(classOfService(classOfService));
        return data.flip();
    }

    static ByteBuffer classOfService(ClassOfService cos)
    {
        ByteBuffer data = ByteBuffer.allocate(16);
        data.putInt(cos.dataIntegrity().type()).putInt(cos.flowControl().type()).putInt(cos.guarantee().type())
                .putInt(cos.common().maxMsgSize());
        return data.flip();
    }

    static void classOfService(ByteBuffer data, ClassOfService cos)
    {
        cos.dataIntegrity().type(data.getInt());
        cos.flowControl().type(data.getInt());
        cos.guarantee().type(data.getInt());
        cos.common().maxMsgSize(data.getInt());
    }

    static ByteBuffer state(State state)
    {
        byte[] text = state.text().toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(16 + text.length);
        data.putInt(state.streamState()).putInt(state.dataState()).putInt(state.code()).putInt(text.length).put(text);
        return data.flip();
    }

    static State state(ByteBuffer data)
    {
        State state = CodecFactory.createState();
        state.streamState(data.getInt());
        state.dataState(data.getInt());
        state.code(data.getInt());
        state.text().data(string(data));
        return state;
    }

    static String string(ByteBuffer data)
    {
        byte[] text = new byte[data.getInt()];
        data.get(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
