/* Stand-in for the UPA library (written from the project's calls): base of login-domain messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.login;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;

/**
 * A login message; its kind is {@link #rdmMsgType()}.
 */
public interface LoginMsg
{
    /** @return the kind of message */
    LoginMsgType rdmMsgType();

    /** @param type the kind of message */
    void rdmMsgType(LoginMsgType type);

    /** @return the stream id */
    int streamId();

    /** @param id the stream id */
    void streamId(int id);

    /** Resets every field except the kind. */
    void clear();

    /**
     * Encodes the message as a codec message of the login domain.
     *
     * @param it the encode iterator
     * @return a CodecReturnCodes value
     */
    int encode(EncodeIterator it);

    /**
     * Fills this message from a decoded codec message; the iterator is positioned at its payload.
     *
     * @param it  the iterator the message was decoded with
     * @param msg the decoded message
     * @return a CodecReturnCodes value
     */
    int decode(DecodeIterator it, Msg msg);

    /**
     * Login attributes: application name and id, position, single open.
     */
    class Attrib
    {
        final Buffer applicationName = CodecFactory.createBuffer();
        final Buffer applicationId = CodecFactory.createBuffer();
        final Buffer position = CodecFactory.createBuffer();
        boolean hasApplicationName;
        boolean hasApplicationId;
        boolean hasPosition;
        boolean hasSingleOpen;
        long singleOpen;

        void clear()
        {
            applicationName.clear();
            applicationId.clear();
            position.clear();
            hasApplicationName = false;
            hasApplicationId = false;
            hasPosition = false;
            hasSingleOpen = false;
            singleOpen = 0;
        }

        /** Marks the application name as present. */
        public void applyHasApplicationName()
        {
            hasApplicationName = true;
        }

        /** @return the application name */
        public Buffer applicationName()
        {
            return applicationName;
        }

        /** Marks the application id as present. */
        public void applyHasApplicationId()
        {
            hasApplicationId = true;
        }

        /** @return the application id */
        public Buffer applicationId()
        {
            return applicationId;
        }

        /** Marks the position as present. */
        public void applyHasPosition()
        {
            hasPosition = true;
        }

        /** @return the position */
        public Buffer position()
        {
            return position;
        }

        /** Marks single open as present. */
        public void applyHasSingleOpen()
        {
            hasSingleOpen = true;
        }

        /** @param value the single open mode */
        public void singleOpen(long value)
        {
            singleOpen = value;
        }
    }

    /**
     * Features a provider supports.
     */
    class Features
    {
        boolean hasSupportBatchRequests;
        long supportBatchRequests;

        void clear()
        {
            hasSupportBatchRequests = false;
            supportBatchRequests = 0;
        }

        /** Marks batch request support as present. */
        public void applyHasSupportBatchRequests()
        {
            hasSupportBatchRequests = true;
        }

        /** @param value batch request support */
        public void supportBatchRequests(long value)
        {
            supportBatchRequests = value;
        }
    }
}
