package com.dortevan.upa.framework.examples;

import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.codec.DataDictionary;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixFieldDictionary;
import com.dortevan.upa.fdm.dictionary.InPlaceDataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.encoders.PostMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.GenericJsonMessage;
import com.dortevan.upa.fdm.messages.PostMessage;
import com.dortevan.upa.fdm.messages.QueryStatus;
import com.dortevan.upa.framework.client.Consumer;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.FrameworkDictionaryInfo;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.util.Optional;
import java.util.Scanner;

public abstract class ExampleConsumer implements Runnable {

    public static CommandLineProcessor commandLineProcessor;

    protected Consumer consumer;
    protected String userName;
    protected String serviceName;
    protected String destinationName;
    protected FixToFixMessage fixToFixMessage;
    protected FixMessageToFieldListEncoder fixMessageToFieldListEncoder;
    protected PostMessageEncoder postMessageEncoder;
    protected StreamInfo streamInfo;
    protected FrameworkServiceInfo serviceInfo;
    private boolean consoleStarted = false;

    /**
     * Instantiates a new example consumer.
     *
     * @throws FrameworkException
     */
    public ExampleConsumer() throws FrameworkException {
        init();
    }

    /**
     * Instantiates a new example consumer.
     *
     * @param destinationName
     *            the destination name
     * @param serviceName
     *            the service name
     * @throws FrameworkException
     */
    public ExampleConsumer(String destinationName, String serviceName) throws FrameworkException {

        init();
        this.destinationName = destinationName;
        this.serviceName = serviceName;
    }

    /**
     * Initializes the consumer.
     *
     * @throws FrameworkException
     */
    private void init() throws FrameworkException {
        try {
            consumer = new Consumer(commandLineProcessor.getFixDomainConfig());
            System.err.println(commandLineProcessor.getFixDomainConfig());
            consumer.addSubscriber(this);
            this.userName = commandLineProcessor.getUserName();
            this.serviceName = commandLineProcessor.getServiceName();
        } catch (FixDomainException | FrameworkException fe) {
            System.err.println("Error initializing: " + fe.getMessage());
            throw new FrameworkException(fe.getMessage());
        }

    }

    /**
     * Start.
     */
    protected void start() {
        try {
            Thread t = consumer.start();
            t.join();
        } catch (InterruptedException ie) {
            System.err.println("Interrupted. Exiting.");
            System.exit(-1);
        }

    }

    /**
     * Recycle.
     */
    protected void recycle() {
        consumer.shutdown();
        streamInfo = null;
        serviceInfo = null;
        try {
            reset();
            consumer = new Consumer(commandLineProcessor.getFixDomainConfig());
            System.err.println(commandLineProcessor.getFixDomainConfig());
            consumer.addSubscriber(this);
            this.userName = commandLineProcessor.getUserName();
            this.serviceName = commandLineProcessor.getServiceName();
            start();
        } catch(FixDomainException | FrameworkException fe){
            System.err.println("Error initializing: " + fe.getMessage());

        }

    }

    /**
     * Reset.
     */
    protected void reset() {
        // Extended if necessary.

    }

    /**
     * Open new stream.
     */
    protected abstract void openNewStream();

    /**
     * Extended commands.
     *
     * @param command
     *            the command
     */
    protected void extendedCommands(String command) {
    }

    /**
     * Prints the help.
     */
    protected void printHelp() {
        System.err.println("Commands:" + "\n" + "s = send a message" + "\n"
                + "c = close stream" + "\n" + "x = close program" + "\n" +
                "j = send JSON");
    }

    /**
     * Send a fix message.
     *
     * @param streamInfo
     *            the stream info
     */
    protected void sendAFixMessage(StreamInfo streamInfo) {
        try {
            System.err.println("Sending message.");
            String bad_fix = "RIC=IBM.N\u000135=D\u000111=CL-1\u000155=IBM\u000154=1\u000138=100\u000140=2\u000144=185.00\u000160=20240102-14:33:00.000\u0001";
            FixMessage fixMessage = fixToFixMessage.encode(bad_fix,
                    '\u0001');
            if (null != this.destinationName)
                fixMessage.setDestinationName(this.destinationName);
            consumer.submitMessage(streamInfo, fixMessage);
            System.err.println("Sent message.");
        } catch (FrameworkException fde) {
            System.err.println("Error sending fix message. ErrorCode:  "
                    + fde.getErrorCode() + " Message: " + fde.getMessage());
        }
    }

    /**
     * Send a Post message.
     *
     * @param streamInfo
     *            the stream info
     */
    protected void sendAPostMessage(StreamInfo streamInfo) {
        try {
            System.err.println("Posting message.");
            String bad_fix = "RIC=IBM.N\u000135=6\u000123=IOI-0002\u000128=N\u000155=IBM\u000154=2\u000127=2500\u000144=185.30\u000160=20240102-14:34:00.000\u0001";
            PostMessage postMessage = fixToFixMessage.encodeToPostMessage(bad_fix,
                    '\u0001');
            consumer.submitMessage(streamInfo, postMessage, postMessageEncoder);
            System.err.println("Sent message.");
        } catch (FrameworkException fde) {
            System.err.println("Error sending fix message. ErrorCode:  "
                    + fde.getErrorCode() + " Message: " + fde.getMessage());
        }
    }

    /**
     * Send a JSON message.
     *
     * @param streamInfo the stream info
     */
    protected void sendAJSONMessage(StreamInfo streamInfo) {
        try {
            System.err.println("Sending JSON message.");
            GenericJsonMessage jsonMessage = new GenericJsonMessage("foobar", "{ \"key\": \"value\" }");
            if (null != this.destinationName) {
                jsonMessage.setDestinationName(this.destinationName);
            }
            consumer.submitMessage(streamInfo, jsonMessage);
            System.err.println("Sent message.");
        } catch (FrameworkException fde) {
            System.err.println("Error sending fix message. ErrorCode:  "
                    + fde.getErrorCode() + " Message: " + fde.getMessage());
        }
    }

    /**
     * Process fix message.
     *
     * @param fields
     *            the fields
     */
    @Subscribe
    public void processFixMessage(FixMessage fields) {
        System.err.println("\nReceived FIX Message: \n" + fields);

        if (!this.consoleStarted) {
            this.consoleStarted = true;
            new Thread(this).start();

        }
    }

    /**
     * Process query status.
     *
     * @param queryStatus
     *            the query status
     */
    @Subscribe
    public void processQueryStatus(final QueryStatus queryStatus) {
        System.err.println("\nReceived Query Status: \n" + queryStatus);
        if (!this.consoleStarted) {
            this.consoleStarted = true;
            new Thread(this).start();

        }
    }

    /**
     * Process channel event.
     *
     * @param channelInfo
     *            the channel info
     */
    @Subscribe
    public void processChannelEvent(ChannelInfo channelInfo) {
        switch(channelInfo.getConnectionState()) {
            case READY :
                System.err.println("Channel is ready.");
                break;
            case UP :
                System.err.println("Channel is up, but not ready yet.");
                break;
            case DOWN:
                System.err.println("Channel is down and not recoverable.");
                break;
            case DOWN_RECOVER:
                System.err.println("Channel is down and will be recovered.");
                break;
            default:
                System.err.println("Received an unexpected channel state. Status: " +
                        channelInfo.getConnectionState());
                break;

        }
    }

    /**
     * Process service info.
     *
     * @param serviceInfo
     *            the service info
     */
    @Subscribe
    public void processFrameworkServiceInfo(FrameworkServiceInfo serviceInfo) {
        System.err.println("cd ..Example Consumer: Received service info: " + serviceInfo.getSourceName() + " " + serviceInfo.getState());
        switch (serviceInfo.getState()) {
            case UP:
                if (serviceInfo.getSourceName().equals(serviceName)) {
                    Optional<DataDictionary> optDictionary = serviceInfo.getDictionary();
                    if (optDictionary.isPresent()) {
                        DataDictionaryManager dictionaryManager = new InPlaceDataDictionaryManager(optDictionary.get());
                        this.fixToFixMessage = new FixToFixMessage(dictionaryManager);
                        this.fixMessageToFieldListEncoder = new FixMessageToFieldListEncoder(dictionaryManager);
                        this.postMessageEncoder = new PostMessageEncoder(dictionaryManager, FixFieldDictionary.TransactionTime);
                        this.serviceInfo = serviceInfo;
                        this.openNewStream();
                    } else {
                        System.err.println("No dictionary!");
                    }

                }
                break;

            case DOWN:
                System.err.println("Service is down. Waiting for it to return");
                break;
        }

    }

    /**
     * Process dictionary info.
     *
     * @param dictionaryInfo
     *            the dictionary info
     */
    @Subscribe
    public void processDictionaryInfo(FrameworkDictionaryInfo dictionaryInfo) {
        System.err.println("Received dictionary: " + dictionaryInfo.getFieldsName() +
                            " Fields : " + dictionaryInfo.getDictionary().numberOfEntries() +
                            " Enums : " + dictionaryInfo.getDictionary().enumTableCount());
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        final Scanner scanner = new Scanner(System.in);
        boolean running = true;
        while (running) {
            System.err.println("Please enter a command (h for help): ");
            final String command = scanner.nextLine();

            if (command.isEmpty()) {
                continue;
            }
            switch (command) {
                case "s":
                    System.out.println("Sending a fix message.");
                    sendAFixMessage(streamInfo);
                    break;
                case "c":
                    System.out.println("Closing stream.");
                    consumer.closeStream(streamInfo);
                    streamInfo = null;
                    break;
                case "x":
                    System.out.println("Exiting program.");
                    System.exit(1);
                    break;
                case "o":
                    openNewStream();
                    break;
                case "h":
                    printHelp();
                    break;
                case "p":
                    sendAPostMessage(streamInfo);
                    break;
                case "j":
                    sendAJSONMessage(streamInfo);
                    break;
                case "r":
                    this.consoleStarted = false;
                    try {
                        recycle();
                    } catch (Exception e) {
                        System.err.println("That didn't work. " + e.getMessage());
                    }
                    running = false;
                    break;
                default:
                    extendedCommands(command);
            }
        }

    }

}
