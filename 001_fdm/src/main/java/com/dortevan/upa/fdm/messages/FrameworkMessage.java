/*
 * Base state shared by framework messages: routing names, a possible-duplicate flag, queue depth,
 * container type, time to live, and the stream properties that supply the stream, domain and
 * service ids. Subclasses supply getName and getBufferSize. A static DataDictionaryManager is
 * shared by every message, and attribute storage is created only when it is first needed.
 */
package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;

import java.util.Optional;

/**
 * Base message object that is extended for all framework messages.
 */
public abstract class FrameworkMessage {
    private String sourceName;
    private String destinationName;
    private boolean possDupe = false;
    private int queueDepth = 0;

    /**
     * Defaults to DataTypes.FIELD_LIST; subclasses with other payloads set their own type, as
     * GenericJsonMessage does with OPAQUE.
     */
    private int containerType = DataTypes.FIELD_LIST;
    /**
     * Stays -1 until setTimeToLive is called; the value is stored and returned as given.
     */
    private long timeToLive = -1;
    /**
     * Null when the no-argument constructor is used and setStreamProperties has not been called.
     */
    UPAStreamProperties streamProperties;

    /**
     * Static, so setDataDictionary replaces the manager for all messages at once, not just for
     * one.
     */
    protected static DataDictionaryManager dataDictionaryManager;
    /**
     * Null until an attribute is added or a container is set; hasMessageAttributes and
     * getMessageAttribute rely on that null.
     */
    protected MessageAttributeContainer messageAttributeContainer;

    public FrameworkMessage() {
    }

    public FrameworkMessage(UPAStreamProperties streamProperties) {
        this.streamProperties = streamProperties;
    }

    public static void setDataDictionary(DataDictionaryManager dataDictionary) {
        FrameworkMessage.dataDictionaryManager = dataDictionary;
    }

    public static DataDictionaryManager getDataDictionaryManager() {
        return dataDictionaryManager;
    }

    public abstract String getName();

    public abstract int getBufferSize();

    public int getQueueDepth() {
        return this.queueDepth;
    }

    public void setQueueDepth(int queueDepth) {
        this.queueDepth = queueDepth;
    }

    public int getContainerType() {
        return this.containerType;
    }

    public void setContainerType(int containerType) {
        this.containerType = containerType;
    }

    public long getTimeToLive() {
        return this.timeToLive;
    }

    public void setTimeToLive(long timeout) {
        this.timeToLive = timeout;
    }

    public boolean isPossDupe() {
        return this.possDupe;
    }

    public void setPossDupe(boolean possDupe) {
        this.possDupe = possDupe;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public void setSourceName(String name) {
        this.sourceName = name;
    }

    public String getDestinationName() {
        return this.destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public UPAStreamProperties getStreamProperties() {
        return this.streamProperties;
    }

    public void setStreamProperties(UPAStreamProperties streamProperties) {
        this.streamProperties = streamProperties;
    }

    public int getStreamId() {
        // Without stream properties this gives -1.
        if (streamProperties != null) {
            return this.streamProperties.getStreamId();
        } else {
            return -1;
        }
    }

    /**
     * Needs streamProperties set: unlike getStreamId there is no fallback here or in getServiceId,
     * so a null reference throws NullPointerException.
     */
    public int getMessageDomain() {
        return streamProperties.getMessageDomain();
    }

    public int getServiceId() {
        return streamProperties.getServiceId();
    }

    /**
     * Each add method calls this first, so the container exists only once an attribute is added.
     */
    private void initializeAttributes() {
        if (messageAttributeContainer == null) {
            messageAttributeContainer = new MessageAttributeContainer();
        }
    }

    public void addMessageAttribute(MessageAttribute messageAttribute) {
        initializeAttributes();
        messageAttributeContainer.addAttribute(messageAttribute);
    }

    public void addStringMessageAttribute(String key, String value) {
        initializeAttributes();
        messageAttributeContainer.setAttribute(key, value);
    }

    public void addLongMessageAttribute(String key, long value) {
        initializeAttributes();
        messageAttributeContainer.setAttribute(key, value);
    }

    public void addBufferMessageAttribute(String key, Buffer value) {
        initializeAttributes();
        messageAttributeContainer.setAttribute(key, value);
    }

    /**
     * A lookup never creates the container; when there is none, the result is empty.
     */
    public Optional<MessageAttribute> getMessageAttribute(String key) {
        if (messageAttributeContainer != null) {
            return messageAttributeContainer.getAttribute(key);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Stores the given container itself, not a copy; passing null returns the message to having no
     * attributes.
     */
    public void setMessageAttributes(MessageAttributeContainer messageAttributes) {
        messageAttributeContainer = messageAttributes;
    }

    public Optional<MessageAttributeContainer> getMessageAttributes() {
        return Optional.ofNullable(messageAttributeContainer);
    }

    public boolean hasMessageAttributes() {
        return messageAttributeContainer != null;
    }
}
