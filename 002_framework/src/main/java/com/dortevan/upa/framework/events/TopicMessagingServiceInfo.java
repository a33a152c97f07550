/*
 * Messaging service info named by a topic; the copy constructor carries over only the source name
 * and the state.
 */
package com.dortevan.upa.framework.events;

public class TopicMessagingServiceInfo extends MessagingServiceInfo {

    public TopicMessagingServiceInfo(String topicName){
        super(topicName);
    }

    public TopicMessagingServiceInfo(TopicMessagingServiceInfo topicMessagingInfo) {
        super(topicMessagingInfo.getSourceName());
        setState(topicMessagingInfo.getState());

    }
}
