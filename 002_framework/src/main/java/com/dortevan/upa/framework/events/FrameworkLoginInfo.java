/*
 * Holds a login identifier, a stream id and whether the login is a request or a response, all of
 * which can be changed through setters.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;

/**
 * Encapsulates Login information
 */
public class FrameworkLoginInfo
{
	/**
	 * The only constructor assigns all three fields, so these initial values are overwritten
	 * before any read.
	 */
	private String _loginID = "";
	private int _streamId = -1;
	private LoginType _type = LoginType.REQUEST;
	
	public enum LoginType
	{
		REQUEST,
		RESPONSE;
	};
	
	public FrameworkLoginInfo(String loginID, int streamId, LoginType type)
	{
		_loginID = loginID;
		_streamId = streamId;
		_type = type;
	}
	
	public LoginType getType()
	{
		return _type;
	}

	public void setType(LoginType aType)
	{
		_type = aType;
	}
	
	public String getLoginID()
	{
		return _loginID;
	}
	
	public void setLoginID(String loginID)
	{
		_loginID = loginID;
	}

	public int getStreamId()
	{
		return _streamId;
	}

	public void setStreamId(int id)
	{
		_streamId = id;
	}

	@Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("_loginID", _loginID)
                .add("_streamId", _streamId)
                .add("_type", _type)
                .toString();
    }
}
