package com.dortevan.upa.fdm.encoders;

import com.google.common.base.Splitter;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixFieldListDescription;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixRepeatingGroupTag;
import com.dortevan.upa.fdm.messages.FixTag;
import com.dortevan.upa.fdm.messages.PostMessage;
import com.dortevan.upa.fdm.messages.StandardTag;

import java.util.Optional;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixToFixMessage {

    private static final Logger logger = LoggerFactory.getLogger(FixToFixMessage.class);

    private final DataDictionaryManager dictionary;
    /**
     * Innermost open group on top; a group is popped once it rejects a tag.
     */
    private final Stack<FixRepeatingGroupTag> currentRepeatingGroups = new Stack<>();


    public FixToFixMessage(final DataDictionaryManager dictionary) {
        this.dictionary = dictionary;
    }

    public FixMessage encode(String fixString, char separator){
        Splitter fieldSplitter = Splitter.on(separator);
        // Guava's split result is lazy, so the type scan below and processFields each split the
        // string again.
        Iterable<String> tokens = fieldSplitter.split(fixString);

        String messageType = "";

        for(String fieldString : tokens) {
            // For example, tokens "8=FIX.4.2", "35=D", ... give message type "D"; if no token
            // starts with "35=", the type stays empty.
            if (fieldString.startsWith("35=")) {
                messageType = fieldString.substring(3);
                break;
            }
        }
        FixMessage fixMessage = new FixMessage(messageType);

        processFields(fixMessage, tokens);

        return fixMessage;
    }

    public PostMessage encodeToPostMessage(String fixString, char separator){
        Splitter fieldSplitter = Splitter.on(separator);
        Iterable<String> tokens = fieldSplitter.split(fixString);

        String messageType = "";

        for(String fieldString : tokens) {
            if (fieldString.startsWith("35=")) {
                messageType = fieldString.substring(3);
                break;
            }
        }
        PostMessage postMessage = new PostMessage(messageType);

        processFields(postMessage, tokens);

        return postMessage;
    }

    private void processFields(final FixMessage fixMessage, final Iterable<String> fixTokens) {
        // Without this, groups left open by an earlier parse would take this message's tags.
        currentRepeatingGroups.clear();
        for(String fieldString : fixTokens) {
            extractField(fieldString, fixMessage).ifPresent((field) -> {

                if (dictionary.getDataType(field.getTagID()) == DataTypes.FIELD_LIST) {
                    final FixFieldListDescription fixFieldListDescription = dictionary.getListDescription(field.getTagID());
                    if (fixFieldListDescription != null) {
                        try {
                            // The tag value is the group count; for example "453=2" opens a group
                            // of count 2 if the dictionary types tag 453 as FIELD_LIST.
                            final FixRepeatingGroupTag repeatingGroupTag = new FixRepeatingGroupTag(Integer.parseInt(field.getTagValue()),
                                    fixFieldListDescription,
                                    fixMessage);
                            // The group is added before it is pushed, so a nested group goes into
                            // its enclosing group rather than into itself.
                            addToMessage(fixMessage, repeatingGroupTag);
                            currentRepeatingGroups.push(repeatingGroupTag);
                        } catch (NumberFormatException nfe) {
                            // A count that is not an integer drops the tag completely, and no
                            // group is opened.
                            logger.error("Unable to process repeating group with invalid count {} {}", field.getTagID(), field.getTagValue());
                        }
                    } else {
                        logger.error("Cannot start repeating group without a definition. Handling {} as normal tag.", field.getTagID());
                        addToMessage(fixMessage, field);
                    }
                } else {
                    addToMessage(fixMessage, field);
                }
            });
        }
    }

    private void addToMessage(final FixMessage fixMessage, final FixTag field) {
        if (!currentRepeatingGroups.empty()) {
            // Close finished groups until one accepts the tag; otherwise it belongs to the message itself
            boolean addedTag;
            // Example: with the stack [outer, inner], inner rejects the tag and is popped, and
            // outer accepts it and stays open; if every group rejects the tag, the stack ends
            // empty and the tag goes on the message.
            while (!(addedTag = currentRepeatingGroups.peek().add(field))) {
                currentRepeatingGroups.pop();
                if (currentRepeatingGroups.empty()) {
                    break;
                }
            }
            if (!addedTag) {
                fixMessage.add(field);
            }
        } else {
            fixMessage.add(field);
        }
    }

    /**
     * Splits at the first '=', so "55=A=B" gives tag 55 with value "A=B" and "55=" gives an empty
     * value. A key that is not numeric yields no tag; "RIC=X" additionally sets the item name to
     * "X". A token without '=' also yields nothing.
     */
    private static Optional<StandardTag> extractField(final String fieldString, final FixMessage fixMessage) {
        final int middle = fieldString.indexOf('=');
        if(middle  != -1) {
            int fid;
            try {
                fid = Integer.parseInt(fieldString.substring(0,middle));
            } catch (NumberFormatException nfe) {
                logger.debug("Error parsing fid from FIX string: {} {} ", fieldString.substring(0,middle), nfe.getMessage());
                final String ricName = fieldString.substring(0,middle);
                if ("RIC".equals(ricName)){
                    logger.debug("Found a RIC: {}",fieldString.substring(middle + 1, fieldString.length()));
                    fixMessage.setItemName(fieldString.substring(middle+1, fieldString.length()));
                }
                return Optional.empty();
            }

            String value = fieldString.substring(middle + 1, fieldString.length());
            return Optional.of(new StandardTag(fid, value));
        }
        return Optional.empty();
    }

}
