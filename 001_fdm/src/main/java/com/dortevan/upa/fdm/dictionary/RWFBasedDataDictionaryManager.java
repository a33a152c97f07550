/*
 * Loads the field and enum dictionaries, sent as RWF dictionary refresh messages, into the
 * inherited dictionary and records which of the two parts decoded successfully.
 * processDictionaryMessage decodes a raw Msg with the caller's iterator into a reused
 * DictionaryRefresh. processDictionaryRefresh takes a refresh that is already decoded and points
 * its own iterator at the data body. Both pick the decoder by dictionary type, set the matching
 * flag and then call cacheMessageTypeInfo. dictionariesReady turns true only once both flags are
 * set, and resetDictionaries clears the dictionary and both flags so loading can start again.
 */
package com.dortevan.upa.fdm.dictionary;

import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.rdm.Dictionary;
import com.dortevan.upa.transport.TransportFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgFactory;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsgType;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryRefresh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RWFBasedDataDictionaryManager extends DataDictionaryManager{

	private final Logger logger = LoggerFactory.getLogger(RWFBasedDataDictionaryManager.class);
	/**
	 * Reused for every call to processDictionaryMessage; the constructor fixes its message type to
	 * REFRESH before any decode.
	 */
	private final DictionaryRefresh dictionaryRefresh = (DictionaryRefresh)DictionaryMsgFactory.createMsg();
	/**
	 * Each flag holds the result of the latest decode of its dictionary type, so a later failed
	 * decode of that type sets it back to false.
	 */
	private boolean fieldDictionaryReceived = false;
	private boolean enumDictionaryReceived = false;
	/**
	 * Owned by this instance and used only by processDictionaryRefresh, which rebinds it to each
	 * refresh's data body.
	 */
	private final DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();

	public RWFBasedDataDictionaryManager() {
		dictionaryRefresh.rdmMsgType(DictionaryMsgType.REFRESH);
		// Starts the inherited dictionary empty, so the first field and enum decodes load into a
		// clean dictionary.
		dictionary.clear();
	}

	@Override
	public boolean dictionariesReady() {
		return fieldDictionaryReceived && enumDictionaryReceived;
	}

	@Override
	public void resetDictionaries() {
		dictionary.clear();
		fieldDictionaryReceived = false;
		enumDictionaryReceived = false;
	}

	public boolean processDictionaryMessage(final Msg aMsg, final DecodeIterator decodeIter) {
		final com.dortevan.upa.transport.Error error = TransportFactory.createError();
		int ret;
		// Clearing drops flags and values left by the previous message before this one is decoded
		// into the same object.
		dictionaryRefresh.clear();
		dictionaryRefresh.decode(decodeIter, aMsg);
		// The dictionary type comes from the info element, so without it the message cannot be
		// sent to either decoder.
		if (dictionaryRefresh.checkHasInfo()) {
			// 1 = field definitions, 2 = enum tables; 7 = verbose decoding
			switch (dictionaryRefresh.dictionaryType()) {
				case Dictionary.Types.FIELD_DEFINITIONS:
					ret = dictionary.decodeFieldDictionary(decodeIter, 7, error);
					fieldDictionaryReceived= ret == CodecReturnCodes.SUCCESS;
					break;
				case Dictionary.Types.ENUM_TABLES:
					ret = dictionary.decodeEnumTypeDictionary(decodeIter, 7, error);
					enumDictionaryReceived = ret == CodecReturnCodes.SUCCESS;
					break;
				default:
					logger.error("Received unexpected dictionary message on stream {} ", aMsg.streamId());
					return false;
			}
			// Only a recognised type reaches this check, so ret is always set here.
			if (ret != CodecReturnCodes.SUCCESS) {
				logger.error("Error decoding dictionary message! {} {} {} ", ret, error.errorId(), error.text());
				return false;
			}
			logger.debug("Successfully processed dictionary message. Fields "+fieldDictionaryReceived+" Enums: "+enumDictionaryReceived);

		} else {
			logger.error("Dictionary Image is missing data. We have a problem.");
			return false;
		}

		logger.error("Got all of our stuff. Caching message types now.");
		// Runs after each successful part, so a full load of field and then enum dictionaries
		// rebuilds the cache twice.
		cacheMessageTypeInfo();
		return true;
	}

	public void processDictionaryRefresh(final DictionaryRefresh dictionaryRefresh){
		final com.dortevan.upa.transport.Error error = TransportFactory.createError();
		int ret;
		// The iterator is shared across calls, so it is cleared before it is bound to the new data
		// body.
		decodeIterator.clear();

		//set-up message decoding
		decodeIterator.setBufferAndRWFVersion(dictionaryRefresh.dataBody(), Codec.majorVersion(), Codec.minorVersion());
		if (dictionaryRefresh.checkHasInfo()) {
			// 1 = field definitions, 2 = enum tables; 7 = verbose decoding
			switch (dictionaryRefresh.dictionaryType()) {
				case Dictionary.Types.FIELD_DEFINITIONS:
					ret = dictionary.decodeFieldDictionary(decodeIterator, 7, error);
					fieldDictionaryReceived= ret == CodecReturnCodes.SUCCESS;
					break;
				case Dictionary.Types.ENUM_TABLES:
					ret = dictionary.decodeEnumTypeDictionary(decodeIterator, 7, error);
					enumDictionaryReceived = ret == CodecReturnCodes.SUCCESS;
					break;
				default:
					logger.error("Received unexpected dictionary message on stream {} ", dictionaryRefresh.streamId());
					return;
			}
			if (ret != CodecReturnCodes.SUCCESS) {
				logger.error("Error decoding dictionary message! {} {} {} ", ret, error.errorId(), error.text());
				return;
			}
		} else {
			logger.error("Dictionary Image is missing data. We have a problem.");
		}

		logger.error("Got all of our stuff. Caching message types now.");
		cacheMessageTypeInfo();
	}

}
