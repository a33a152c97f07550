package com.dortevan.upa.framework.examples;

import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.fdm.utils.SafeCast;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.ReliableConsumerStreamInfo;
import com.dortevan.upa.framework.events.ReliableServiceInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

/***
 * PublicStreamConsumer is a sample consumer using the consumer framework.
 * The consumer acquires a service in the system and listen to updates from it.
 *
 */
public class PublicStreamConsumer extends ExampleConsumer
{
    /***
     * Create the consumer
     */
    private PublicStreamConsumer() throws FrameworkException
    {
    }

    /***
     * Launch this example.
     */
    public static void main(String[] args)
    {
        commandLineProcessor = new CommandLineProcessor(CommandLineProcessor.CommandlineMode.CLIENTMODE, args);
        try
        {
            PublicStreamConsumer SampleConsumer = new PublicStreamConsumer();
            SampleConsumer.start();
        }
        catch (Exception e)
        {
            System.err.println("Exiting on exception " + e.getMessage());
        }
    }

    @Override
    protected void openNewStream() {
        if(streamInfo == null &&
                serviceInfo.getState() == FrameworkServiceInfo.FrameworkServiceState.UP) {
            try
            {
                System.err.println("Opening a new public stream.");
                ReliableServiceInfo reliableServiceInfo = SafeCast.as(ReliableServiceInfo.class, serviceInfo);

                 consumer.openPublicStream(userName, serviceInfo.getPreferredDomain().intValue(), reliableServiceInfo);
            }
            catch (FrameworkException fe)
            {
                System.out.println("Error opening a new stream: " + fe.getMessage());
            }
        }
        else {
            System.out.println("Can't open another stream. We already have one");
        }
    }

    /***
     * Subscribing to reliable consumer stream updates from consumer.
     * Once the stream is open, a message is sent on it.
     */
    @Subscribe
    public void processConsumerStreamInfo(ReliableConsumerStreamInfo streamInfo)
    {
        switch (streamInfo.getState())
        {
            case CLOSED:
                System.err.println("Stream is closed forever. Exiting.");
                System.exit(-1);
                break;
            case CLOSED_RECOVERING:
                System.err.println("Stream is recovering. Waiting for it to return.");
                break;
            case OPEN:
                // Since we are subscribed to know about the stream, it is opened.
                System.err.println("Stream is up!!!");

                this.streamInfo = streamInfo;

                sendAFixMessage(streamInfo);
                break;
            default:
                System.err.println("Unexpected stream status!");
                break;
        }
    }
}
