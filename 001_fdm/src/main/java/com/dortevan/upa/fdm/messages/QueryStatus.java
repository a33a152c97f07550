/*
 * Builds and reads a FIX message of type "UT". The reject constructor stores a numeric code under
 * tag 380 and a reason under tag 58. The getters read those tags back and return fixed fallbacks
 * when a tag is absent.
 */
package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.fdm.UPAStreamProperties;

import java.util.Optional;

public class QueryStatus extends FixMessage {

    public QueryStatus() {
        super();
        setMessageType("UT");
    }

    public QueryStatus(final int rejectCode, final String reason) {
        super();
        setMessageType("UT");
        add(new StandardTag(380, String.valueOf(rejectCode)));
        add(new StandardTag(58, reason));
    }

    /**
     * Does not call setMessageType itself, unlike the other two constructors.
     */
    public QueryStatus(final UPAStreamProperties streamProperties) {
        super(streamProperties);
    }

    public String getText() {
        Optional<FixTag> textField = Optional.ofNullable(tagMap.get(58));
        return textField.isPresent() ? textField.get().getTagValue() : "";
    }

    public String getRejectCode() {
        Optional<FixTag> field = Optional.ofNullable(tagMap.get(380));
        // Returns a fixed explanatory string, not empty text, when tag 380 is absent, unlike
        // getText.
        return field.map(FixTag::getTagValue).orElse("Unable to get reject value.");
    }

    @Override
    public String toString() {
        return "QueryStatus-Message - Text: " + getText();
    }
}
