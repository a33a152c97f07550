/*
 * Answers stream requests for an example provider. ReliableProducerStreamInfo events arrive
 * through a Guava event bus subscription: a pending request from the configured user is accepted
 * and recorded by stream id, one from anyone else is refused, and a close drops the record. The
 * listing, lookup and close-by-id overrides read only that map.
 */
package com.dortevan.upa.framework.examples;

import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.fdm.config.FixDomainJSONConfiguration;
import com.dortevan.upa.framework.events.ReliableProducerStreamInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.util.HashMap;

class ReliableProducer extends ExampleProducer {

    /**
     * Holds accepted streams keyed by stream id; entries are added only on an accepted PENDING
     * request and removed on a CLOSED event or a close by id.
     */
    private final HashMap<Integer, ReliableProducerStreamInfo> streamInfoHashMap = new HashMap<>();

    private ReliableProducer(FixDomainJSONConfiguration config) throws FrameworkException {
        super(config);
    }

    public static void main(String[] args) {
        commandLineProcessor = new CommandLineProcessor(CommandLineProcessor.CommandlineMode.PROVIDERMODE, args);
        try {
            ReliableProducer provider = new ReliableProducer(commandLineProcessor.getFixDomainConfig());
            provider.start();
        } catch (Exception e) {
            System.err.println("Exception from provider " + e.getMessage());
        }
    }

    @Subscribe
    public void processStreamInfo(ReliableProducerStreamInfo streaminfo) {
        switch (streaminfo.getState()) {
            case OPEN:
                //an open status. We probably shouldn't be receiving this.
                System.err.println("Unexpected open status: " + streaminfo.getUserName());
                break;
            case PENDING:
                //The request for the stream came in. This is what we want.
                if (streaminfo.getUserName().equals(userName)) {
                    System.err.println("Stream is in recovery.");
                    // The state is set on the event object itself, so processStream below receives
                    // the request already marked OPEN.
                    streaminfo.setState(StreamInfo.StreamState.OPEN);
                    streamInfoHashMap.put(streaminfo.getStreamId(), streaminfo);
                } else {
                    //Not us. Shouldn't be receiving this.
                    System.err.println("Request to open stream for unexpected user: " + streaminfo.getUserName());
                    streaminfo.setState(StreamInfo.StreamState.CLOSED);
                }
                // Reached from both branches, so every pending request is answered, either as OPEN
                // or as CLOSED; refused streams are never stored.
                producer.processStream(streaminfo);
                break;
            case CLOSED:
                System.err.println("Close for stream: " + streaminfo.getUserName());
                // Removing an id that was never stored, such as a refused stream, leaves the map
                // unchanged.
                streamInfoHashMap.remove(streaminfo.getStreamId());
                break;
            default:
                break;
        }
    }

    @Override
    void listStreams() {
        for (StreamInfo streamInfo : streamInfoHashMap.values()) {
            System.out.println(streamInfo.getStreamId() + " : " + streamInfo.getUserName());
        }
    }

    @Override
    void closeStreamById(Integer streamId) {
        // Removal comes before the close, so closing the same id twice reports it as not valid the
        // second time.
        ReliableProducerStreamInfo streamInfo = streamInfoHashMap.remove(streamId);
        if (streamInfo == null) {
            System.out.println(streamId + " is not a valid stream");
            return;
        }
        producer.closeStream(streamInfo);
    }

    @Override
    StreamInfo getStreamById(Integer streamId) {
        return streamInfoHashMap.get(streamId);
    }
}
