/*
 * Messaging service whose source name is a queue name.
 */
package com.dortevan.upa.framework.events;

public class QueueMessagingServiceInfo extends MessagingServiceInfo {
    public QueueMessagingServiceInfo(String queueName) {
        super(queueName);
    }

    public QueueMessagingServiceInfo(QueueMessagingServiceInfo queueMessagingInfo){
       // super sets UP first; the next line replaces it with the copied state.
       super(queueMessagingInfo.getSourceName());
       setState(queueMessagingInfo.getState());
    }
}
