/* Stand-in for the UPA library (written from the project's calls): class of service of a tunnel stream. */
package com.dortevan.upa.valueadd.reactor;

/**
 * The data integrity, flow control and guarantee types and the maximum message size asked for a tunnel stream.
 * The stand-in carries them to the peer and does not enforce them.
 */
public class ClassOfService
{
    private final Setting dataIntegrity = new Setting();
    private final Setting flowControl = new Setting();
    private final Setting guarantee = new Setting();
    private final Common common = new Common();

    /** @return the data integrity setting */
    public Setting dataIntegrity()
    {
        return dataIntegrity;
    }

    /** @return the flow control setting */
    public Setting flowControl()
    {
        return flowControl;
    }

    /** @return the guarantee setting */
    public Setting guarantee()
    {
        return guarantee;
    }

    /** @return the common settings */
    public Common common()
    {
        return common;
    }

    /** Resets every setting to 0 and the maximum message size to 6144. */
    void clear()
    {
        dataIntegrity.type = 0;
        flowControl.type = 0;
        guarantee.type = 0;
        common.maxMsgSize = 6144;
    }

    /** Copies every setting of another class of service. */
    void copy(ClassOfService from)
    {
        dataIntegrity.type = from.dataIntegrity.type;
        flowControl.type = from.flowControl.type;
        guarantee.type = from.guarantee.type;
        common.maxMsgSize = from.common.maxMsgSize;
    }

    @Override
    public String toString()
    {
        return "ClassOfService[dataIntegrity " + dataIntegrity.type + ", flowControl " + flowControl.type
                + ", guarantee " + guarantee.type + ", maxMsgSize " + common.maxMsgSize + "]";
    }

    /**
     * One typed setting (data integrity, flow control or guarantee).
     */
    public static class Setting
    {
        int type;

        /** @param type the type number */
        public void type(int type)
        {
            this.type = type;
        }

        /** @return the type number */
        public int type()
        {
            return type;
        }
    }

    /**
     * Settings common to every class of service.
     */
    public static class Common
    {
        int maxMsgSize = 6144;

        /** @param size the maximum message size */
        public void maxMsgSize(int size)
        {
            maxMsgSize = size;
        }

        /** @return the maximum message size */
        public int maxMsgSize()
        {
            return maxMsgSize;
        }
    }
}
