/*
 * Messaging stream built with the user name passed for both string arguments of the parent
 * constructor.
 */
package com.dortevan.upa.framework.events;

public class QueueMessagingStreamInfo extends MessagingStreamInfo{

    public QueueMessagingStreamInfo(int streamId, String userName) {
        super(streamId, userName, userName);
    }


}
