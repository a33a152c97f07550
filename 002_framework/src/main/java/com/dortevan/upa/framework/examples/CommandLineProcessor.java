/*
 * Turns command-line arguments into a nested JSON configuration for one of three run modes and
 * wraps it in a FixDomainJSONConfiguration that callers read through the getters. The constructor
 * picks a mode method. That method registers the mode's options, parses the arguments with Apache
 * Commons CLI and stores the values in fields. When a required option is missing, it prints help
 * text and exits the process. Each mode then passes its values to a static builder, which
 * assembles the JSON tree under one UPAFramework key, prints it indented and builds the
 * configuration object. Only provider mode also loads a file-based data dictionary manager, kept
 * in a static field shared by all instances.
 */
package com.dortevan.upa.framework.examples;

import com.dortevan.upa.fdm.config.FixDomainJSONConfiguration;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;
import com.dortevan.upa.fdm.exceptions.FixDomainException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each mode method adds its options to this instance's single Options object, so one instance
 * holds the result of exactly one parse, and fields that the chosen mode does not set stay null.
 */
public class CommandLineProcessor {

    /**
     * Selects which option set is registered and which builder runs: CLIENTMODE uses the consumer
     * builder, PROVIDERMODE the provider builder, and GUARANTEEDMODE the consumer builder with a
     * broker block.
     */
    public enum CommandlineMode {
        CLIENTMODE,
        PROVIDERMODE,
        GUARANTEEDMODE
    }
    /**
     * Null until a mode builds it successfully; it stays null after a parse error, a JSONException
     * or a FixDomainException.
     */
    private FixDomainJSONConfiguration fixdomainconfig;
    private String host;
    private String port;
    private String userName;
    private String streamName;
    private String serviceName;
    private String readQueue;
    private String writeQueue;
    private String password;
    /**
     * Set only when -v/--verbose is present; in client and provider modes it becomes the XMLTrace
     * string.
     */
    private boolean verbose = false;
    private final CommandLineParser parser = new BasicParser();
    private final HelpFormatter formatter = new HelpFormatter();
    private final Options options = new Options();
    /**
     * Static, so every instance shares it; only the provider builder assigns it, and it is
     * otherwise null.
     */
    private static DataDictionaryManager dataDictionaryManager;


    /**
     * A ParseException, such as an unknown option or a value-taking option with no value, is
     * printed and swallowed, leaving the configuration null. A missing required option instead
     * ends the process inside the mode method.
     */
    public CommandLineProcessor(CommandlineMode mode, String[] args) {

        try {
            switch (mode) {
                case CLIENTMODE:
                    processConsumerConfig(args);
                    break;
                case PROVIDERMODE:
                    processProviderConfig(args);
                    break;
                case GUARANTEEDMODE:
                    processGuaranteedConfig(args);
                    break;
            }
        } catch (ParseException pe) {

            System.err.println("Unable to parse command line: " + pe.getMessage());
        }
    }

    /**
     * Returns null if parsing or configuration building failed, so callers should check before
     * use.
     */
    public FixDomainJSONConfiguration getFixDomainConfig() {
        return fixdomainconfig;
    }

    /**
     * Non-null only after some instance ran provider mode and the dictionary loaded; client and
     * guaranteed modes never set it.
     */
    public DataDictionaryManager getDataDictionaryManager() {
        return dataDictionaryManager;
    }

    /**
     * Set only in guaranteed mode, and only when the read queue option was given.
     */
    public String getReadQueue() {
        return readQueue;
    }

    public String getWriteQueue() {
        return writeQueue;
    }

    public String getUserName() {
        return userName;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getServiceName() {
        return serviceName;
    }


    /**
     * Requires host, port and user; the service defaults to the wildcard "*", and the stream name
     * and tunnel buffer count are optional.
     */
    private void processConsumerConfig(String[] args) throws ParseException {

        // Short names must be unique within the Options object; here -h means host, not help.
        this.options.addOption("h", "host", true, "Host for ADS")
            .addOption("p", "port", true, "Port for ADS")
            .addOption("s", "service", true, "Service name for private stream")
            .addOption("u", "user", true, "User id to establish private stream and connect to ADS")
            .addOption("n", "name", true, "User name for stream, if different from ADS connection")
            .addOption("t", "tunnelbuffers", true, "Number of tunnel stream buffers")
            .addOption("v", "verbose", false, "Enable verbose logging");

        CommandLine line = this.parser.parse(this.options, args);
        if (line.hasOption("host")) {
            this.host = line.getOptionValue("host");
        } else {
            // System.exit stops the process here, so later code can rely on host being set.
            this.formatter.printHelp("ReliableConsumer: need a host to connect to.\n\n\n " , this.options);
            System.exit(-1);
        }

        if (line.hasOption("port")) {
            this.port = line.getOptionValue("port");
        } else {
            this.formatter.printHelp("ReliableProducer: need a port to connect to.\n\n\n ", this.options);
            System.exit(-1);
        }


        if (line.hasOption("service")) {
            this.serviceName = line.getOptionValue("service");
        } else {
            // With no -s, serviceName becomes "*", and the builder writes that as
            // UpstreamServiceName.
            this.serviceName = "*";
        }

        if (line.hasOption("user")) {
            this.userName = line.getOptionValue("user");
        } else {
            this.formatter.printHelp("Consumer: need a user for connection\n\n\n ", this.options);
            System.exit(-1);
        }

        // Optional; when absent, streamName stays null and getStreamName returns null.
        if (line.hasOption("name")) {
            this.streamName = line.getOptionValue("name");
        }

        // An empty string marks "not given"; the builder tests isEmpty, so this must never be
        // null.
        String tunnelBuffers = "";
        if (line.hasOption("tunnelbuffers"))
            tunnelBuffers = line.getOptionValue("tunnelbuffers");

        if (line.hasOption("verbose")) {
            verbose = true;
        }

        try {
            this.fixdomainconfig = getClientDispatcherConfig(this.userName, this.serviceName, this.host, this.port, this.verbose,tunnelBuffers);
        } catch (JSONException jse) {
            System.err.println("Error processing command line " + jse.getMessage());
        }
    }


    /**
     * Example: host adshost, port 14002 and user u1, with no -s or -t, give UPAFramework with
     * ConsumerChannel {Addresses:[adshost], Ports:[14002], RetryTimer:"5"}, Application
     * {XMLTrace:"false", Consumer {UpstreamServiceName:"*", DataDictionary, StateNodeName:u1}} and
     * a ConsumerLogin for u1. Flags and the retry timer are written as strings.
     */
    private static FixDomainJSONConfiguration getClientDispatcherConfig(String userName, String upStreamServiceName, String host, String port, boolean verbose, String tunnelBuffers) throws JSONException {
        JSONObject datadictionary = new JSONObject().put("UseRWFDictionary", "true");
        JSONObject consumer = new JSONObject().
            put("UpstreamServiceName", upStreamServiceName).
            put("DataDictionary", datadictionary).
            put("StateNodeName", userName);

        // The key is added only when a count was supplied; otherwise it is absent from the
        // Consumer object.
        if (!tunnelBuffers.isEmpty())
            consumer.put("NumberTunnelStreamGuaranteedBuffers", tunnelBuffers);

        JSONObject application = new JSONObject().
            put("XMLTrace", Boolean.toString(verbose)).
            put("Consumer", consumer);
        // Addresses and Ports are written as JSON arrays, each holding one entry here, so the host
        // and port pair up at index 0.
        String[] hosts = new String[1];
        hosts[0] = host;
        String[] ports = new String[1];
        ports[0] = port;
        JSONObject consumerChannelObject = new JSONObject().
            put("Addresses", new JSONArray(hosts)).
            put("Ports", new JSONArray(ports)).
            put("RetryTimer", "5");
        JSONObject loginObject = new JSONObject().put("UserName", userName).put("ApplicationName", "queryclient").put("Type", "consumer");
        JSONObject frameworkObject = new JSONObject().
            put("ConsumerChannel", consumerChannelObject).
            put("Application", application).
            put("ConsumerLogin", loginObject);
        JSONObject jsonObject = new JSONObject().
            put("UPAFramework", frameworkObject);
        // The whole configuration, user name included, goes to stdout with two-space indentation
        // before the configuration object is built.
        System.out.println(jsonObject.toString(2));

        // A FixDomainException is printed and turned into a null return, so the caller's field
        // ends up null instead of an exception reaching it.
        try {
            return new FixDomainJSONConfiguration(jsonObject);
        } catch (FixDomainException fde) {
            System.err.println("Error processing configuration " + fde.getMessage());
            return null;
        }
    }


    /**
     * Requires host, port, password and user; the broker URL falls back to a built-in default and
     * the heartbeat to 15, and both queues are optional.
     */
    private void processGuaranteedConfig(String[] args) throws ParseException {


        // Shares -h, -p, -u and -v with client mode and adds broker options; -i here is the
        // heartbeat, while in provider mode -i is serviceId.
        this.options.addOption("e", "emsURL", true, "EMS broker URL")
            .addOption("r", "read queue", true, "Queue for reading")
            .addOption("w", "write queue", true, "Queue for writing")
            .addOption("u", "user", true, "User id to establish private stream and connect to ADS")
            .addOption("q", "password", true, "Broker password")
            .addOption("v", "verbose", false, "Enable verbose logging")
            .addOption("h", "host", true, "Host for ADS")
            .addOption("i", "heartbeat", true, "Status heartbeat interval")
            .addOption("p", "port", true, "Port for ADS");

        CommandLine line = this.parser.parse(this.options, args);

        int interval = 15;

        String emsURL;

        if (line.hasOption("emsURL")) {
            emsURL = line.getOptionValue("emsURL");
        } else {
            emsURL = "tcp://ems-broker.example:7242";
        }

        if (line.hasOption("host")) {
            this.host = line.getOptionValue("host");
        } else {
            this.formatter.printHelp("ReliableConsumer: need a host to connect to.\n\n\n " , this.options);
            System.exit(-1);
        }

        if (line.hasOption("port")) {
            this.port = line.getOptionValue("port");
        } else {
            this.formatter.printHelp("ReliableProducer: need a port to connect to.\n\n\n ", this.options);
            System.exit(-1);
        }

        if (line.hasOption("heartbeat")){
            // Example: -i 30 sets interval to 30. A non-numeric value throws
            // NumberFormatException, which this method neither declares nor catches, so it
            // propagates out of the constructor.
            interval = Integer.parseInt(line.getOptionValue("heartbeat"));
        }

        if (line.hasOption("password")) {
            this.password = line.getOptionValue("password");
        } else {
            this.formatter.printHelp("Consumer: need a password for connection\n\n\n ", this.options);
            System.exit(-1);
        }

        // These long names contain a space, so each lookup must use exactly the spaced string used
        // at registration.
        if (line.hasOption("read queue")) {
            this.readQueue = line.getOptionValue("read queue");
        }

        if (line.hasOption("write queue")) {
            this.writeQueue = line.getOptionValue("write queue");
        }

        if (line.hasOption("user")) {
            this.userName = line.getOptionValue("user");
        } else {
            this.formatter.printHelp("Consumer: need a user for connection\n\n\n ", this.options);
            System.exit(-1);
        }

        try {
            this.fixdomainconfig = getGuaranteedDispatcherConfig(this.userName, this.password, emsURL,
                readQueue, writeQueue, host, port, interval);
        } catch (JSONException jse) {
            System.err.println("Error processing command line " + jse.getMessage());
        }
    }


    /**
     * Unlike client mode, the dictionary comes from files with RWF dictionary use off, the
     * consumer gains an EMS block, and the state node is named after the read queue rather than
     * the user.
     */
    private static FixDomainJSONConfiguration getGuaranteedDispatcherConfig(String userName, String password,
                                                                            String url, String readQueue, String writeQueue, String host,
                                                                            String port, int interval ) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject frameworkObject = new JSONObject();

        JSONObject dictionariesObject = new JSONObject().
            put("File", "etc/FDMFixFieldDictionary").
            put("Enums", "etc/FDMenumtypes.def").
            put("UseRWFDictionary", "false");

        JSONObject consumerObject = new JSONObject();


        consumerObject.put("DataDictionary", dictionariesObject);

        // Only the write queue goes into DestinationQueueNames; the read queue is used as
        // StateNodeName instead.
        List<String> queues = new ArrayList<>();
        queues.add(writeQueue);
        JSONObject emsObject = new JSONObject().
            put("DestinationQueueNames", queues).
            put("URL", url).
            put("Username", userName).
            put("Password", password);


        String[] hosts = new String[1];
        hosts[0] = host;
        String[] ports = new String[1];
        ports[0] = port;
        JSONObject consumerChannelObject = new JSONObject().
            put("Addresses", new JSONArray(hosts)).
            put("Ports", new JSONArray(ports)).
            put("RetryTimer", "5");


        JSONObject loginObject = new JSONObject().
            put("UserName", userName).
            put("ApplicationName", "queryclient").
            put("Type", "consumer");
        // If no read queue was given, readQueue is null, and org.json's put drops the
        // StateNodeName key instead of storing a null. The interval is stored as a number, not a
        // string.
        consumerObject.put("EMS", emsObject).
            put("StateNodeName", readQueue).
            put("StateHeartbeatInterval", interval);

        // XMLTrace is always "true" in this mode.
        JSONObject application = new JSONObject().
            put("Consumer", consumerObject).
            put("XMLTrace", Boolean.toString(true));

        frameworkObject.
            put("Application", application).
            put("ConsumerChannel", consumerChannelObject).
            put("ConsumerLogin", loginObject);

        jsonObject.put("UPAFramework", frameworkObject);

        // keep the broker password out of the printed configuration
        emsObject.put("Password", "****");
        System.out.println(jsonObject.toString(2));
        // Restored right after printing so the configuration object built next receives the real
        // password, not the mask.
        emsObject.put("Password", password);

        try {
            return new FixDomainJSONConfiguration(jsonObject);
        } catch (FixDomainException fde) {
            System.err.println("Error processing configuration " + fde.getMessage());
            return null;
        }
    }
    /**
     * Requires port, service, serviceId and user; public streams, fragment size, output buffers,
     * tunnel buffers and verbose are optional, with empty strings marking absent values.
     */
    private void processProviderConfig(String[] args) throws ParseException {

        this.options
            .addOption("p", "port", true, "Port to listen on")
            .addOption("s", "service", true, "Service name to advertise")
            .addOption("m", "publicstreams", false, "Allow public stream requests")
            .addOption("i", "serviceId", true, "Service Id to advertise")
            .addOption("u", "user", true, "User Id to accept stream request from")
            .addOption("x", "fragsize", true, "Maximum fragment size")
            .addOption("g", "outputBuffers", true, "Guaranteed output buffers")
            .addOption("t", "tunnelbuffers", true, "Number of tunnel stream buffers")
            .addOption("v", "verbose", false, "Enable verbose logging");

        CommandLine line = this.parser.parse(this.options, args);

        if (line.hasOption("port")) {
            this.port = line.getOptionValue("port");
        } else {
            this.formatter.printHelp("ReliableProducer: need an ADH port\n\n\n ", this.options);
            System.exit(-1);
        }

        String service = "";
        if (line.hasOption("service")) {
            service = line.getOptionValue("service");
        } else {
            this.formatter.printHelp("ReliableProducer: need a service to call myself.\n\n\n ", this.options);
            System.exit(-1);
        }

        String serviceId = "";
        if (line.hasOption("serviceId")) {
            serviceId = line.getOptionValue("serviceId");
        } else {
            this.formatter.printHelp("ReliableProducer: need a serviceId to call myself.\n\n\n ", this.options);
            System.exit(-1);
        }

        boolean publicStreams = false;
        if (line.hasOption("publicstreams")) {
            publicStreams = true;
        }

        String fragmentSize = "";
        if (line.hasOption("fragsize"))
            fragmentSize = line.getOptionValue("fragsize");

        String outputBuffers = "";
        if (line.hasOption("outputBuffers"))
            outputBuffers = line.getOptionValue("outputBuffers");

        String tunnelBuffers = "";
        if (line.hasOption("tunnelbuffers"))
            tunnelBuffers = line.getOptionValue("tunnelbuffers");

        if (line.hasOption("user")) {
            this.userName = line.getOptionValue("user");
        } else {
            this.formatter.printHelp("ReliableProducer: need a user id to accept\n\n\n ", this.options);
            System.exit(-1);
        }

        if (line.hasOption("verbose")) {
            this.verbose = true;

        }

        try {
            this.fixdomainconfig = makeProviderConfig(
                serviceId, service, userName, this.port, publicStreams, this.verbose,
                fragmentSize, outputBuffers, tunnelBuffers);
        } catch (JSONException jse) {
            System.err.println("Error processing command line " + jse.getMessage());
        }
    }

    /**
     * Provider config differs from the consumer ones: it has a listening port and no host, a fixed
     * upstream service and domain, entitlements and posting turned on, persistence under
     * ./persistence, and a login that lists the accepted user names.
     */
    private static FixDomainJSONConfiguration makeProviderConfig(
        String serviceId, String serviceName, String userName,
        String port, boolean publicStreams, boolean verbose, String fragsize, String outputBuffers, String tunnelBuffers) throws JSONException {
        JSONObject dictionariesObject = new JSONObject().
            put("File", "etc/FDMFixFieldDictionary").
            put("Enums", "etc/FDMenumtypes.def");

        // Built as its own object with the same paths rather than reusing dictionariesObject, so
        // the two entries are independent JSONObjects.
        JSONObject postDictionariesObject = new JSONObject().
            put("File", "etc/FDMFixFieldDictionary").
            put("Enums", "etc/FDMenumtypes.def");


        JSONObject provider = new JSONObject().
            put("ServiceId", serviceId).
            put("Domains", FixDomainTypes.PIXL_QUERY_DOMAIN).
            put("Name", serviceName).
            put("UpstreamServiceName", "AUTEX").
            put("Entitlements", "TRUE").
            put("PersistencePath", "./persistence").
            put("XMLTrace", Boolean.toString(verbose)).
            put("DataDictionary", dictionariesObject).
            put("EnablePost", "true").
            put("PostDataDictionary", postDictionariesObject);

        // Example: with -m the provider gets AllowPublicStreams "TRUE"; without it the key is
        // absent.
        if (publicStreams) {
            provider.put("AllowPublicStreams", "TRUE");
        }
        if (!tunnelBuffers.isEmpty())
            provider.put("NumberTunnelStreamGuaranteedBuffers", tunnelBuffers);

        JSONObject application = new JSONObject().
            put("Provider", provider).
            put("XMLTrace", Boolean.toString(verbose));

        JSONObject providerChannel = new JSONObject().
            put("Port", port).
            put("RetryTimer", "5");

        // An empty fragsize or outputBuffers leaves its channel key out; supplied values pass
        // through as strings with no numeric check.
        if (!fragsize.isEmpty())
            providerChannel.put("MaxFragmentSize", fragsize);

        if (!outputBuffers.isEmpty())
            providerChannel.put("GuaranteedOutputBuffers", outputBuffers);

        // ProviderLogin's UserName is an array, here holding only the one user accepted via -u.
        String[] names = new String[1];
        names[0] = userName;
        JSONObject loginObject = new JSONObject().
            put("UserName", new JSONArray(names));

        JSONObject frameworkObject = new JSONObject().
            put("ProviderLogin", loginObject).
            put("ProviderChannel", providerChannel).
            put("Application", application);

        JSONObject jsonObject = new JSONObject().
            put("UPAFramework", frameworkObject);

        System.out.println(jsonObject.toString(2));

        try {
            // The manager is assigned before the configuration is built, so if the configuration
            // constructor throws, the static manager is still set while this method returns null.
            // If the manager constructor throws, the assignment does not happen and the field
            // keeps its earlier value.
            dataDictionaryManager=new FileBasedDataDictionaryManager("etc/FDMFixFieldDictionary","etc/FDMenumtypes.def");
            return new FixDomainJSONConfiguration(jsonObject);
        } catch (FixDomainException fde) {
            System.err.println("Error processing configuration " + fde.getMessage());
            return null;
        }
    }
}
