/* Stand-in for the UPA library (written from the project's calls): binds listening sockets. */
package com.dortevan.upa.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the transport: binds a non-blocking listening socket.
 */
public final class Transport
{
    private static final Logger logger = LoggerFactory.getLogger(Transport.class);

    private Transport()
    {
    }

    /**
     * Binds a listening socket on the options' port, on their interface if one is given, else on all interfaces.
     *
     * @param options the port and interface
     * @param error   filled on failure
     * @return the server, or null on failure
     */
    public static Server bind(BindOptions options, Error error)
    {
        ServerSocketChannel channel = null;
        try
        {
            int port = Integer.parseInt(options.serviceName().trim());
            InetSocketAddress address = options.interfaceName() == null || options.interfaceName().isEmpty()
                    ? new InetSocketAddress(port) : new InetSocketAddress(options.interfaceName(), port);
            channel = ServerSocketChannel.open();
            channel.socket().setReuseAddress(true);
            channel.bind(address);
            channel.configureBlocking(false);
            logger.debug("Listening on {}", channel.getLocalAddress());
            return new Server(channel, channel.socket().getLocalPort());
        }
        catch (IOException | RuntimeException e)
        {
            error.text("bind to port " + options.serviceName() + " failed: " + e);
            try
            {
                if (channel != null)
                {
                    channel.close();
                }
            }
            catch (IOException ignored)
            {
                // already failing
            }
            return null;
        }
    }
}
