/*
 * Messaging stream for one topic that takes its source name from the given service info without
 * keeping that object.
 */
package com.dortevan.upa.framework.events;

public class TopicMessagingStreamInfo extends MessagingStreamInfo  {

    public TopicMessagingStreamInfo(int streamId,
                                    String userName,
                                    TopicMessagingServiceInfo messagingInfo){
        super(streamId, userName, messagingInfo.getSourceName());
    }
}
