/*
 * Represents a routable FIX message whose fields are held as an RWF-encoded buffer. Callers build
 * one with beginFixMessage, any number of putTag calls and commitFixMessage, all on the same
 * thread, because the per-thread FixToRWFEncoder keeps the in-progress state. The message passes
 * itself to the encoder as its FixEncodeReceiver, and processFixField keeps the header values it
 * is given. getMessage decodes the buffer back through one decoder shared by every instance. The
 * static encoder, decoder and dictionary must be set through setDataDictionary before any
 * encoding, decoding or deserialising.
 */
package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.decoders.RWFToFixDecoder;
import com.dortevan.upa.fdm.decoders.RoutableFixMessageDecoder;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;
import com.dortevan.upa.fdm.encoders.DateTimeParser;
import com.dortevan.upa.fdm.encoders.FixEncodeReceiver;
import com.dortevan.upa.fdm.encoders.FixToRWFEncoder;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.encoders.RoutableFixMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutableFixMessage extends FrameworkMessage
    implements FixEncodeReceiver, RoutableMessage, Externalizable
{
    /**
     * Default for the OnBehalfOf IDs until a value is set or tag 115/116 is processed.
     */
    protected static final String NOT_AVAILABLE = "N/A";

    // a message is built over several calls (begin, putTag, commit), so each thread has its own encoder
    private static ThreadLocal<FixToRWFEncoder> encoder;
    /**
     * Null until setDataDictionary runs, and replaced on each later call; getMessage depends on
     * it.
     */
    private static RWFToFixDecoder decoder;


    /**
     * Replaced by beginFixMessage; setEncodedFixFields copies into it instead of replacing it.
     */
    private Buffer _encodedFixFields = CodecFactory.createBuffer();

    protected int _msgType;
    
    // populate this with the value from 49->115  --> tag "115" is "OnBehalfOfCompID"
    private String _onBehalfOfCompID = NOT_AVAILABLE;
    private final String _senderCompId = NOT_AVAILABLE;
    
    // populate this with the value from 50->116  --> tag "116" is "OnBehalfOfSubID"
    private String _onBehalfOfSubID = NOT_AVAILABLE;
    private final String _senderSubID = NOT_AVAILABLE;
    
    /**
     * Milliseconds since the epoch, taken from tag 52 or setTimeStamp and printed as UTC.
     */
    private long _sendingTime;
    

    /**
     * Extra bytes reserved beyond the FIX string length in beginFixMessage, and added again in
     * getBufferSize.
     */
    private final Integer MESSAGE_PADDING = 128;

    private static final Logger logger= LoggerFactory.getLogger(RoutableFixMessage.class);


    /**
     * A public no-argument constructor is required by Externalizable, so that readExternal can
     * fill a blank instance.
     */
    public RoutableFixMessage()
    {
        setContainerType(DataTypes.ELEMENT_LIST);

    }

    @Override
    public String getName() {
        // The name is the OnBehalfOfCompID, and writeExternal passes it to the encoder.
        return _onBehalfOfCompID;
    }

    @Override
    public void encodeAdditionalFields(RoutableFixMessageEncoder encoder) throws FixDomainException {

    }

    /**
     * Constructor for sub-classes.
     * 
     * @param streamProperties - provides the info needed to talk back to the system
     */
    public RoutableFixMessage( final UPAStreamProperties streamProperties )
    {
        super( streamProperties );
        setContainerType(DataTypes.ELEMENT_LIST);
    }
    
    /**
     * Constructor for subclasses.  Allows you to set the MsgType (tag 35->nnn) on the message
     * @param msgType the message type
     */
    public RoutableFixMessage( final int msgType )    
    {
        // No stream properties are passed to the superclass in this form.
        _msgType = msgType;
        setContainerType(DataTypes.ELEMENT_LIST);
    }

    /**
     * Constructor for sub-classes.
     * 
     * @param msgType the message type.
     * @param streamProperties the necessary stream properties.
     */
    public RoutableFixMessage( final int msgType, final UPAStreamProperties streamProperties )
    {
        super( streamProperties );
        _msgType = msgType;
        setContainerType(DataTypes.ELEMENT_LIST);
    }

    public static void setDataDictionary(DataDictionaryManager dictionary) {
        FrameworkMessage.setDataDictionary(dictionary);
        // withInitial builds an encoder lazily the first time each thread calls get; because a new
        // ThreadLocal replaces the old one, encoders built earlier on other threads are no longer
        // reached.
        encoder = ThreadLocal.withInitial(() -> new FixToRWFEncoder(dictionary));
        decoder = new RWFToFixDecoder(dictionary);
        // processFixField and readExternal read this static dictionary.
        dataDictionaryManager = dictionary;
    }

    public static void setDataDictionary(DataDictionaryManager dictionary, RuleProcessor ruleProcessor) {
        FrameworkMessage.setDataDictionary(dictionary);
        // Same as above, but the rule processor is also passed to the encoder and the decoder.
        encoder = ThreadLocal.withInitial(() -> new FixToRWFEncoder( dictionary, ruleProcessor ));
        decoder = new RWFToFixDecoder(dictionary, ruleProcessor);
        dataDictionaryManager = dictionary;
    }

    public boolean isReady() {
        // Checks only the encoder, which becomes non-null after either setDataDictionary overload
        // has run.
        return encoder != null;
    }

    public void beginFixMessage(final String fixString, final char separator) throws FixDomainException
    {
        int size = fixString.length();

        // A 200-character FIX string gets a 200 + 128 = 328 byte heap buffer.
        ByteBuffer bbuffer = ByteBuffer.allocate( size + MESSAGE_PADDING );

        // A fresh buffer per message means a previously returned buffer is not overwritten by the
        // new encode.
        _encodedFixFields = CodecFactory.createBuffer();
        _encodedFixFields.data(bbuffer);
        EncodeIterator eIter = CodecFactory.createEncodeIterator();
        // Uses the codec's current RWF version; getMessage and readExternal decode with the same
        // version.
        eIter.setBufferAndRWFVersion( _encodedFixFields, Codec.majorVersion(), Codec.minorVersion() );

        // Starts the encode on this thread's encoder; putTag and commitFixMessage must follow on
        // the same thread.
        encoder.get().startEncode(fixString,separator,eIter, this);
    }

    @Override
    public int getBufferSize()
    {
        // Sums the buffer capacity, both ID lengths, two "N/A" lengths and the padding, using
        // character counts; for example 328 + "ABC"(3) + 3 + "X"(1) + 3 + 128 = 466.
        return _encodedFixFields.capacity() + _onBehalfOfCompID.length() + RoutableFixMessage.NOT_AVAILABLE.length() + _onBehalfOfSubID.length()
            + RoutableFixMessage.NOT_AVAILABLE.length() + MESSAGE_PADDING;
    }
    
    public void putTag( int fid, String value) throws FixDomainException
    {
        // Appends to the message begun by beginFixMessage on the current thread.
        encoder.get().encodeField(fid,value);
    }

    public void putTag( int fid, long value) throws FixDomainException
    {
        encoder.get().encodeField(fid,value);
    }

    public void putTag( int fid, double value) throws FixDomainException
    {
        encoder.get().encodeField(fid,value);
    }
    
    public void commitFixMessage() throws FixDomainException
    {

        // Ends the encode so that _encodedFixFields holds the completed field list.
        encoder.get().finishEncode();
    }

    @Override
    public Buffer getEncodedFixFields() {
        return _encodedFixFields;
    }

    @Override
    public void setEncodedFixFields(Buffer encodedFixFields ) {
        // Sized to exactly the incoming length, with no padding, then filled by copying from the
        // argument.
        ByteBuffer bbuffer = ByteBuffer.allocate(encodedFixFields.length());
        _encodedFixFields.data(bbuffer);
        encodedFixFields.copy(_encodedFixFields);
    }

    public Optional<FixMessage> getMessage() {
        // Each call decodes the buffer again from the start with a new iterator.
        if (_encodedFixFields != null) {
            DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();
            decodeIterator.setBufferAndRWFVersion(_encodedFixFields, Codec.majorVersion(), Codec.minorVersion());

            // the decoder is shared by all messages, so decoding is serialised
            try {
                // Locks on the class object, because the decoder is a single static instance.
                synchronized (RoutableFixMessage.class) {
                    return decoder.decode(streamProperties, decodeIterator);
                }
            } catch (FixDomainException fde) {
                logger.error("Error decoding encoded tagMap: {}", fde.getMessage());
                // Decode failures are logged and turned into an empty result, so callers cannot
                // tell them apart from having no message.
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Accessor for onBehalfOfCompID which refers to tag 115 in the message header
     * 
     * @return onBehalfOfCompID
     */
    @Override
    public String getSenderCompID()
    {
        return _onBehalfOfCompID;
    }

    @Override
	public void setSenderCompID( final String senderCompID )
    {
        _onBehalfOfCompID = senderCompID;
    }

    /**
     * Accessor for onBehalfOfSubID which refers to tag 116 in the message header
     * 
     * @return onBehalfOfSubID
     */
    @Override
	public String getSenderSubID()
    {
        return _onBehalfOfSubID;
    }


    @Override
	public void setSenderSubID( final String senderSubID )
    {
        _onBehalfOfSubID = senderSubID;
    }

    @Override
    public boolean processFixField(int fid, String value) {
        switch ( fid )
        {

            case 35: //Tag 35-> nnn is the official name of the message
                // Tag 35 carries a text value that the dictionary maps to its enum number.
                _msgType = dataDictionaryManager.getEnumValue(35,value);
                break;

            case 52: //Sender Time
            	// Tag 52 is parsed into milliseconds since the epoch.
            	_sendingTime = DateTimeParser.getMillisSinceEpoch( value );
                break;


            case 115: // OnBehalfOfCompID
                _onBehalfOfCompID = value;
                break;

            case 116: // OnBehalfOfSubID
                _onBehalfOfSubID = value;
                break;

            // Every tag returns true; tags other than 35, 52, 115 and 116 are accepted without
            // changing anything.
            default:
                return true;

        }
        return true;
    }

    @Override
    public int getMessageType()
    {
        return _msgType;
    }

    @Override
    public void setMessageType( int messageType)
    {
        _msgType = messageType;
    }

    
    void appendToOutputString(StringBuilder out) {
        out.append( "|OnBehalfOfCompID=" ).append( _onBehalfOfCompID );
        out.append( "|OnBehalfOfSubID=" ).append( _onBehalfOfSubID );

        // A _sendingTime of 0 prints the start of the epoch in UTC.
        out.append( "|SendingTime=" ).append(new DateTime(_sendingTime, DateTimeZone.UTC));
    }

    @Override
    public long getTimeStamp() {
        return _sendingTime;
    }

    @Override
    public void setTimeStamp(long timeStamp) {
        _sendingTime = timeStamp;
    }

    /**
     * Named values are ignored by this class.
     */
    @Override
    public void setNamedValue(String name, long value) {

    }

    @Override
    public void setNamedValue(String name, Buffer value) {

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        try {
            // Uses the same size estimate that is written as the length prefix below, so the
            // reader allocates a matching array.
            ByteBuffer byteBuffer = ByteBuffer.allocate(getBufferSize());
            Buffer upaBuffer = CodecFactory.createBuffer();
            upaBuffer.data(byteBuffer);
            EncodeIterator encodeIterator = CodecFactory.createEncodeIterator();
            encodeIterator.setBufferAndRWFVersion(upaBuffer, Codec.majorVersion(), Codec.minorVersion());

            RoutableFixMessageEncoder encoder = new RoutableFixMessageEncoder();
            // Stub properties supply fixed stream details, because no live stream exists during
            // serialisation.
            encoder.encode(new StubStreamProperties(), getName(), this, FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION, encodeIterator);
            out.writeInt(getBufferSize());
            // Writes the whole array, including any unused space after the encoded bytes, so the
            // written length always equals the prefix.
            out.write(byteBuffer.array());
        }
        catch (FixDomainException e) {
            // Wraps the cause in an IOException to fit the Externalizable signatures.
            throw new IOException(e.getCause());
        }

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        try {
            int bufferSize = in.readInt();
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            // readFully blocks until exactly bufferSize bytes arrive, or throws at end of stream.
            in.readFully(byteBuffer.array());

            Buffer upaBuffer = CodecFactory.createBuffer();
            upaBuffer.data(byteBuffer);
            DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();
            decodeIterator.setBufferAndRWFVersion(upaBuffer, Codec.majorVersion(), Codec.minorVersion());

            // A new decoder is created per call from the static dictionary, so setDataDictionary
            // must already have run.
            RoutableFixMessageDecoder routableFixMessageDecoder = new RoutableFixMessageDecoder(dataDictionaryManager);
            Msg msg = CodecFactory.createMsg();
            // The message header is decoded first; the routable decoder then fills this instance
            // from the same iterator.
            msg.decode(decodeIterator);
            routableFixMessageDecoder.decode(this, msg, decodeIterator);
        }
        catch (FixDomainException e) {
            throw new IOException(e.getCause());
        }
    }

    /**
     * Gives fixed values (service 0, stream 1, the PIXL query domain) used only when writeExternal
     * encodes.
     */
    protected class StubStreamProperties implements UPAStreamProperties {
        @Override
        public int getServiceId() {
            return 0;
        }

        @Override
        public String getSourceName() {
            return "Source";
        }


        @Override
        public int getMessageDomain() {
            return FixDomainTypes.PIXL_QUERY_DOMAIN;
        }

        @Override
        public String getUserName() {
            return "User";
        }

        @Override
        public int getStreamId() {
            return 1;
        }
    }
}
