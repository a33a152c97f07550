/*
 * Groups a service's name and id with the names of its field and enum dictionaries and the
 * DataDictionary that holds them. Every field can be changed later through its setter, so an
 * instance may be built first and filled in afterwards.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataDictionary;

/**
 * Encapsulates UPA dictionary related information
 */
public class FrameworkDictionaryInfo
{
	private String _fieldsName = "";
	private String _enumsName = "";
	/**
	 * Each instance starts with a fresh dictionary from CodecFactory; the five-argument
	 * constructor replaces it, while the other two constructors keep it.
	 */
	private DataDictionary _dictionary = CodecFactory.createDataDictionary();
	private String serviceName;
	/**
	 * Boxed, so it stays null after the no-argument constructor; the constructors' int argument is
	 * autoboxed when assigned.
	 */
	private Integer serviceId;

	/**
	 * Leaves the service name and id null, the two names empty and the fresh dictionary in place.
	 */
	public FrameworkDictionaryInfo(){}

	public FrameworkDictionaryInfo(String serviceName, int serviceId, String fieldsName, String enumsName, DataDictionary dictionary)
	{
		this.serviceName = serviceName;
		this.serviceId = serviceId;
		_fieldsName = fieldsName;
		_enumsName = enumsName;
		_dictionary = dictionary;
	}
	
	/**
	 * Keeps the dictionary created by the field initializer, which callers can replace through
	 * setDictionary.
	 */
	public FrameworkDictionaryInfo(String serviceName, int serviceId, String fieldsName, String enumsName)
	{
        this.serviceName = serviceName;
        this.serviceId = serviceId;

        _fieldsName = fieldsName;
        _enumsName = enumsName;
	}

    public Integer getServiceId()
    {
        return serviceId;
    }

    public void setServiceId(Integer serviceId)
    {
        this.serviceId = serviceId;
    }

	public String getFieldsName()
	{
		return _fieldsName;
	}
	
	public void setFieldsName(String aFieldsName)
	{
		_fieldsName = aFieldsName;
	}
	
	public String getEnumsName()
	{
		return _enumsName;
	}
	
	public void setEnumsName(String anEnumsName)
	{
		_enumsName = anEnumsName;
	}
	
	public DataDictionary getDictionary()
	{
		return _dictionary;
	}
	
	public void setDictionary(DataDictionary dictionary)
	{
		_dictionary = dictionary;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * Prints the names and the dictionary but leaves out the service name and id.
	 */
	@Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("_fieldsName", _fieldsName)
                .add("_enumsName", _enumsName)
                .add("_dictionary", _dictionary)
                .toString();
    }
}
