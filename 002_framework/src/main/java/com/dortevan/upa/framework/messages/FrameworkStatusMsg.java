package com.dortevan.upa.framework.messages;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.MsgKey;
import com.dortevan.upa.codec.State;
import com.dortevan.upa.codec.StatusMsg;

import java.util.Optional;

/**
 * A class used to represent an status message 
 * This class provides the wrapper API to decode/encode the
 * status message. 
 */
public class FrameworkStatusMsg
{
	private final State _state;
	private long _filter;
	private int _serviceId;
	private int _flags;
	private int _streamId;
	private Buffer _userName;
	private int _userNameType;
	private int _domain;
	private boolean _private = false;
	private final StatusMsg _statusMsg = (StatusMsg)CodecFactory.createMsg();

	/*
	 * Flags of the message. For internal use only.
	 */	
	/**
	 * No flags set.
	 */
	public static final int NONE =  0x00000000;
	
	private static final int HAS_USERNAME =  0x00000002;
	private static final int HAS_USERNAME_TYPE =  0x00000004;
	private static final int HAS_FILTER =  0x00000008;
	private static final int HAS_SERVICE_ID =  0x00000010;
	
	/**
	 * Instantiates a new status message.
	 */
	public FrameworkStatusMsg()
	{
		_state = CodecFactory.createState();
		_userName = CodecFactory.createBuffer();
	}

	/**
	 * Clear.
	 */
	public void clear()
	{
		_serviceId = 0;
		_filter = 0;
		_flags = 0;
		_private = false;
		// A fresh buffer is assigned rather than the old one being cleared, so a buffer returned
		// earlier by getUserName keeps its contents.
		_userName = CodecFactory.createBuffer();
		_state.clear();
	}

	/**
	 * Sets the flags.
	 *
	 * @param flags the new flags
	 */
	public void setFlags(int flags)
	{
		_flags = flags;
	}

	/**
	 * Returns flags of the message.
	 *
	 * @return flags
	 */
	public int getFlags()
	{
		return _flags;
	}
	
	/**
	 * Gets the stream id.
	 *
	 * @return the stream id
	 */
	public int getStreamId()
	{
		return _streamId;
	}

	/**
	 * Sets the stream id.
	 *
	 * @param streamId the new stream id
	 */
	public void setStreamId(int streamId)
	{
		_streamId = streamId;
	}
		
	/**
	 * Marks the message as having a filter.
	 */
	public void applyHasFilter()
	{
		_flags |= HAS_FILTER;
	}
	
	/**
	 * Check has filter.
	 *
	 * @return true, if successful
	 */
	public boolean checkHasFilter()
	{
		return (_flags & HAS_FILTER) != 0;
	}
	
	/**
	 * Marks the message as having a service id.
	 */
	public void applyHasServiceId()
	{
		_flags |= HAS_SERVICE_ID;
	}

	/**
	 * Check has service info.
	 *
	 * @return true, if successful
	 */
	public boolean checkHasServiceId()
	{
		return (_flags & HAS_SERVICE_ID) != 0;
	}
	
	/**
	 * Check has state.
	 *
	 * @return true, if the message has state
	 */
	public boolean checkHasState()
	{
		// Bit 0x20 marks the state; it must differ from the named HAS_ bits, and checkHasState and
		// applyHasState must use the same value.
		return (_flags & 0x20) != 0;
	}
	
	/**
	 * Marks the message as having a state.
	 */
	public void applyHasState()
	{
		_flags |= 0x20;
	}
	
	/**
	 * Marks the message as having a user name.
	 */
	public void applyHasUserName()
	{
		_flags |= HAS_USERNAME;
	}

	/**
	 * Check has user name.
	 *
	 * @return true, if successful
	 */
	public boolean checkHasUserName()
	{
		return (_flags & HAS_USERNAME) != 0;
	}

	/**
	 * Returns the user name.
	 *
	 * @return the user name
	 */
	public Optional<Buffer> getUserName()
	{
		return Optional.ofNullable(_userName);
	}

	/**
	 * Sets the user name.
	 *
	 * @param userName the new user name
	 */
	public void setUserName(Buffer userName)
	{
		// A null name leaves the current name unchanged. This does not set HAS_USERNAME; call
		// applyHasUserName or encode skips the name.
		if (userName != null)
		{
			_userName.data(userName.data(), userName.position(), userName.length());
		}
	}
	
	/**
	 * Sets the user name.
	 *
	 * @param userName the new user name
	 */
	public void setUserName(String userName)
	{
		if (userName != null)
		{
			_userName.data(userName);
		}
	}

	/**
	 * Returns the user name type.
	 *
	 * @return the user name type
	 */
	public int getUserNameType()
	{
		return _userNameType;
	}

	/**
	 * Sets the user name type.
	 *
	 * @param nameType the new user name type
	 */
	public void setUserNameType(int nameType)
	{
		_userNameType = nameType;
	}

	/**
	 * Check whether the user name type is set.
	 *
	 * @return true, if successful
	 */
	public boolean checkHasUserNameType()
	{
		return (_flags & HAS_USERNAME_TYPE) != 0;
	}

	/**
	 * Marks the message as having a user name type.
	 */
	public void applyHasUserNameType()
	{
		_flags |= HAS_USERNAME_TYPE;
	}

	/**
	 * Returns the filter.
	 *
	 * @return the filter
	 */
	public long getFilter()
	{
		return _filter;
	}

	/**
	 * Sets the filter.
	 *
	 * @param filter the new filter
	 */
	public void setFilter(long filter)
	{
		_filter = filter;
	}
	
	/**
	 * Sets the service id.
	 *
	 * @param serviceId the new service id
	 */
	public void setServiceId(int serviceId)
	{
		_serviceId = serviceId;
	}
	
	/**
	 * Returns the service id.
	 *
	 * @return the service id
	 */
	public int getServiceId()
	{
		return _serviceId;
	}

	/**
	 * Returns the state.
	 *
	 * @return the status
	 */
	public State getState()
	{
		return _state;
	}

	/**
	 * Sets this message as a private stream.
	 */
	public void setPrivateStream() 
	{
		_private = true;
	}
	
	/**
	 * Check if this message is on a private stream.
	 * 
	 * @return true if the message is on a private stream
	 */
	public boolean isPrivate()
	{
		return _private;
	}

	/**
	 * Sets the domain.
	 *
	 * @param aDomain the new domain
	 */
	public void setDomain(int aDomain)
	{
		_domain = aDomain;
	}

	/**
	 * Encodes the status message.
	 *
	 * @param encodeIter the encode iterator
	 */
	public void encode(EncodeIterator encodeIter)
	{
		// The one StatusMsg is reused for every encode, so it is cleared first to keep key fields
		// and flags from a previous encode out of this one.
		_statusMsg.clear();
		_statusMsg.streamId(_streamId);
		_statusMsg.containerType(DataTypes.NO_DATA);
		_statusMsg.msgClass(MsgClasses.STATUS);

		// set-up message
		_statusMsg.domainType(_domain);
		
		if (checkHasFilter())
		{
			// Filter, service id and name each request the key; repeating applyHasMsgKey is
			// harmless, and no key is written when none of them is flagged.
			_statusMsg.applyHasMsgKey();
			
			_statusMsg.msgKey().applyHasFilter();
			_statusMsg.msgKey().filter(_filter);
		}
		
		if(checkHasServiceId())
		{
			_statusMsg.applyHasMsgKey();

			_statusMsg.msgKey().applyHasServiceId();
			_statusMsg.msgKey().serviceId(_serviceId);
		}
		
		if (checkHasState())
		{
			_statusMsg.applyHasState();
			_statusMsg.state().dataState(_state.dataState());
			_statusMsg.state().streamState(_state.streamState());
			_statusMsg.state().code(_state.code());
			_statusMsg.state().text(_state.text());
		}
		
		if(checkHasUserName())
		{
			_statusMsg.applyHasMsgKey();
			_statusMsg.msgKey().applyHasName();
			_statusMsg.msgKey().name(_userName);

			// The name type is written only together with a name; HAS_USERNAME_TYPE alone has no
			// effect.
			if(checkHasUserNameType())
			{
				_statusMsg.msgKey().applyHasNameType();
				_statusMsg.msgKey().nameType(_userNameType);
			}
		}
		
		if (_private)
		{
			_statusMsg.applyPrivateStream();
		}
		
		// Only fields whose flag is set are written; setters such as setFilter, setServiceId and
		// state() never set flags themselves.
		_statusMsg.encode(encodeIter);
	}
	
	/**
	 * Decodes a status message.
	 *
	 * @param dIter the decode iterator
	 * @param msg the message to be decoded
	 */
	public void decode(DecodeIterator dIter, Msg msg)
	{
		// Clearing first drops the flags of any earlier decode, so a field from the previous
		// message is never reported as present. A message that is not a status message returns
		// right after the clear, with no flags set.
		clear();
		if(msg.msgClass() != MsgClasses.STATUS)
			return;
		
		_streamId = msg.streamId();
		
		StatusMsg statusMsg = (StatusMsg) msg;

		if(statusMsg.checkHasState())
		{
			_state.code(statusMsg.state().code());
			_state.streamState(statusMsg.state().streamState());
			_state.dataState(statusMsg.state().dataState());
			// An empty text is not copied, so the state text stays as clear() left it.
			if (statusMsg.state().text().length() > 0)
			{
				Buffer buf = statusMsg.state().text();
				_state.text().data(buf.data(),buf.position(), buf.length());
			}
			applyHasState();
		}
		
		// check if private stream
		_private = statusMsg.checkPrivateStream(); 

		// A status message may carry no key; then filter, service id and name all stay unset.
		MsgKey key = msg.msgKey();

		if (key != null)
		{
			if (key.checkHasFilter())
			{
				applyHasFilter();
				_filter = key.filter();
			}
			
			if(key.checkHasServiceId())
			{
				applyHasServiceId();
				_serviceId = key.serviceId();
			}
			
			if(key.checkHasName())
			{
				applyHasUserName();
				Buffer name = key.name();
				_userName.data(name.data(), name.position(), name.length());
				
				// The name type is read only when a name is present, matching how encode writes
				// it.
				if(key.checkHasNameType())
				{
					applyHasUserNameType();
					_userNameType = key.nameType();
				}
			}
		}
	}

	/**
	 * Sets the state.
	 *
	 * @param state the new state
	 */
	public void state(State state)
	{
		// The fields are copied into this message's own state; HAS state is not set here, so call
		// applyHasState for encode to include them.
		_state.streamState(state.streamState());
		_state.dataState(state.dataState());
		_state.code(state.code());
		_state.text(state.text());
	}
}
