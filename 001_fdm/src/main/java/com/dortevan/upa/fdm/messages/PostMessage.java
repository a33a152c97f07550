/*
 * Adds post-specific fields (post id, sequence number, user id and address, ack request) to a FIX
 * message, and stores its timestamp as a tag. The tag id used for the timestamp is static, so it
 * is shared by every PostMessage.
 */
package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.fdm.UPAStreamProperties;

public class PostMessage extends FixMessage {

    private long postId;
    private long sequenceNumber;
    private long userId;
    private long userAddress;
    private boolean wantsAck;

    // Field used as the timestamp
    private static int timestampTag = 5;

    public PostMessage(final UPAStreamProperties streamProperties, final String messageType) {
        super(streamProperties);
        this.messageType = messageType;
    }

    public PostMessage(final UPAStreamProperties streamProperties) {
        super(streamProperties);
        this.messageType = "UNKNOWN";
    }

    public PostMessage(String messageType) {
        super();
        this.messageType = messageType;
    }

    public static void setTimestampTag(int tag) {
        timestampTag = tag;
    }

    public long getPostId() {
        return postId;
    }

    public void setPostId(long post_id) {
        this.postId = post_id;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequence_number) {
        this.sequenceNumber = sequence_number;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(long userAddress) {
        this.userAddress = userAddress;
    }

    public boolean wantsAck() {
        return wantsAck;
    }

    public void setWantsAck(boolean wantsAck) {
        this.wantsAck = wantsAck;
    }

    /**
     * Each call stores a fresh tag under the current timestamp tag id, replacing any tag already
     * held under that id.
     */
    @Override
    public void setTimeStamp(long aTime) {
        timeStamp = aTime;

        // Need to update the length, unless the tag it replaces was counted
        if (tagMap.put(timestampTag, new MillisTimestampTag(timestampTag, aTime)) == null) {
            // Only a new entry grows the length. For example, the first call adds 16 and a second
            // call on the same message adds 0. If the tag id was changed in between, the old tag
            // stays and another 16 is added.
            length += 16;
        }
    }
}
