/*
 * Holds a fixed snapshot of a reactor channel with its dispatcher mode, connection state and
 * channel type. Equality uses only the channel and the dispatcher mode, so two instances that
 * differ only in connection state or channel type compare equal. The hash uses only the channel,
 * which keeps it consistent with equals.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;
import com.dortevan.upa.framework.dispatcher.Dispatcher;
import com.dortevan.upa.framework.dispatcher.IEventDispatcher;
import com.dortevan.upa.valueadd.reactor.ReactorChannel;

/**
 * Describes a reactor channel together with its dispatcher mode, connection state and channel type.
 */
public class ChannelInfo
{

    /**
     * All four fields are final, so an instance never changes after it is built; a new state needs
     * a new instance.
     */
    private final Dispatcher.DispatcherMode dispatcherMode;
    private final Dispatcher.ConnectionState connectionState;
    private final ReactorChannel channel;
    private final IEventDispatcher.ChannelType channelType;

    public ChannelInfo(Dispatcher.DispatcherMode dispatcherMode, Dispatcher.ConnectionState connectionState, ReactorChannel channel, IEventDispatcher.ChannelType channelType)
    {
        this.dispatcherMode = dispatcherMode;
        this.connectionState = connectionState;
        this.channel = channel;
        this.channelType = channelType;
    }

    /**
     * Copies the field references only, so the copy and the source share the same ReactorChannel
     * object.
     */
    public ChannelInfo(final ChannelInfo channelInfo)
    {
        this.dispatcherMode = channelInfo.dispatcherMode;
        this.connectionState = channelInfo.connectionState;
        this.channel = channelInfo.channel;
        this.channelType = channelInfo.channelType;
    }

    public Dispatcher.DispatcherMode getDispatcherMode()
    {
        return dispatcherMode;
    }

    public Dispatcher.ConnectionState getConnectionState()
    {
        return connectionState;
    }

    public ReactorChannel getChannel()
    {
        return channel;
    }

    public IEventDispatcher.ChannelType getChannelType()
    {
        return channelType;
    }

    /**
     * Connection state and channel type are ignored here, so an instance for a channel in one
     * state equals one for the same channel and mode in another state.
     */
    @Override
    public boolean equals(final Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        final ChannelInfo that = (ChannelInfo) o;

        return channel.equals(that.getChannel()) && dispatcherMode.equals(that.getDispatcherMode());
    }

    /**
     * Hashes on the channel alone: equal instances always have equal channels and so equal hashes,
     * while instances that differ only in mode share a bucket.
     */
    @Override
    public int hashCode()
    {
        // A null channel hashes to 0.
        if(null == channel)
        {
            return 0;
        }
        return this.channel.hashCode();
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("hashcode", hashCode())
                .add("dispatcherMode", dispatcherMode)
                .add("connectionState", connectionState)
                .add("channel", channel)
                .add("channelType", channelType)
                .toString();
    }
}
