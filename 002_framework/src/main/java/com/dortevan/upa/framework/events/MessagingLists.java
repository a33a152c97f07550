/*
 * Bundles a service state with topic and queue name lists, holding new lists built from the given
 * ones at construction.
 */
package com.dortevan.upa.framework.events;

import java.util.ArrayList;
import java.util.List;

public class MessagingLists {
    private List<String> topicNames;
    private List<String> queueNames;
    private final FrameworkServiceInfo.FrameworkServiceState state;

    public MessagingLists(List<String> topics, List<String> queues, FrameworkServiceInfo.FrameworkServiceState state){
        // A null argument leaves the matching field null, so the getters can return null.
        if(topics != null){
            topicNames = new ArrayList<>(topics);
        }
        if(queues != null){
            queueNames = new ArrayList<>(queues);
        }
        this.state = state;
    }

    public List<String> getTopicNames() {
        // Returns the held list itself, so a caller's edits change it.
        return topicNames;
    }

    public List<String> getQueueNames() {
        return queueNames;
    }

    public FrameworkServiceInfo.FrameworkServiceState getState() {
        return state;
    }
}
