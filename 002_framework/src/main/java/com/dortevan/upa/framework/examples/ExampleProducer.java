package com.dortevan.upa.framework.examples;

import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.fdm.config.FixDomainJSONConfiguration;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.encoders.FixToRWFEncoder;
import com.dortevan.upa.fdm.encoders.RoutableFixMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.GenericJsonMessage;
import com.dortevan.upa.fdm.messages.QueryStatus;
import com.dortevan.upa.fdm.messages.RoutableFixMessage;
import com.dortevan.upa.framework.client.Producer;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.PostInfo;
import com.dortevan.upa.framework.events.ReliableProducerStreamInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.util.Scanner;

/**
 * The ExampleProducer abstract class wraps a Producer and sends responses to
 * received messages. Subclasses provide listing, lookup and closing of streams.
 */
abstract class ExampleProducer implements Runnable {

 // User's name as provided by the command line processor.
    String userName;
    private boolean consoleStarted = false;
    private final FixToFixMessage fixToFixMessage;
    private final FixMessageToFieldListEncoder fixMessageToFieldListEncoder;
    final FixToRWFEncoder fixToRWFEncoder;

    Producer producer;
    static CommandLineProcessor commandLineProcessor;

    /**
     * Instantiates a new example producer.
     *
     * @param config the FIX domain configuration for the producer.
     * @throws FrameworkException the framework exception
     */
    ExampleProducer(FixDomainJSONConfiguration config) throws FrameworkException {

        try {
            producer = new Producer(config, null,null);
            this.fixToFixMessage = new FixToFixMessage(producer.getDataDictionaryManager());
            this.fixToRWFEncoder = new FixToRWFEncoder(producer.getDataDictionaryManager());
            this.fixMessageToFieldListEncoder = new FixMessageToFieldListEncoder(producer.getDataDictionaryManager());
            producer.addSubscriber(this);
            this.userName = commandLineProcessor.getUserName();
        } catch (FixDomainException | FrameworkException fe) {
            System.err.println("Error initializing: " + fe.getMessage());
            throw new FrameworkException(fe.getMessage());
        }
    }

    void start() throws Exception {
        Thread t = producer.start();

        producer.ready();
        t.join();
    }

    /**
     * Listen for processChannelEvent Guava events.
     *
     * @param channelInfo
     *            the channel info
     */
    @Subscribe
    public void processChannelEvent(ChannelInfo channelInfo) {
        switch(channelInfo.getConnectionState()) {

            case UP:
                System.err.println("Channel is up.");
                break;
            case DOWN:
                System.err.println("Channel is down. Waiting for a new client.");
                break;
            case DOWN_RECOVER:
                System.err.println("Channel is recovering. Waiting.");
                break;
            case READY:
                System.err.println("Channel is ready. Sending ready status.");
                break;
            default:
                System.err.println("Received unexpected channel state.");
                break;

        }
    }


    /**
     * Listen for Guava FIX message events and echo them back.
     *
     * @param fields the fields
     */
    @Subscribe
    public void processFixMessage(FixMessage fields) {
        System.err.println("\nReceived FIX Message: \n" + fields);
        sendFixresponse(fields);
    }


    @Subscribe
    public void processJSONMessage(GenericJsonMessage jsonMessage) {
        System.err.println("\nReceived JSON:\n" + jsonMessage.getJSONString());
    }

    @Subscribe
    public void processPostMessage(PostInfo postInfo) {
        System.err.println("\nReceived Post Message: \n" + postInfo.getPostMessage());
    }

    /**
     * Send fix response on the stream the message arrived on.
     *
     * @param fields
     *            the responses
     */
    private void sendFixresponse(FixMessage fields) {
        System.err.println("Sending fix response.");
        try {
            System.err.println("Submitting message");
            if (fields.getStreamProperties() instanceof SubStreamInfo) {
                producer.submitMessage((SubStreamInfo) fields.getStreamProperties(),
                                                fields);
                System.err.println("Buffers in use " +
                        ((SubStreamInfo)fields.getStreamProperties()).getBuffersUsed());
            } else if (fields.getStreamProperties() instanceof ReliableProducerStreamInfo) {
                producer.submitMessage((ReliableProducerStreamInfo) fields.getStreamProperties(),
                        fields);
                System.err.println("Buffers in use " +
                        ((ReliableProducerStreamInfo)fields.getStreamProperties()).getBuffersUsed());
            } else {
                System.err.println("" + fields.getStreamProperties().getClass().getCanonicalName());
            }
            System.err.println("Submitted.");
           if (!this.consoleStarted) {
               this.consoleStarted = true;
               new Thread(this).start();
           }
        } catch (FrameworkException fe) {
            System.err.println("Exception sending message: " + fe.getMessage());
        }
    }

    /**
     * Send a fix message onto a stream.
     *
     * @param streamInfo
     *            the stream info
     */
    private void sendAFixMessage(StreamInfo streamInfo) {
        try {
            System.err.println("Sending a fix message.");
            String bad_fix = "35=8\u000137=ORD-1\u000117=EXEC-1\u000120=0\u0001150=2\u000139=2\u000155=IBM\u000154=1\u000138=100\u000132=100\u000131=185.00\u0001151=0\u000114=100\u00016=185.00\u000160=20240102-14:33:01.000\u0001";
            FixMessage fixMessage = fixToFixMessage.encode(bad_fix,
                    '\u0001');
            producer.submitMessage(streamInfo, fixMessage, fixMessageToFieldListEncoder);
            System.err.println("sent fix message.");
        } catch (FrameworkException fde) {
            System.err.println("Error sending fix message " + fde.getMessage());
        }
    }

    /**
     * Process the query status message.
     *
     * @param queryStatus
     *            the query status
     */
    @Subscribe
    public void processQueryStatus(QueryStatus queryStatus) {
        System.err.println("Received Query Status: \n" + queryStatus);

        sendFixresponse(queryStatus);
    }

    /**
     * Send response of a routeable fix message.
     *
     * @param message the message
     * @param streamId the stream id associated with the request.
     */
    private void sendResponse(RoutableFixMessage message, Integer streamId) {
        RoutableFixMessageEncoder encoder = new RoutableFixMessageEncoder();
        try {
            StreamInfo streamInfo = getStreamById(streamId);
            if (streamInfo != null) {
                producer.submitMessage(streamInfo, message, encoder);
            }
            if (!this.consoleStarted) {
                this.consoleStarted = true;
                new Thread(this).start();
            }
        } catch (FrameworkException fe) {
            System.err.println("Exception sending message: " + fe.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        final Scanner scanner = new Scanner(System.in);
        while (true) {
            System.err.println("Please enter a command (h for help): ");
            final String command = scanner.nextLine();

            if (command.isEmpty()) {
                continue;
            }
            switch (command.charAt(0)) {
                case 's' :
                    System.out.println("Sending a fix message.");
                    sendAFixMessage( command);
                    break;
                case 'c' :
                    System.out.println("Closing stream.");
                    closeStream(command);
                    break;
                case 'x' :
                    System.out.println("Exiting program.");
                    System.exit(1);
                    break;
                case 'l' :
                    listStreams();
                    break;
                case 'h' :
                    printHelp();
                    break;
                default:
                    extendedCommands(command);
            }
        }
    }

    private void printHelp() {
        System.err.println("Commands:" + "\n" +
                "s = send a message" + "\n" +
                "c = close stream" + "\n" +
                "x = close program");
    }

    private void extendedCommands(String command) {

    }

    /**
     * Send a fix message.
     *
     * @param command the command
     */
    private void sendAFixMessage(String command) {
        if (command.length() < 3) {
            System.out.println("Please pass a stream number after the 's'");
            return;
        }
        try {
            Integer streamNumber = Integer.parseInt(command.substring(2));
            StreamInfo streamInfo = getStreamById(streamNumber);
            if (streamInfo != null) {
                sendAFixMessage(streamInfo);
            } else {
                System.out.println(streamNumber + " is not a valid stream");
            }
        } catch (NumberFormatException nfe) {
            System.out.println("Please pass a stream number after the 's' : " + nfe.getMessage());
        }
    }

    private void closeStream(String command) {
        if (command.length() < 3) {
            System.out.println("Please pass a stream number after the 'c'");
            return;
        }
        try {
            Integer streamNumber = Integer.parseInt(command.substring(2));
            this.closeStreamById(streamNumber);
        } catch (NumberFormatException nfe) {
            System.out.println("Please pass a stream number after the 'c' : " + nfe.getMessage());
        }
    }

    abstract void listStreams();
    abstract void closeStreamById(Integer streamId);
    abstract StreamInfo getStreamById(Integer streamId);
}
