/* Stand-in for the UPA library (written from the project's calls): figures describing a channel. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Holder filled by {@link ReactorChannel#info}; the stand-in reports fixed buffer figures and the socket sizes.
 */
public class ReactorChannelInfo
{
    private final ChannelInfo channelInfo = new ChannelInfo();

    ReactorChannelInfo()
    {
    }

    /** Resets every figure to 0. */
    public void clear()
    {
        channelInfo.sysRecvBufSize = 0;
        channelInfo.sysSendBufSize = 0;
    }

    /** @return the channel figures */
    public ChannelInfo channelInfo()
    {
        return channelInfo;
    }

    /**
     * Channel figures.
     */
    public static class ChannelInfo
    {
        int sysRecvBufSize;
        int sysSendBufSize;

        /** @return guaranteed output buffers (no buffer pools in the stand-in: 0) */
        public int guaranteedOutputBuffers()
        {
            return 0;
        }

        /** @return maximum fragment size (no fragmentation in the stand-in: 0) */
        public int maxFragmentSize()
        {
            return 0;
        }

        /** @return maximum output buffers (no buffer pools in the stand-in: 0) */
        public int maxOutputBuffers()
        {
            return 0;
        }

        /** @return input buffers (no buffer pools in the stand-in: 0) */
        public int numInputBuffers()
        {
            return 0;
        }

        /** @return ping timeout (no pings in the stand-in: 0) */
        public int pingTimeout()
        {
            return 0;
        }

        /** @return the socket's receive buffer size */
        public int sysRecvBufSize()
        {
            return sysRecvBufSize;
        }

        /** @return the socket's send buffer size */
        public int sysSendBufSize()
        {
            return sysSendBufSize;
        }
    }
}
