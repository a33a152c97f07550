/*
 * Represents a query as a FIX message, mapping between message-type codes and query-type
 * constants. The criteria constructor rejects null inputs, then init adds a criteria tag chosen by
 * index type and an index-type tag, sets the message type, and uses the criteria as the item name.
 * The add override keeps criteria and indexType in step with whatever tags are added, so tags
 * added during init fill those fields too.
 */
package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.dictionary.FixFieldDictionary;
import com.dortevan.upa.fdm.exceptions.FixDomainException;

public class QueryMessage extends FixMessage {

    public static final String COMPID_INDEXTYPE = "COMPID";
    public static final String SUBID_INDEXTYPE = "SUBID";
    public static final String SYMBOL_INDEXTYPE = "SYMBOL";
    public static final int INDEXTYPE_TAG = 12002;

    private String indexType;
    private int queryType;
    private String criteria;

    public QueryMessage() {
        super();
    }

    public QueryMessage(final UPAStreamProperties streamParameters,
                        final String messageType) {
        super(streamParameters);

        // "US", "UP" and "UR" map to snapshot, update and subscription queries. Any other code,
        // such as "UD", falls to a depth query.
        switch (messageType) {
            case "US":
                queryType = FixFieldDictionary.SnapshotQuery;
                break;
            case "UP":
                queryType = FixFieldDictionary.UpdateQuery;
                break;
            case "UR":
                queryType = FixFieldDictionary.SubscriptionQuery;
                break;
            default:
                queryType = FixFieldDictionary.DepthQuery;
                break;
        }
    }

    public QueryMessage(final UPAStreamProperties streamParameters) {
        super(streamParameters);
    }

    public QueryMessage(final int qType, final String indexType, final String criteria)
            throws FixDomainException {
        super();
        // These checks must come first, because switching on a null index in init would throw a
        // NullPointerException instead of this domain exception.
        if (criteria == null) {
            throw new FixDomainException("Null Criteria not allowed!");
        }
        if (indexType == null) {
            throw new FixDomainException("Null Index type not allowed!");
        }
        init(qType, indexType, criteria);
    }

    private void init(final int qType, final String index, final String crit) {
        // The index type selects the tag that carries the criteria. For example, "SUBID" puts it
        // under 116, while "SYMBOL" or any unrecognised index uses 48.
        switch (index) {
            case COMPID_INDEXTYPE:
                add(new StandardTag(115, crit));
                break;
            case SUBID_INDEXTYPE:
                add(new StandardTag(116, crit));
                break;
            case SYMBOL_INDEXTYPE:
            default:
                add(new StandardTag(48, crit));
                break;
        }

        add(new StandardTag(INDEXTYPE_TAG, index));

        // This is the reverse of the constructor's mapping. Any unrecognised query type becomes
        // "UD".
        switch (qType) {
            case FixFieldDictionary.SnapshotQuery:
                setMessageType("US");
                break;
            case FixFieldDictionary.UpdateQuery:
                setMessageType("UP");
                break;
            case FixFieldDictionary.SubscriptionQuery:
                setMessageType("UR");
                break;
            default:
                setMessageType("UD");
                break;
        }

        // The item name is the criteria whatever the index type, so getSymbol returns, for
        // example, a SUBID value too.
        itemName = crit;
    }

    @Override
    public boolean add(final FixTag fixTag) {
        super.add(fixTag);
        // The tag is also indexed by id here. A second tag with the same id replaces the map
        // entry, but its length is still added.
        tagMap.put(fixTag.getTagID(), fixTag);
        length += fixTag.getTagLength();
        switch (fixTag.getTagID()) {
            case 48:
            case 115:
            case 116:
                // Any of the three criteria tags overwrites criteria, so the last one added wins.
                this.criteria = fixTag.getTagValue();
                break;
            case INDEXTYPE_TAG:
                indexType = fixTag.getTagValue();
                break;
            default:
                break;
        }
        return true;
    }

    public String getSymbol() {
        return itemName;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public int getQueryType() {
        return queryType;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }
}
