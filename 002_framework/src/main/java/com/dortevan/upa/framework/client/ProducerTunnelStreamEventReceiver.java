package com.dortevan.upa.framework.client;

import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.framework.events.ProducerTunnelStreamInfo;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.dortevan.upa.framework.events.TunnelStreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

/**
 * Provider-side interface for receiving tunnel stream events.
 * <p>
 * Calls back tunnel stream application on tunnel stream and sub-stream events.
 */
public interface ProducerTunnelStreamEventReceiver {

    /**
     * Tunnel stream request received from a consumer.
     *
     * @param streamInfo streamInfo
     */
    void openTunnelStream(ProducerTunnelStreamInfo streamInfo);

    /**
     * Sub-stream message received from a consumer.
     *
     * @param subStreamInfo contains the tunnel stream and sub-stream information
     * @param rsslMsg an RSSL message
     * @param dIter the decode iterator used to decode the incoming RSSL message
     * @throws FrameworkException indicates a processing error
     */
    void processTunnelMessage(SubStreamInfo subStreamInfo, Msg rsslMsg, DecodeIterator dIter) throws FrameworkException;

    /**
     * Sub-stream request received from a consumer.
     *
     * @param subStreamInfo contains the tunnel stream and sub-stream information
     */
    void processSubStreamRequest(SubStreamInfo subStreamInfo);

    /**
     * Dispatches an event for the given tunnel stream.
     *
     * @param streamInfo information about the tunnel stream
     */
    void dispatchEvent(TunnelStreamInfo streamInfo);

    /**
     * Dispatches an event for the given sub-stream.
     *
     * @param subStreamInfo contains the tunnel stream and sub-stream information
     */
    void dispatchEvent(SubStreamInfo subStreamInfo);

    /**
     * Sets the application's tunnel stream event handler.
     *
     * @param tunnelStreamHandler the application's ProducerTunnelStreamHandler to use
     */
    void setTunnelStreamHandler(ProducerTunnelStreamHandler tunnelStreamHandler);

}
