/* Stand-in for the UPA library (written from the project's calls): one service of a source directory message. */
package com.dortevan.upa.valueadd.domainrep.rdm.directory;

import static com.dortevan.upa.valueadd.domainrep.rdm.RdmValues.value;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Int;
import com.dortevan.upa.codec.State;

import java.util.ArrayList;
import java.util.List;

/**
 * A service: id and action, info (name, capabilities, dictionaries), state (service state, accepting requests,
 * status) and item groups. In a directory payload a service is a run of ElementList entries starting with
 * "ServiceId".
 */
public class Service
{
    private int serviceId;
    private int action;
    private boolean hasInfo;
    private boolean hasState;
    private final ServiceInfo info = new ServiceInfo();
    private final ServiceState state = new ServiceState();
    private final List<ServiceGroup> groupStateList = new ArrayList<>();

    Service()
    {
    }

    /** Resets every field and empties the lists. */
    public void clear()
    {
        serviceId = 0;
        action = 0;
        hasInfo = false;
        hasState = false;
        info.clear();
        state.clear();
        groupStateList.clear();
    }

    /** @param action the map action (MapEntryActions) */
    public void action(int action)
    {
        this.action = action;
    }

    /** @param id the service id */
    public void serviceId(int id)
    {
        serviceId = id;
    }

    /** @return the service id */
    public int serviceId()
    {
        return serviceId;
    }

    /** Marks the info as present. */
    public void applyHasInfo()
    {
        hasInfo = true;
    }

    /** @return whether the info is present */
    public boolean checkHasInfo()
    {
        return hasInfo;
    }

    /** @return the info */
    public ServiceInfo info()
    {
        return info;
    }

    /** Marks the state as present. */
    public void applyHasState()
    {
        hasState = true;
    }

    /** @return whether the state is present */
    public boolean checkHasState()
    {
        return hasState;
    }

    /** @return the state */
    public ServiceState state()
    {
        return state;
    }

    /** @return the item groups */
    public List<ServiceGroup> groupStateList()
    {
        return groupStateList;
    }

    @Override
    public String toString()
    {
        return "Service[" + serviceId + " " + info.serviceName + " state " + state.serviceState + "]";
    }

    /** Writes this service's entries into the open ElementList. */
    int encode(EncodeIterator it)
    {
        int ret = put(it, CodecReturnCodes.SUCCESS, true, "ServiceId", serviceId);
        ret = put(it, ret, true, "Action", action);
        if (hasInfo)
        {
            ret = put(it, ret, true, "InfoAction", info.action);
            ret = put(it, ret, true, "Name", info.serviceName.toString());
            StringBuilder capabilities = new StringBuilder();
            for (Long capability : info.capabilitiesList)
            {
                capabilities.append(capabilities.length() == 0 ? "" : ",").append(capability);
            }
            ret = put(it, ret, true, "Capabilities", capabilities.toString());
            ret = put(it, ret, info.hasDictionariesUsed, "DictionariesUsed",
                    String.join(",", info.dictionariesUsedList));
            ret = put(it, ret, info.hasDictionariesProvided, "DictionariesProvided",
                    String.join(",", info.dictionariesProvidedList));
        }
        if (hasState)
        {
            ret = put(it, ret, true, "StateAction", state.action);
            ret = put(it, ret, true, "ServiceState", state.serviceState);
            ret = put(it, ret, state.hasAcceptingRequests, "AcceptingRequests", state.acceptingRequests);
            ret = put(it, ret, state.hasStatus, "Status", text(state.status));
        }
        for (ServiceGroup group : groupStateList)
        {
            ret = put(it, ret, true, "Group", group.group.toString());
            ret = put(it, ret, group.hasStatus, "GroupStatus", text(group.status));
            ret = put(it, ret, group.hasMergedToGroup, "MergedToGroup", group.mergedToGroup.toString());
        }
        return ret;
    }

    /**
     * Reads the current entry of a directory payload into the service list; "ServiceId" starts a new service.
     *
     * @return a CodecReturnCodes value
     */
    static int decode(ElementEntry entry, DecodeIterator it, List<Service> services)
    {
        String name = entry.name().toString();
        if ("ServiceId".equals(name))
        {
            Service service = new Service();
            service.serviceId = (int) value(it);
            services.add(service);
            return CodecReturnCodes.SUCCESS;
        }
        if (services.isEmpty())
        {
            return CodecReturnCodes.SUCCESS;
        }
        Service service = services.get(services.size() - 1);
        ServiceGroup group = service.groupStateList.isEmpty() ? null
                : service.groupStateList.get(service.groupStateList.size() - 1);
        switch (name)
        {
            case "Action":
                service.action = (int) value(it);
                break;
            case "InfoAction":
                service.hasInfo = true;
                service.info.action = (int) value(it);
                break;
            case "Name":
                return service.info.serviceName.decode(it);
            case "Capabilities":
                for (String capability : list(it))
                {
                    service.info.capabilitiesList.add(Long.parseLong(capability));
                }
                break;
            case "DictionariesUsed":
                service.info.hasDictionariesUsed = true;
                service.info.dictionariesUsedList.addAll(list(it));
                break;
            case "DictionariesProvided":
                service.info.hasDictionariesProvided = true;
                service.info.dictionariesProvidedList.addAll(list(it));
                break;
            case "StateAction":
                service.hasState = true;
                service.state.action = (int) value(it);
                break;
            case "ServiceState":
                service.state.serviceState = value(it);
                break;
            case "AcceptingRequests":
                service.state.hasAcceptingRequests = true;
                service.state.acceptingRequests = value(it);
                break;
            case "Status":
                service.state.hasStatus = true;
                state(text(it), service.state.status);
                break;
            case "Group":
                group = new ServiceGroup();
                service.groupStateList.add(group);
                return group.group.decode(it);
            case "GroupStatus":
                if (group != null)
                {
                    group.hasStatus = true;
                    state(text(it), group.status);
                }
                break;
            case "MergedToGroup":
                if (group != null)
                {
                    group.hasMergedToGroup = true;
                    return group.mergedToGroup.decode(it);
                }
                break;
            default:
                break;
        }
        return CodecReturnCodes.SUCCESS;
    }

    /** Encodes a text entry when present and nothing failed before. */
    static int put(EncodeIterator it, int ret, boolean present, String name, String value)
    {
        if (!present || ret < CodecReturnCodes.SUCCESS)
        {
            return ret;
        }
        Buffer text = CodecFactory.createBuffer();
        text.data(value);
        return entry(name, DataTypes.ASCII_STRING).encode(it, text);
    }

    /** Encodes an integer entry when present and nothing failed before. */
    static int put(EncodeIterator it, int ret, boolean present, String name, long value)
    {
        if (!present || ret < CodecReturnCodes.SUCCESS)
        {
            return ret;
        }
        Int number = CodecFactory.createInt();
        number.value(value);
        return entry(name, DataTypes.INT).encode(it, number);
    }

    private static ElementEntry entry(String name, int dataType)
    {
        ElementEntry entry = CodecFactory.createElementEntry();
        Buffer entryName = CodecFactory.createBuffer();
        entryName.data(name);
        entry.name(entryName);
        entry.dataType(dataType);
        return entry;
    }

    private static String text(DecodeIterator it)
    {
        Buffer text = CodecFactory.createBuffer();
        text.decode(it);
        return text.toString();
    }

    private static List<String> list(DecodeIterator it)
    {
        String text = text(it);
        return text.isEmpty() ? new ArrayList<>() : List.of(text.split(","));
    }

    private static String text(State state)
    {
        return state.streamState() + "," + state.dataState() + "," + state.code() + "," + state.text();
    }

    private static void state(String text, State state)
    {
        String[] parts = text.split(",", 4);
        state.streamState(Integer.parseInt(parts[0]));
        state.dataState(Integer.parseInt(parts[1]));
        state.code(Integer.parseInt(parts[2]));
        state.text().data(parts[3]);
    }

    /**
     * Service info: name, capabilities (domains) and dictionaries.
     */
    public static class ServiceInfo
    {
        private int action;
        private final Buffer serviceName = CodecFactory.createBuffer();
        private final List<Long> capabilitiesList = new ArrayList<>();
        private boolean hasDictionariesUsed;
        private final List<String> dictionariesUsedList = new ArrayList<>();
        private boolean hasDictionariesProvided;
        private final List<String> dictionariesProvidedList = new ArrayList<>();

        void clear()
        {
            action = 0;
            serviceName.clear();
            capabilitiesList.clear();
            hasDictionariesUsed = false;
            dictionariesUsedList.clear();
            hasDictionariesProvided = false;
            dictionariesProvidedList.clear();
        }

        /** @param action the filter action (MapEntryActions) */
        public void action(int action)
        {
            this.action = action;
        }

        /** @return the service name */
        public Buffer serviceName()
        {
            return serviceName;
        }

        /** @return the domains the service supports */
        public List<Long> capabilitiesList()
        {
            return capabilitiesList;
        }

        /** Marks the dictionaries used as present. */
        public void applyHasDictionariesUsed()
        {
            hasDictionariesUsed = true;
        }

        /** @return the dictionaries the service's data uses */
        public List<String> dictionariesUsedList()
        {
            return dictionariesUsedList;
        }

        /** Marks the dictionaries provided as present. */
        public void applyHasDictionariesProvided()
        {
            hasDictionariesProvided = true;
        }

        /** @return the dictionaries the service provides (fields first, then enums) */
        public List<String> dictionariesProvidedList()
        {
            return dictionariesProvidedList;
        }
    }

    /**
     * Service state: up (1) or down (0), accepting requests and status.
     */
    public static class ServiceState
    {
        private int action;
        private long serviceState;
        private boolean hasAcceptingRequests;
        private long acceptingRequests;
        private boolean hasStatus;
        private final State status = CodecFactory.createState();

        void clear()
        {
            action = 0;
            serviceState = 0;
            hasAcceptingRequests = false;
            acceptingRequests = 0;
            hasStatus = false;
            status.clear();
        }

        /** @param action the filter action (MapEntryActions) */
        public void action(int action)
        {
            this.action = action;
        }

        /** @param state 1 for up, 0 for down */
        public void serviceState(long state)
        {
            serviceState = state;
        }

        /** @return 1 for up, 0 for down */
        public long serviceState()
        {
            return serviceState;
        }

        /** Marks accepting requests as present. */
        public void applyHasAcceptingRequests()
        {
            hasAcceptingRequests = true;
        }

        /** @param accepting 1 when the service accepts requests */
        public void acceptingRequests(long accepting)
        {
            acceptingRequests = accepting;
        }

        /** Marks the status as present. */
        public void applyHasStatus()
        {
            hasStatus = true;
        }

        /** @return the status */
        public State status()
        {
            return status;
        }
    }

    /**
     * The state of an item group of the service.
     */
    public static class ServiceGroup
    {
        private final Buffer group = CodecFactory.createBuffer();
        private boolean hasStatus;
        private final State status = CodecFactory.createState();
        private boolean hasMergedToGroup;
        private final Buffer mergedToGroup = CodecFactory.createBuffer();

        /** @return the group id */
        public Buffer group()
        {
            return group;
        }

        /** @return whether the status is present */
        public boolean checkHasStatus()
        {
            return hasStatus;
        }

        /** @return the group status */
        public State status()
        {
            return status;
        }

        /** @return whether the group was merged into another */
        public boolean checkHasMergedToGroup()
        {
            return hasMergedToGroup;
        }

        /** @return the group merged into */
        public Buffer mergedToGroup()
        {
            return mergedToGroup;
        }
    }
}
