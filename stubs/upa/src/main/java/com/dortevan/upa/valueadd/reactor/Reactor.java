/* Stand-in for the UPA library (written from the project's calls): the reactor; owns the wake-up pipe and event queue. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.transport.Server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates consumer and provider channels. Callbacks run on the thread that calls {@link ReactorChannel#dispatch};
 * work started elsewhere (connect attempts, calls from other threads) is queued here and signalled through a pipe
 * whose read end is {@link #reactorChannel()}.
 */
public class Reactor
{
    private static final Logger logger = LoggerFactory.getLogger(Reactor.class);

    final boolean xmlTracing;
    private final Pipe pipe;
    private final ReactorChannel reactorChannel;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean woken = new AtomicBoolean();
    private final Set<ReactorChannel> channels = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService timer;
    private volatile boolean shutdown;

    Reactor(ReactorOptions options) throws IOException
    {
        xmlTracing = options.xmlTracing;
        pipe = Pipe.open();
        pipe.source().configureBlocking(false);
        reactorChannel = new ReactorChannel(this, pipe.source());
    }

    /** @return the reactor's own channel: register it for OP_READ and dispatch it when readable */
    public ReactorChannel reactorChannel()
    {
        return reactorChannel;
    }

    /**
     * Starts connecting a consumer channel; CHANNEL_UP follows through {@link #reactorChannel()}. Failed attempts are
     * retried as the options ask.
     *
     * @param options   hosts and reconnection policy
     * @param role      the consumer role
     * @param errorInfo filled on failure
     * @return SUCCESS, or FAILURE without hosts
     */
    public int connect(ReactorConnectOptions options, ConsumerRole role, ReactorErrorInfo errorInfo)
    {
        if (options.connectionList().isEmpty())
        {
            return errorInfo.set(ReactorReturnCodes.FAILURE, "Reactor.connect", "no host to connect to");
        }
        ReactorChannel channel = new ReactorChannel(this, role, options);
        channels.add(channel);
        channel.connectLater(0);
        return ReactorReturnCodes.SUCCESS;
    }

    /**
     * Accepts a connection on a listening server; CHANNEL_UP and CHANNEL_READY follow.
     *
     * @param server    the server that is ready to accept
     * @param options   the channel's user object
     * @param role      the provider role
     * @param errorInfo filled on failure
     * @return SUCCESS or FAILURE
     */
    public int accept(Server server, ReactorAcceptOptions options, ProviderRole role, ReactorErrorInfo errorInfo)
    {
        try
        {
            SocketChannel socket = ((ServerSocketChannel) server.selectableChannel()).accept();
            if (socket != null)
            {
                socket.configureBlocking(false);
                socket.socket().setTcpNoDelay(true);
                ReactorChannel channel = new ReactorChannel(this, role, options.acceptOptions().userSpecObject);
                channels.add(channel);
                post(() -> channel.up(socket));
            }
            return ReactorReturnCodes.SUCCESS;
        }
        catch (IOException e)
        {
            return errorInfo.set(ReactorReturnCodes.FAILURE, "Reactor.accept", e.toString());
        }
    }

    /**
     * Closes every channel and stops reconnecting.
     *
     * @param errorInfo not used
     * @return SUCCESS
     */
    public int shutdown(ReactorErrorInfo errorInfo)
    {
        shutdown = true;
        for (ReactorChannel channel : channels)
        {
            channel.close(errorInfo);
        }
        synchronized (this)
        {
            if (timer != null)
            {
                timer.shutdownNow();
            }
        }
        try
        {
            pipe.sink().close();
            pipe.source().close();
        }
        catch (IOException e)
        {
            logger.debug("Closing the wake-up pipe: {}", e.toString());
        }
        return ReactorReturnCodes.SUCCESS;
    }

    boolean isShutdown()
    {
        return shutdown;
    }

    void remove(ReactorChannel channel)
    {
        channels.remove(channel);
    }

    /** Queues work for the dispatching thread and wakes it. */
    void post(Runnable work)
    {
        queue.add(work);
        if (woken.compareAndSet(false, true))
        {
            try
            {
                pipe.sink().write(ByteBuffer.wrap(new byte[] {1}));
            }
            catch (IOException e)
            {
                logger.debug("Wake-up failed: {}", e.toString());
            }
        }
    }

    /** Empties the wake-up pipe; called when the reactor channel is dispatched. */
    void drainPipe() throws IOException
    {
        woken.set(false);
        ByteBuffer bytes = ByteBuffer.allocate(64);
        while (pipe.source().read(bytes) > 0)
        {
            bytes.clear();
        }
    }

    /** Runs the queued work; called at the start of every dispatch. */
    void runQueued()
    {
        Runnable work;
        while ((work = queue.poll()) != null)
        {
            try
            {
                work.run();
            }
            catch (RuntimeException e)
            {
                logger.error("Error in reactor callback", e);
            }
        }
    }

    /** Runs work on the connect thread after a delay. */
    synchronized void schedule(Runnable work, long millis)
    {
        if (shutdown)
        {
            return;
        }
        if (timer == null)
        {
            timer = Executors.newSingleThreadScheduledExecutor(r ->
            {
                Thread thread = new Thread(r, "reactor connect");
                thread.setDaemon(true);
                return thread;
            });
        }
        timer.schedule(work, millis, TimeUnit.MILLISECONDS);
    }

    /** Prints a message as XML when tracing is on. */
    void trace(String direction, ReactorChannel channel, ByteBuffer bytes)
    {
        if (!xmlTracing)
        {
            return;
        }
        Buffer buffer = CodecFactory.createBuffer();
        buffer.data(bytes, bytes.position(), bytes.remaining());
        DecodeIterator it = CodecFactory.createDecodeIterator();
        it.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        Msg msg = CodecFactory.createMsg();
        System.out.println("<!-- " + direction + " reactor message on " + channel + " -->\n" + msg.decodeToXml(it));
    }
}
