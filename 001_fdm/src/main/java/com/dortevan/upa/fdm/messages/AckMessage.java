package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.fdm.UPAStreamProperties;

/**
 * A simple class that encapsulates the details of an ACK message
 */
public class AckMessage extends FrameworkMessage {
    private long postId;
    private long sequenceNumber;
    private int streamId;

    public AckMessage(UPAStreamProperties streamProperties,
                      long postId, long sequenceNumber) {

        super(streamProperties);
        this.postId = postId;
        this.streamId = streamProperties.getStreamId();
        this.sequenceNumber = sequenceNumber;
    }

    public AckMessage(int streamId, long postId, long sequenceNumber) {
        this.postId = postId;
        this.streamId = streamId;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String getName() {
        return Long.toString(postId);
    }

    @Override
    public int getBufferSize() {
        return 256;
    }

    public long getPostId() {
        return postId;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Returns the streamId. If UPAStreamProperties are present this will be used over the
     * manually set streamId
     * @return the streamId of this message
     */
    @Override
    public int getStreamId() {
        if (streamProperties != null) {
            return streamProperties.getStreamId();
        } else {
            return streamId;
        }
    }

    @Override
    public String toString() {
        return "AckMessage{" +
                "postId=" + postId +
                ", sequenceNumber=" + sequenceNumber +
                ", streamId=" + getStreamId() +
                '}';
    }
}
