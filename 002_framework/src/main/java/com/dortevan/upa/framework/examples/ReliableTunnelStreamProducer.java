package com.dortevan.upa.framework.examples;

import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.fdm.config.FixDomainJSONConfiguration;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.framework.events.ProducerTunnelStreamInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.nio.ByteBuffer;
import java.util.HashMap;

class ReliableTunnelStreamProducer extends ExampleProducer {

    private final HashMap<Integer, SubStreamInfo> streamInfoHashMap = new HashMap<>();

    private ReliableTunnelStreamProducer(FixDomainJSONConfiguration config) throws FrameworkException {
        super(config);
    }

    public static void main(String[] args) {
        commandLineProcessor = new CommandLineProcessor(CommandLineProcessor.CommandlineMode.PROVIDERMODE, args);
        try {
            ReliableTunnelStreamProducer provider = new ReliableTunnelStreamProducer(commandLineProcessor.getFixDomainConfig());
            provider.start();
        } catch (Exception e) {
            System.err.println("Exception from provider " + e.getMessage());
        }
    }

    @Subscribe
    public void processTunnelStreamInfo(ProducerTunnelStreamInfo tunnelStreamInfo) {

        System.err.println("ProducerTunnelStreamInfo: " + tunnelStreamInfo.getUserName() + " : " + tunnelStreamInfo.getState());

        switch (tunnelStreamInfo.getState()) {
            case PENDING:
                if (tunnelStreamInfo.getUserName().equals(userName)) {
                    System.err.println("Stream is pending.");
                    tunnelStreamInfo.setState(StreamInfo.StreamState.OPEN);
                } else {
                    System.err.println("Request to open tunnel stream for unexpected user: " + tunnelStreamInfo.getUserName());
                    tunnelStreamInfo.setState(StreamInfo.StreamState.CLOSED);
                }
                producer.processStream(tunnelStreamInfo);
                break;
            case CLOSED:
                if (tunnelStreamInfo.getUserName().equals(userName)) {
                    System.err.println("Received a tunnel stream close for user " + userName);
                } else {
                    System.err.println("Close for unknown stream: " + tunnelStreamInfo.getUserName());
                }

                break;
            default:
                break;
        }
    }

    @Subscribe
    public void processSubStreamInfo(SubStreamInfo subStreamInfo) {

        switch (subStreamInfo.getState()) {
            case OPEN:
                //an open status. We probably shouldn't be receiving this.
                System.err.println("Unexpected open status on sub stream: " + subStreamInfo.getUserName());
                break;
            case PENDING:
                //The request for the stream came in. This is what we want.
                if (subStreamInfo.getUserName().equals(userName)) {
                    System.err.println("Stream is pending.");
                    subStreamInfo.setState(StreamInfo.StreamState.OPEN);
                    //Log any extra attributes sent with the request.
                    if (subStreamInfo.getAttribContainerType() != -1) {
                        System.err.println("Extra request info: " + subStreamInfo.getEncodedAttrib().toString());
                    }
                    streamInfoHashMap.put(subStreamInfo.getStreamId(), subStreamInfo);
                } else {
                    //Not us. Shouldn't be receiving this.
                    System.err.println("Request to open sub stream for unexpected user: " + subStreamInfo.getUserName());
                    subStreamInfo.setState(StreamInfo.StreamState.CLOSED);
                }
                //Encode an image to send with the response.
                Buffer buffer = CodecFactory.createBuffer();
                ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
                buffer.data(byteBuffer);
                EncodeIterator encodeIterator = CodecFactory.createEncodeIterator();
                encodeIterator.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
                String fixString = "35=6\u000123=IOI-0001\u000128=N\u000155=IBM\u000154=1\u000127=5000\u000144=185.25\u000160=20240102-14:30:00.000\u0001";
                try {
                    fixToRWFEncoder.startEncode(fixString, '\u0001', encodeIterator, null);
                    fixToRWFEncoder.finishEncode();
                } catch (FixDomainException fde) {
                    System.err.println("Error encoding image!");
                }

                producer.processStream(subStreamInfo, DataTypes.FIELD_LIST, buffer);
                break;
            case CLOSED:
                if (subStreamInfo.getUserName().equals(userName)) {
                    System.err.println("Sub stream closed: " + userName);
                } else {
                    System.err.println("Close for unknown stream: " + subStreamInfo.getUserName());
                }
                streamInfoHashMap.remove(subStreamInfo.getStreamId());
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
        SubStreamInfo streamInfo = streamInfoHashMap.remove(streamId);
        producer.closeStream(streamInfo, "Stream closed");
    }

    @Override
    StreamInfo getStreamById(Integer streamId) {
        return streamInfoHashMap.get(streamId);
    }
}
