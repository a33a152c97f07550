/*
 * Holds the topic and queue service infos being watched, in two concurrent maps where each info is
 * its own key, so looking up with an equal info returns the instance that was stored. Adding files
 * an info by its runtime type. The lookups either dispatch by type or go straight to one map, and
 * the getAndRemove methods drain a map into a list in one pass.
 */
package com.dortevan.upa.framework.client;

import com.dortevan.upa.framework.events.MessagingServiceInfo;
import com.dortevan.upa.framework.events.QueueMessagingServiceInfo;
import com.dortevan.upa.framework.events.TopicMessagingServiceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class MessagingInfoWatchList.
 */
class MessagingInfoWatchList
{
    /**
     * Key and value are the same object; what counts as equal is set by the info classes' equals
     * and hashCode.
     */
    private final ConcurrentHashMap<TopicMessagingServiceInfo, TopicMessagingServiceInfo> topicServiceList = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<QueueMessagingServiceInfo, QueueMessagingServiceInfo> queueServiceList = new ConcurrentHashMap<>();

    void addMessagingInfo(MessagingServiceInfo messagingServiceInfo)
    {
        // Infos that are neither topic nor queue are not stored.
        if (messagingServiceInfo instanceof TopicMessagingServiceInfo)
        {
            TopicMessagingServiceInfo topicMessagingInfo = (TopicMessagingServiceInfo)messagingServiceInfo;
            topicServiceList.put(topicMessagingInfo, topicMessagingInfo);
        }
        else if (messagingServiceInfo instanceof QueueMessagingServiceInfo)
        {
            QueueMessagingServiceInfo queueMessagingInfo = (QueueMessagingServiceInfo)messagingServiceInfo;
            queueServiceList.put(queueMessagingInfo, queueMessagingInfo);
        }
    }

    /**
     * Chosen when the argument's static type is MessagingServiceInfo; the runtime type then picks
     * the map, and any other subtype yields empty.
     */
    Optional<MessagingServiceInfo> getWatchlistEntry(MessagingServiceInfo messagingServiceInfo)
    {
        if (messagingServiceInfo instanceof TopicMessagingServiceInfo) {
            return Optional.ofNullable(topicServiceList.get(messagingServiceInfo));
        }
        else if (messagingServiceInfo instanceof QueueMessagingServiceInfo) {
            return Optional.ofNullable(queueServiceList.get(messagingServiceInfo));
        }
        return Optional.empty();
    }

    Optional<TopicMessagingServiceInfo> getWatchlistEntry(TopicMessagingServiceInfo topicInfo)
    {
        return Optional.ofNullable(topicServiceList.get(topicInfo));
    }

    Optional<QueueMessagingServiceInfo> getWatchlistEntry(QueueMessagingServiceInfo queueInfo)
    {
        return Optional.ofNullable(queueServiceList.get(queueInfo));
    }

    Collection<TopicMessagingServiceInfo> getTopicServices()
    {
        // Returns the map's live values view, not a copy.
        return topicServiceList.values();
    }

    Collection<QueueMessagingServiceInfo> getQueueServices()
    {
        return queueServiceList.values();
    }

    Collection<TopicMessagingServiceInfo> getAndRemoveTopicServices()
    {

        ArrayList<TopicMessagingServiceInfo> theList = new ArrayList<>();
        // ArrayList.add always returns true, so removeIf removes every value it copies into the
        // list.
        topicServiceList.values().removeIf(theList::add);
        return theList;
    }

    Collection<QueueMessagingServiceInfo> getAndRemoveQueueServices()
    {

        ArrayList<QueueMessagingServiceInfo> theList = new ArrayList<>();
        queueServiceList.values().removeIf(theList::add);
        return theList;
    }

}
