package com.dortevan.upa.framework.client;

import com.dortevan.upa.framework.events.ReliableServiceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

class ServiceInfoWatchList 
{
	/**
	 * Keys map to themselves, so a lookup by any equal key returns the stored instance.
	 */
	private final ConcurrentHashMap<ReliableServiceInfo, ReliableServiceInfo> reliableServiceList = new ConcurrentHashMap<>();	

	void addServiceInfo(ReliableServiceInfo reliableServiceInfo)
	{
		reliableServiceList.put(reliableServiceInfo, reliableServiceInfo);
	}

	Optional<ReliableServiceInfo> getWatchlistEntry(ReliableServiceInfo reliableServiceInfo)
	{ 
		return Optional.ofNullable(reliableServiceList.get(reliableServiceInfo));
	} 

	Collection<ReliableServiceInfo> getReliableServices()
	{	
		return reliableServiceList.values();
	}

	/*
	 * Returns a collection of ReliableServiceInfo objects and clears
	 * the internal list.
	 * 
	 * ConcurrentHashMap can be enumerated without locking; its iterators
	 * do not throw ConcurrentModificationException, but entries changed
	 * during enumeration may or may not be reflected.
	 */		
	Collection<ReliableServiceInfo> getAndRemoveReliableServices()
	{
		ArrayList<ReliableServiceInfo> theList = new ArrayList<>();
		// ArrayList.add always returns true, so every value the iterator visits is copied and then
		// removed; values added during this call may stay for the next call.
		reliableServiceList.values().removeIf(theList::add);
		return theList;  
		
	}
}
