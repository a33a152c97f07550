package com.dortevan.upa.fdm.dictionary;

import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.StateCodes;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.rdm.Dictionary;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryRefresh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encodes messages that are related to the fix message dictionaries.
 */
public class DataDictionaryMessageEncoder
{
    private final DataDictionaryManager dictionary;
    private final DictionaryRefresh dictionaryResponse = (DictionaryRefresh) DictionaryMsgFactory.createMsg();
    private final Logger logger = LoggerFactory.getLogger(DataDictionaryMessageEncoder.class);

    /**
     * Instantiates a new data dictionary message encoder.
     *
     * @param dictionary the dictionary manager
     */
    public DataDictionaryMessageEncoder(DataDictionaryManager dictionary)
    {
        this.dictionary = dictionary;
        dictionaryResponse.rdmMsgType(DictionaryMsgType.REFRESH);
    }

    /**
     * Creates a dictionary Response that contains the field descriptions.
     * The provided encodeIter will be populated on a successful return.
     *
     * @param streamid   the stream id
     * @param serviceId  the service id
     * @param encodeIter the encode iter
     * @throws FixDomainException if encoding fails
     */
    public synchronized void createFieldDictionaryResponse(int streamid, int serviceId, EncodeIterator encodeIter) throws FixDomainException
    {
        dictionaryResponse.rdmMsgType(DictionaryMsgType.REFRESH);
        dictionaryResponse.clear();
        dictionaryResponse.streamId(streamid);
        dictionaryResponse.applyHasInfo();
        dictionaryResponse.applySolicited();
        dictionaryResponse.applyRefreshComplete();

        dictionaryResponse.dictionaryType(Dictionary.Types.FIELD_DEFINITIONS);
        dictionaryResponse.dictionary(dictionary.getDictionary());
        dictionaryResponse.serviceId(serviceId);

        dictionaryResponse.state().streamState(StreamStates.OPEN);
        dictionaryResponse.state().dataState(DataStates.OK);
        dictionaryResponse.state().code(StateCodes.NONE);
        dictionaryResponse.state().text().data("Field Dictionary Refresh");
        dictionaryResponse.verbosity(7);
        dictionaryResponse.dictionaryName().data(dictionary.getFieldsDictionaryName());

        int ret = dictionaryResponse.encode(encodeIter);
        if (ret < CodecReturnCodes.SUCCESS)
        {
            logger.error("DataDictionaryMessageEncoder: Fields Dictionary encode failed with return code: {}", CodecReturnCodes.toString(ret));
            throw new FixDomainException("DataDictionaryMessageEncoder: Fields Dictionary encode failed with return code: " + CodecReturnCodes.toString(ret));
        }
    }

    /**
     * Creates a dictionary Response that contains the enum descriptions.
     * The provided encodeIter will be populated on a successful return.
     *
     * @param streamid   the stream id
     * @param serviceId  the service id
     * @param encodeIter the encode iter
     * @throws FixDomainException if encoding fails
     */
    public synchronized void createEnumTypeDictionaryResponse(int streamid, int serviceId, EncodeIterator encodeIter) throws FixDomainException
    {
        dictionaryResponse.rdmMsgType(DictionaryMsgType.REFRESH);
        dictionaryResponse.clear();
        dictionaryResponse.streamId(streamid);
        dictionaryResponse.applyHasInfo();
        dictionaryResponse.dictionaryType(Dictionary.Types.ENUM_TABLES);
        dictionaryResponse.dictionary(dictionary.getDictionary());
        dictionaryResponse.verbosity(7);
        dictionaryResponse.serviceId(serviceId);
        dictionaryResponse.dictionaryName().data(dictionary.getEnumDictionaryName());
        dictionaryResponse.applySolicited();
        dictionaryResponse.applyRefreshComplete();
        dictionaryResponse.state().streamState(StreamStates.OPEN);
        dictionaryResponse.state().dataState(DataStates.OK);
        dictionaryResponse.state().code(StateCodes.NONE);
        dictionaryResponse.state().text().data("Enum Type Dictionary Refresh");

        int ret = dictionaryResponse.encode(encodeIter);
        if (ret < CodecReturnCodes.SUCCESS)
        {
            logger.error("DataDictionaryMessageEncoder: Enum encode failed with return code: {}", CodecReturnCodes.toString(ret));
            throw new FixDomainException("DataDictionaryMessageEncoder: Enum encode failed with return code: " + CodecReturnCodes.toString(ret));
        }
    }
}
