package com.dortevan.upa.framework.examples;

import com.google.common.base.Stopwatch;
import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.framework.client.Consumer;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.MessagingStreamInfo;
import com.dortevan.upa.framework.events.QueueMessagingServiceInfo;
import com.dortevan.upa.framework.events.QueueStatusReady;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.Scanner;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example consumer that sends and receives fix messages over messaging queues.
 */
public class MessagingConsumer implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger(MessagingConsumer.class);
    private static CommandLineProcessor commandLineProcessor;
    // Consumer instance
    private Consumer consumer;

    // Queue we read from
    private String sourceName;

    private String destinationName;

    private FixToFixMessage fixToFixMessage;
    private FixMessageToFieldListEncoder fixMessageToFieldListEncoder;

    // Pointer to the open stream
    private MessagingStreamInfo streamInfo;

    // Variables to deal with processing thread
    private boolean consoleStarted = false;

    private StringBuilder output = new StringBuilder();

    // Stats
    private int messagesreceived = 0;


    // sample message
    private static String bad_fix = "RIC=IBM.N\u000135=D\u000111=CL-1\u000155=IBM\u000154=1\u000138=100\u000140=2\u000144=185.00\u000160=20240102-14:33:00.000\u0001";

    private MessagingConsumer() throws FrameworkException
    {
        try {
            //create thomson reuters consumer
            //
            consumer = new Consumer(commandLineProcessor.getFixDomainConfig());
            System.err.println(commandLineProcessor.getFixDomainConfig());
            output.append("\n");
            consumer.addSubscriber(this);

            // queues we write to and read from
            //
            destinationName = commandLineProcessor.getWriteQueue();
            sourceName = commandLineProcessor.getReadQueue();
            FileBasedDataDictionaryManager dictionaryManager
                    = new FileBasedDataDictionaryManager("etc/FDMFixFieldDictionary", "etc/FDMenumtypes.def");
            fixToFixMessage = new FixToFixMessage(dictionaryManager);
            fixMessageToFieldListEncoder = new FixMessageToFieldListEncoder(dictionaryManager);
        }
        catch (FixDomainException | FrameworkException fe)
        {
            logger.warn("Error initializing: {}", fe.getMessage());
            throw new FrameworkException(fe.getMessage());
        }

    }
    /***
     *
     * Launch this example.
     */
    public static void main(String[] args)
    {
        commandLineProcessor = new CommandLineProcessor(CommandLineProcessor.CommandlineMode.GUARANTEEDMODE, args);
        try
        {
            MessagingConsumer example = new MessagingConsumer();
            example.start();
        }
        catch (Exception e)
        {
            logger.warn("Exiting on exception {}", e.getMessage());
        }
    }

    /***
     * Start the framework consumer and open a messaging stream.
     */
    protected void start()
    {
        try
        {
            // First initialize framework consumer, and start event processing thread.
            Thread t = consumer.start();

            //open  stream
            streamInfo = consumer.openMessagingStream(sourceName);

            consumer.setNodeStateUp();

            t.join();
        }
        catch (InterruptedException ie)
        {
            logger.warn("Interrupted. Exiting.");

            System.exit(-1);
        }
        catch (FrameworkException fe)
        {
            logger.warn("Error opening stream {}", fe.getMessage());
            System.exit(-1);
        }

    }

    private void sendAFixMessage()
    {

        try
        {
            // submit a fix message
            //

            logger.info("Sending message.");

            FixMessage fixMessage
                    = fixToFixMessage.encode(bad_fix, '\u0001');

            fixMessage.setTimeStamp(DateTime.now().getMillis());

            fixMessage.setDestinationName(destinationName);

            consumer.submitMessage(streamInfo, fixMessage, fixMessageToFieldListEncoder);

            logger.info("Sent message.");

        }
        catch (FrameworkException fde)
        {
            logger.warn("Error sending fix message. ErrorCode: {} Message: {}" , fde.getErrorCode(), fde.getMessage());
        }

    }

    /***
     * Prints each received fix message and starts the console thread on the first one.
     */
    @Subscribe
    public void processFixMessage(FixMessage fields)
    {
        System.err.println("Message:\n\n" + fields + "\n\n");

        if(!consoleStarted) {
            consoleStarted = true;
            (new Thread(this)).start();
        }
    }

    /**
     * Process channel events.
     */
    @Subscribe
    public void processChannelEvent(ChannelInfo channelInfo)
    {
        switch (channelInfo.getConnectionState())
        {
            case READY:
                logger.info("Channel is ready.");
                break;
            case UP:
                logger.info("Channel is up, but not ready yet.");
                break;
            case DOWN:
                logger.info("Channel is down and not recoverable.");
                System.exit(-1);
                break;
            case DOWN_RECOVER:
                logger.info("Channel is down and will be recovered.");
                break;
            default:
                logger.info("Received an unexpected channel state. Status: {}", channelInfo.getConnectionState());
                break;
        }
    }

    /***
     * Called when a queue service changes state. A fix message is sent whenever a service comes up.
     *
     * @param serviceInfo - a framework service.
     */
    @Subscribe
    public void processFrameworkServiceInfo(QueueMessagingServiceInfo serviceInfo)
    {
        System.err.println("Example Consumer: Received service info: " + serviceInfo.getSourceName() + " " + serviceInfo.getState());
        switch(serviceInfo.getState()) {
            case UP: {
                if(serviceInfo.getSourceName().equals(destinationName))
                    System.err.println("Target " + destinationName + "");

                sendAFixMessage();
                break;
            }
            case DOWN: {
                System.err.println(destinationName + " is down.");
                break;
            }
        }
    }

    /***
     * Once all services are indicated, this get called.
     *
     */
    @Subscribe
    public void processQueueReadyStatus(QueueStatusReady queueStatusReady) {
        System.err.println("All queue statuses are in!");
    }

    @Override
    public void run() {
        Scanner scanner = new Scanner (System.in);
        boolean running = true;
        while(running)
        {
            System.err.println ("Please enter a command (h for help): ");
            String command = scanner.nextLine();
            if(command.isEmpty())
                continue;
            switch (command) {
                case "x":
                    System.err.println("Exiting program.");
                    System.err.println("Output:\n\n" + output.toString() + "\n\n");
                    System.exit(1);
                    break;
                case "s" :
                    System.err.println("Sending a fix message.");

                    sendAFixMessage();

                    break;
                case "p":
                {
                    System.err.println("Performance test");

                    perfTest();

                    // falls through to print the help text
                }
                case "h":
                {
                    System.err.println("Commands:\ns = send a message\n" +
                            "x = close program\n" +
                            "u = node up\n" +
                            "d = node down");
                    break;
                }
                case "u":{
                    consumer.setNodeStateUp();
                    break;
                }
                case "d": {
                    consumer.setNodeStateDown();
                    break;
                }
                case "z": {
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream("stats.txt");
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        bufferedOutputStream.write(output.toString().getBytes());
                        bufferedOutputStream.close();

                    } catch (Exception e){
                        System.err.println("Unable to save stats " + e);
                        e.printStackTrace();
                    }
                    break;
                }
                case "c": {
                    System.err.println(destinationName + " : " + consumer.isQueueUp(destinationName));
                    break;
                }
            }
        }
    }

    private void perfTest() {
        Stopwatch timer = Stopwatch.createUnstarted();
        timer.start();
        for(int i =0 ; i < 5000 ; i++) {
            sendAFixMessage();
        }
    }
}
