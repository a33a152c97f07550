/*
 * Contract for a named message that holds tags by integer id: callers add, look up, copy, move,
 * swap and delete tags, edit or format their text, read them as typed values, and set a
 * time-to-live on the message. A lookup that finds no tag is expressed with Optional.
 */
package com.dortevan.upa.fdm.messages;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface FixTagContainer {
    /**
     * Arithmetic operator characters, of the same char type that calculateTag takes as its
     * operation.
     */
    char Addition = '+';
    char Subtraction = '-';
    char Multiplication = '*';
    char Division = '/';

    String getMessageName();
    boolean add(FixTag fixTag);

    Optional<FixTag> getTag(int tagId);

    Collection<FixTag> getTags();

    boolean isTagSet(int tagId);
    boolean isTagPresent(int tagId);
    void addTag(int tagId, String value);
    void deleteTag(int tagId);
    boolean setTag(int tagId, String value);
    void copyTag(int source, int destination);
    void moveTag(int source, int destinationId);
    void swapTags(int leftTagId, int rightTagId);
    void setMessageTimeToLive(long timetoLive);
    long getMessageTimeToLive();
    void prependToTag(int tagId, String value);
    void appendToTag(int tagId, String value);
    void truncateTag(int tagId, int length);
    void trimTag(int tagId);
    void trimFromTagStart(int tagId, String charToTrim);
    void trimFromTagEnd(int tagId, String valueToTrim);
    void toUpperCase(int tagId);
    void toLowerCase(int tagId);
    void formatDouble(int tagId, String format);
    void formatDouble(List<Integer> tags, String format);
    String tagAsString(int tagId);
    Integer tagAsInteger(int tagId);
    Double tagAsDouble(int tagId);
    /**
     * Unlike the Integer and Double readers, the boolean reader returns a primitive.
     */
    boolean tagAsBoolean(int tagId);
    void calculateTag(int tagId, char operation, Double operand, String format);
    void splitTag(int tagId, String token, int targetTag1, int targetTag2, boolean deleteOriginal);
}
