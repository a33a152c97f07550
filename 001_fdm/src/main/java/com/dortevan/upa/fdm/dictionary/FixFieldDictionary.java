package com.dortevan.upa.fdm.dictionary;

/**
 * The Class FixFieldDictionary contains constants for field id's.
 */
public class FixFieldDictionary
{
    // Standard FIX fields
    /**
     * Advertising ID.
     */
    public static final int AdvId = 2;

    /**
     * Advertising reference ID.
     */
    public static final int AdvRefId = 3;

    /**
     * Advertising side.
     */
    public static final int AdvSide = 4;

    /**
     * Advertising transmission type.
     */
    public static final int AdvTransType = 5;

    /**
     * IOI id.
     */
    public static final int IOIId = 23;

    /**
     * IOI transmission type.
     */
    public static final int IOITransType = 28;

    /**
     * IOI reference ID.
     */
    public static final int IOIRefId = 26;

    /**
     * Type of message.
     */
    public static final int MessageType = 35;

    /**
     * Security ID.
     */
    public static final int SecurityID = 48;

    /**
     * Sending Time.
     */
    public static final int SendingTime = 52;

    /**
     * Trade quantity.
     */
    public static final int Quantity = 53;

    /**
     * Security's symbol.
     */
    public static final int Symbol = 55;

    /**
     * IOI queryId field is used for a user defined query id.
     */
    public static final int QueryId = 12002;

    /**
     * Transaction time.
     */
    public static final int TransactionTime = 60;

    /**
     * On behalf of comp id.
     */
    public static final int OnBehalfOfCompID = 115;

    /**
     * On behalf of sub id.
     */
    public static final int OnBehalfOfSubID = 116;

    /**
     * A reason code used when a FIX user rejects a message.
     */
    public static final int BusinessRejectReason = 380;

    /**
     * The primary RIC code for an instrument.
     */
    public static final int PrimaryRIC = 11048;

    // User defined tag for Query Routing
    /**
     * Index type.
     */
    public static final int IndexType = 12002;

    /**
     * User defined tag for Query Routing.
     */
    public static final int AutexCompID = 12003;

    /**
     * User defined tag for Query Routing.
     */
    public static final int AutexSubID = 12004;

    /**
     * User defined tag for Query Routing.
     */
    public static final int AutexAcronym = 12005;

    /**
     * User defined tag for Query Routing.
     */
    public static final int AutexFirmName = 12006;

    /**
     * User defined tag for Query Routing.
     */
    public static final int AutexBrokerVol = 12007;

    /**
     * The subscription action type.
     */
    public static final int SubscriptionActionType = 12008;

    /**
     * Warmup batch size.
     */
    public static final int WarmupBatchSize = 12009;

    /**
     * A sender comp id from the broker's perspective.
     */
    public static final int AutexBrokerSenderId = 12010;

    // User defined Query Type tag. Values for this tag.
    /**
     * No query.
     */
    public static final int NoQuery = 0;

    /**
     * Snapshot query.
     */
    public static final int SnapshotQuery = 1;

    /**
     * Update query.
     */
    public static final int UpdateQuery = 2;

    /**
     * Depth query.
     */
    public static final int DepthQuery = 3;

    /**
     * Query Reject.
     */
    public static final int QueryRejected = 4;

    /**
     * Subscription query.
     */
    public static final int SubscriptionQuery = 5;

    // NO_ROUTING_IDS
    /**
     * Number of routing ids.
     */
    public static final int NoRoutingIDs = 215;

    /**
     * Routing type.
     */
    public static final int RoutingType = 216;

    /**
     * Routing id.
     */
    public static final int RoutingID = 217;

    /**
     * This identifies the order
     */
    public static final int OrderId = 11;

    /**
     * This contains the number of execution reports generated for an order and a unique execution identifier.
     */
    public static final int ExecId = 17;

    /**
     * This contains the unique identification for a product.
     */
    public static final int SecurityId = 48;

    // Special FIDs that are not part of the FIX standard
    /**
     * Symbol index.
     */
    public static final String SYMBOL_INDEX_TYPE = "SYMBOL";
    /**
     * Compid index.
     */
    public static final String COMPID_INDEX_TYPE = "COMPID";
    /**
     * Subid index.
     */
    public static final String SUBID_INDEX_TYPE = "SUBID";

    // Messages that piggyback the vendor fids aka Special message types

    /**
     * Identifies a generic message type.
     */
    public static final int GENERIC_STRING_MESSAGE = 254;
    /**
     * Contains a list of IOI messages.
     */
    public static final int IOI_FIX_MESSAGE_LIST = 253;
    /**
     * Contains a list of Alternative Trading messages.
     */
    public static final int AT_FIX_MESSAGE_LIST = 252;
}
