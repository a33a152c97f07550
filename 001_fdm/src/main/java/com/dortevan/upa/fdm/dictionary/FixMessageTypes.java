package com.dortevan.upa.fdm.dictionary;

/**
 * The Class FixMessageTypes gives us some constants for types of Fix message constants.
 */
public class FixMessageTypes
{
    /**
     * The FIX message ID field.
     */
    public static final int MESSAGE_ID = 35;

    /**
     * FIX message type for Indications of Interest.
     */
    public static final int IOI_MESSAGE_TYPE = 6;
    /**
     * FIX message type for Alternative Trading.
     */
    public static final int AT_MESSAGE_TYPE = 7;
    /**
     * FIX message type for Execution. Execution Reports are limited to execution and order cancel reject information, and status initiated by the sell-side.
     */
    public static final int EXEC_MESSAGE_TYPE = 8;
    /**
     * FIX message type for Order Single transmission.
     */
    public static final int ORDER_MESSAGE_TYPE = 70;

    private static final int GENERIC_MESSAGE_TYPE = -1;

    /**
     * FIX message type for user defined value.
     */
    public static final int USER_DEFINED_TYPE = 85;

    /**
     * FIX message type for user defined query.
     */
    public static final int QUERY_MESSAGE_TYPE = 12002;

    /**
     * FIX message type for user defined query status.
     */
    public static final int QUERY_STATUS_TYPE = 12003;

    /**
     * FIX message type for depth query.
     */
    public static final int DEPTHQUERY_MESSAGE_TYPE = 115;

    /**
     * FIX message type for snapshot query.
     */
    public static final int SNAPQUERY_MESSAGE_TYPE = 113;

    /**
     * FIX message type for update query.
     */
    public static final int UPDATEQUERY_MESSAGE_TYPE = 114;

    /**
     * FIX message type for query reject.
     */
    public static final int QUERY_REJECT_MESSAGE_TYPE = 116;

    /**
     * FIX message type for unknown.
     */
    public static final String UNKNOWN_MESSAGE_TYPE = "UNKNOWN";

    /**
     * Find message type.
     *
     * @param aMsgType message type string
     * @return the message type id
     */
    public static int getMessageType(String aMsgType)
    {
        switch (aMsgType.charAt(0))
        {
            case 'U':
                if (aMsgType.charAt(1) == 'P' || aMsgType.charAt(1) == 'D'
                    || aMsgType.charAt(1) == 'R' || aMsgType.charAt(1) == 'S')
                    return FixMessageTypes.QUERY_MESSAGE_TYPE;
                else if (aMsgType.charAt(1) == 'T')
                    return FixMessageTypes.QUERY_STATUS_TYPE;
                else return FixMessageTypes.USER_DEFINED_TYPE;

            case '6':
                return FixMessageTypes.IOI_MESSAGE_TYPE;

            case 'F':
                return FixMessageTypes.ORDER_MESSAGE_TYPE;

            case '7':
                return FixMessageTypes.AT_MESSAGE_TYPE;

            case '8':
                return FixMessageTypes.EXEC_MESSAGE_TYPE;

            default:
                /* unsupported FIX Message type */
                return FixMessageTypes.GENERIC_MESSAGE_TYPE;
        }
    }

}
