/* Stand-in for the UPA library (written from the project's calls): a bound, listening socket. */
package com.dortevan.upa.transport;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;

/**
 * A listening socket created by {@link Transport#bind}. Its non-blocking channel is registered for OP_ACCEPT by the
 * caller; the reactor accepts connections on it.
 */
public class Server
{
    private final ServerSocketChannel channel;
    private final int port;

    Server(ServerSocketChannel channel, int port)
    {
        this.channel = channel;
        this.port = port;
    }

    /** @return the non-blocking ServerSocketChannel */
    public SelectableChannel selectableChannel()
    {
        return channel;
    }

    /** @return the port listened on */
    public int portNumber()
    {
        return port;
    }

    /**
     * Stops listening.
     *
     * @param error filled on failure
     * @return SUCCESS or FAILURE
     */
    public int close(Error error)
    {
        try
        {
            channel.close();
            return TransportReturnCodes.SUCCESS;
        }
        catch (IOException e)
        {
            error.text(e.getMessage());
            return TransportReturnCodes.FAILURE;
        }
    }
}
