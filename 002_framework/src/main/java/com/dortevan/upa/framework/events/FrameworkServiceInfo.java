/*
 * Describes one upstream service: the domain ids it carries, a preferred domain, the names of its
 * field and enum dictionaries, its state, its source name and id, an optional data dictionary and
 * its channel info. A service is identified only by source name and service id, so equality and
 * hashing ignore domains, state and dictionary. The preferred domain starts at -1 and is filled in
 * by the first suitable addDomain call.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;
import com.dortevan.upa.codec.DataDictionary;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class FrameworkServiceInfo {

	public enum FrameworkServiceState {
		DOWN, UP, INITIAL_CONNECT, SHUTDOWN
	}

	/**
	 * getDomains hands out this list itself, so callers that add to it directly skip the
	 * preferred-domain logic in addDomain.
	 */
	private List<Integer> servicedomains = new ArrayList<>();
	private String fieldsName = "";
	private String enumsName = "";
	private FrameworkServiceState state = FrameworkServiceState.DOWN;
	private String sourceName = "";
    private int serviceId = 0;
    private DataDictionary dataDictionary = null;
    private ChannelInfo channelInfo;
    /**
     * -1 means no preferred domain yet; addDomain only picks one while it is still -1.
     */
    private Integer preferredDomain = -1;

    public FrameworkServiceInfo(){
    }

    /**
     * The preferred domain is also put in the domain list, so later addDomain calls leave the
     * preference alone unless it was passed as -1.
     */
    public FrameworkServiceInfo(String name, int serviceId, int preferredDomain) {
        this.sourceName = name;
        this.serviceId  = serviceId;
        this.preferredDomain = preferredDomain;
        servicedomains.add(preferredDomain);
    }

    public FrameworkServiceInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    /**
     * The domain list is copied, so changing it affects only this copy; the dictionary and channel
     * info are shared by reference.
     */
    public FrameworkServiceInfo(FrameworkServiceInfo serviceInfo) {
        this.servicedomains = new ArrayList<>(serviceInfo.servicedomains);
        this.enumsName = serviceInfo.enumsName;
        this.fieldsName = serviceInfo.fieldsName;
        this.state = serviceInfo.state;
        this.sourceName = serviceInfo.sourceName;
        this.serviceId = serviceInfo.serviceId;
        this.channelInfo = serviceInfo.channelInfo;
        this.preferredDomain = serviceInfo.preferredDomain;
        this.dataDictionary = serviceInfo.dataDictionary;
    }

    public List<Integer> getDomains() {
        return servicedomains;
    }

    /**
     * While no preference is set, the two query domains and domain 17 win as soon as they are
     * added; any other domain wins only if it is the first in the list. For example, on an empty
     * instance, adding d (none of the three) gives a list of size 1 and a preference of d; adding
     * a query domain afterwards does not change it.
     */
    public void addDomain(int aDomain) {
        servicedomains.add(aDomain);

        // set preferred domain if explicitly not set
        if (preferredDomain == -1) {
            if (aDomain == FixDomainTypes.PIXL_QUERY_DOMAIN) {
                preferredDomain = FixDomainTypes.PIXL_QUERY_DOMAIN;
            } else if (aDomain == FixDomainTypes.FIX_QUERY_DOMAIN) {
                preferredDomain = FixDomainTypes.FIX_QUERY_DOMAIN;
            } else if (aDomain == 17) {
                preferredDomain = 17;
            } else if (servicedomains.size() == 1){
                preferredDomain = aDomain;
            }
        }
    }

    public void addDomain(long aDomain) {
        // Math.toIntExact throws ArithmeticException for values outside the int range, so no
        // domain id is silently truncated.
        addDomain(Math.toIntExact(aDomain));
    }

    /**
     * The preferred domain is not reset here, so it keeps its old value after the list is emptied.
     */
    public void clearDomains() {
        servicedomains.clear();
    }

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int aServiceId) {
		this.serviceId = aServiceId;
	}

    public Integer getPreferredDomain() {
	    return preferredDomain;
    }

    public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String aSourceName) {
		this.sourceName = aSourceName;
	}

    public String getFieldsName() {
		return fieldsName;
	}

	public void setFieldsName(String aFieldsName) {
		this.fieldsName = aFieldsName;
	}


	public String getEnumsName() {
		return enumsName;
	}


	public void setEnumsName(String anEnumsName) {
		this.enumsName = anEnumsName;
	}


	public FrameworkServiceState getState() {
		return state;
	}


	public void setState(FrameworkServiceState theState) {
		this.state = theState;
	}

    /**
     * The dictionary is empty (Optional.empty) until setDictionary is called with a non-null
     * value.
     */
    public Optional<DataDictionary> getDictionary() {
        return Optional.ofNullable(dataDictionary);
    }

    public void setDictionary(DataDictionary dictionary) {
        this.dataDictionary = dictionary;
    }

	public ChannelInfo getChannelInfo() {
    	return this.channelInfo;
	}

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FrameworkServiceInfo that = (FrameworkServiceInfo) o;

		// Equality needs both a matching service id and a matching source name, where a null name
		// matches only another null name.
		return that.canEqual(this) &&
				(serviceId == that.serviceId)
				&& (sourceName != null ? sourceName.equals(that.sourceName) : that.sourceName == null);
	}

    boolean canEqual(Object other) {
        return getClass().isAssignableFrom(other.getClass());
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals; for example, a null source name with service id
        // 5 hashes to 0 * 31 + 5 = 5.
        int result = (sourceName != null ? sourceName.hashCode() : 0);
        result = 31 * result + serviceId;
        return result;
    }

    @Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("servicedomains", servicedomains)
				.add("fieldsName", fieldsName)
				.add("enumsName", enumsName)
				.add("state", state)
				.add("sourceName", sourceName)
				.add("serviceId", serviceId)
                .add("dictionary", dataDictionary)
                .add("channelInfo", channelInfo)
                .add("preferredDomain", preferredDomain)
				.toString();
	}
}
