package com.dortevan.upa.fdm.messages;

import com.google.common.collect.Iterables;
import com.dortevan.upa.fdm.dictionary.FixFieldListDescription;
import com.dortevan.upa.fdm.utils.SafeCast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FixRepeatingGroupTag extends FixTag implements FixTagContainer {
    private final FixTagContainer parent;

    private final FixFieldListDescription fixFieldListDescription;
    /**
     * The outer list is the group sequence; each inner list holds one group's tags in arrival
     * order, starting with the tag that opened it.
     */
    private final ArrayList<ArrayList<FixTag>> theGroups = new ArrayList<>(64);
    /**
     * Starts at 256, and only add and the copy constructor raise it, by each accepted tag's
     * getTagLength; tags placed by setTag, copyTag, moveTag or splitTag, and any removals, leave
     * it as it is.
     */
    private int length = 256;

    private static final Logger logger = LoggerFactory.getLogger(FixRepeatingGroupTag.class);

    public FixRepeatingGroupTag(long count, FixFieldListDescription fixFieldListDescription,
                                FixTagContainer parent) {
        // The group's own tag id is the description's field id, so getFieldID and getTagID give
        // the same number for groups built here.
        super(fixFieldListDescription.getFieldId());
        this.fixFieldListDescription = fixFieldListDescription;
        this.parent = parent;
    }

    /**
     * Without a description, add puts every tag into the latest group, so a group filled only
     * through add has at most one repetition and getTagValue returns 0 or 1.
     */
    public FixRepeatingGroupTag(int tagId, FixTagContainer parent) {
        super(tagId);
        this.fixFieldListDescription = null;
        this.parent = parent;
    }

    /**
     * Used by copy: it builds fresh group lists around the same FixTag objects, so in-place edits
     * to a tag's value show in both the source and the copy.
     */
    private FixRepeatingGroupTag(int tagId, FixFieldListDescription description,
                                 ArrayList<ArrayList<FixTag>> groups, FixTagContainer parent) {
        super(tagId);
        fixFieldListDescription = description;
        this.parent = parent;
        for (ArrayList<FixTag> entry : groups) {
            boolean first = true;
            for (FixTag tag : entry) {
                // The first tag of each source group opens a group even if it is not the
                // description's first field, which keeps the source's group boundaries;
                // startNewGroup does not count length, so it is added here.
                if (first) {
                    startNewGroup(tag);
                    length += tag.getTagLength();
                    first = false;
                } else {
                    // Later tags go through add, which counts their length itself and, with a
                    // description, leaves out any tag whose id is not in the list; the parent
                    // still holds the source object, not this one, so the parent's length is not
                    // raised.
                    add(tag);
                }
            }
        }
    }

    public int getFieldID() {
        // Falls back to the tag id when the group was built without a description.
        return (fixFieldListDescription == null) ? super.getTagID() : fixFieldListDescription
                .getFieldId();
    }

    @Override
    public String getTagValue() {
        // The group's value is its count, derived from theGroups; with three groups this returns
        // "3".
        return String.valueOf(theGroups.size());
    }

    @Override
    void setTagValue(String value) {

    }

    @Override
    public void addTag(int tagId, String value) {
        // Goes through add, so with a description a tagId outside the list is dropped and the
        // false result is discarded.
        add(new StandardTag(tagId, value));
    }

    @Override
    public String getMessageName() {
        return null;
    }

    @Override
    public boolean add(FixTag fixTag) {
        // A null tag counts as accepted and changes nothing.
        if (fixTag == null) {
            return true;
        } else {
            if (fixFieldListDescription != null) {
                // The description's first field marks the start of each repetition, so seeing it
                // again opens a new group: with first field 10, the ids 10, 11, 10, 11 give two
                // groups of two tags.
                if (fixFieldListDescription.getFirstField() == fixTag.getTagID()) {
                    startNewGroup(fixTag);
                } else if (fixFieldListDescription.fieldInList(fixTag.getTagID())) {
                    addFieldToCurrentGroup(fixTag);
                } else {
                    // Tag ids outside the description are refused before length is touched.
                    return false;
                }
            } else {
                addFieldToCurrentGroup(fixTag);
            }
        }
        // Reached only for accepted tags; starting at 256, taking in tags of length 8 and 12 makes
        // getTagLength return 276.
        length += fixTag.getTagLength();
        // a message that already holds this group counted it at its length then; count what it takes in since
        if (parent instanceof FixMessage && ((FixMessage) parent).getTag(tagID).orElse(null) == this) {
            ((FixMessage) parent).length += fixTag.getTagLength();
        }
        return true;
    }

    @Override
    public int getTagLength() {
        return this.length;
    }

    /**
     * Opens a group with the given tag as its first entry; counting the tag's length is left to
     * the caller.
     */
    private void startNewGroup(FixTag standardField) {
        ArrayList<FixTag> newGroup = new ArrayList<>(16);
        newGroup.add(standardField);
        theGroups.add(newGroup);
    }

    private void addFieldToCurrentGroup(FixTag fixTag) {
        // Iterables.getLast throws NoSuchElementException on an empty list, so the first tag ever
        // added opens the first group even when it is not the description's first field.
        try {
            Iterables.getLast(theGroups).add(fixTag);
        } catch (NoSuchElementException nsee) {
            startNewGroup(fixTag);
        }
    }

    @Override
    public Collection<FixTag> getTags() {
        // Flattens all groups in order into a new list; changing that list leaves the groups
        // alone, but the tag objects in it are the same ones.
        ArrayList<FixTag> tags = new ArrayList<>();
        theGroups.forEach(tags::addAll);
        return tags;
    }

    @Override
    public FixTag copy() {
        // The copy keeps the same parent, description and tag objects but owns its own group
        // lists.
        return new FixRepeatingGroupTag(tagID, fixFieldListDescription, theGroups, parent);
    }

    /**
     * Returns the live list, so changes made through it alter this group directly and bypass add
     * and length.
     */
    public ArrayList<ArrayList<FixTag>> getTheGroups() {
        return theGroups;
    }

    @Override
    public String toString() {
        StringBuilder output;
        output = new StringBuilder();

        // Produces output such as |Group: 10 : 2 ( followed by each tag's own toString; group
        // boundaries are not marked.
        output.append("|Group: ").append(tagID).append(" : ").append(theGroups.size())
                .append(" ( ");
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag standardField : group) {
                output.append(standardField.toString());
                output.append(" ");
            }
        }
        output.append(" )");
        return output.toString();
    }

    @Override
    public String tagAsString(int tagId) {
        return null;
    }

    @Override
    public Integer tagAsInteger(int tagId) {
        return null;
    }

    @Override
    public Double tagAsDouble(int tagId) {
        return null;
    }

    @Override
    public boolean tagAsBoolean(int tagId) {
        return false;
    }

    @Override
    public Optional<FixTag> getTag(int tagId) {
        // Searches the groups in order and returns the first tag with this id and a non-empty
        // value, so a match in a later group is found only when earlier groups lack one.
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId && !tag.getTagValue().isEmpty()) {
                    return Optional.of(tag);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean isTagSet(int tagId) {
        // Same test as getTag: a tag holding an empty value does not count as set.
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId && !tag.getTagValue().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isTagPresent(int tagId) {
        // Unlike isTagSet, any tag with the id counts here, even one with an empty value.
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void deleteTag(int tagId) {
        // Removes at most one tag per group, the first with the id; the removal waits until the
        // inner loop has ended, because removing from a list while a for-each walks it throws
        // ConcurrentModificationException.
        for (ArrayList<FixTag> group : theGroups) {
            FixTag oldTag = null;
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    oldTag = tag;
                    break;
                }
            }
            if (oldTag != null) {
                group.remove(oldTag);
            }
        }
    }

    @Override
    public boolean setTag(int tagId, String value) {
        boolean gotOne = false;
        for (ArrayList<FixTag> group : theGroups) {
            gotOne = false;
            for (FixTag tag : group) {
                if (tag.tagID == tagId && !tag.getTagValue().isEmpty()) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    if (standardTag != null) {
                        standardTag.tagValue.replace(0, standardTag.tagValue.length(), value);
                        gotOne = true;
                    }
                    break;
                }
            }
            if (!gotOne) {
                group.add(new StandardTag(tagId, value));
                gotOne = true;
            }
        }
        return gotOne;
    }

    @Override
    public void copyTag(int source, int destination) {
        for (ArrayList<FixTag> group : theGroups) {
            StandardTag newTag = null;
            FixTag oldTag = null;
            for (FixTag tag : group) {
                if (tag.tagID == source) {
                    newTag = new StandardTag(destination, tag.getTagValue());
                } else if (tag.tagID == destination) {
                    oldTag = tag;
                }
            }
            if (oldTag != null) {
                group.remove(oldTag);
            }
            if (newTag != null) {
                group.add(newTag);
            }
        }
    }

    @Override
    public void moveTag(int source, int destinationId) {
        for (ArrayList<FixTag> group : theGroups) {
            StandardTag newTag = null;
            FixTag oldTag = null;
            for (FixTag tag : group) {
                if (tag.tagID == source) {
                    newTag = new StandardTag(destinationId, tag.getTagValue());
                    oldTag = tag;
                    break;
                }
            }
            if (newTag != null) {
                group.add(newTag);
            }
            if (oldTag != null) {
                group.remove(oldTag);
            }
        }
    }

    @Override
    public void swapTags(int leftTagId, int rightTagId) {
        // Swaps the value builders of the last left match and the last right match within the same
        // group; a group with only one of them is left alone, and equal ids never swap because
        // only the first branch can match.
        StandardTag leftStandardTag = null;
        StandardTag rightStandardTag = null;

        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == leftTagId) {
                    leftStandardTag = SafeCast.as(StandardTag.class, tag);
                } else if (tag.tagID == rightTagId) {
                    rightStandardTag = SafeCast.as(StandardTag.class, tag);
                }
            }

            if (leftStandardTag != null && rightStandardTag != null) {
                StringBuilder temp = leftStandardTag.tagValue;
                leftStandardTag.tagValue = rightStandardTag.tagValue;
                rightStandardTag.tagValue = temp;
            }
            // Reset after each group so that a match in one group is never paired with a match in
            // a later one.
            rightStandardTag = null;
            leftStandardTag = null;
        }
    }

    @Override
    public void setMessageTimeToLive(long timetoLive) {

    }

    @Override
    public long getMessageTimeToLive() {
        return 0;
    }

    @Override
    public void prependToTag(int tagId, String value) {

        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    if (standardTag != null) {
                        standardTag.tagValue.reverse();
                        char[] prepend = FixMessage.reverse(value);
                        standardTag.tagValue.append(prepend);
                        standardTag.tagValue.reverse();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void truncateTag(int tagId, int length) {
        // Cuts the first match in each group down to length chars, so ABCDEF with 3 becomes ABC;
        // shorter values stay as they are, and a negative length makes setLength throw.
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);

                    if (standardTag != null) {
                        if (standardTag.tagValue.length() > length) {
                            standardTag.tagValue.setLength(length);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void trimTag(int tagId) {
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    // An empty value is skipped, since charAt(0) would throw on it.
                    if (standardTag != null && standardTag.tagValue.length() > 0) {
                        // String.trim strips chars at or below a space from both ends, so a new
                        // builder is made only when one end holds such a char.
                        if (standardTag.tagValue.charAt(0) <= ' '
                            || standardTag.tagValue.charAt(standardTag.tagValue.length() - 1) <= ' ') {
                            final String trimmed = standardTag.tagValue.toString().trim();
                            standardTag.tagValue = new StringBuilder(trimmed);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void trimFromTagStart(int tagId, String charToTrim) {
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    if (standardTag != null) {
                        FixMessage.trimFromStart(charToTrim, standardTag);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void trimFromTagEnd(int tagId, String valueToTrim) {
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    if (standardTag != null) {
                        // Cuts at the first occurrence of valueToTrim, dropping it and everything
                        // after it rather than just a matching suffix: A-B-C with - gives A, and a
                        // value without any occurrence is left alone.
                        final int loc = standardTag.tagValue.indexOf(valueToTrim);
                        if (loc != -1) {
                            standardTag.tagValue = new StringBuilder(standardTag.tagValue.substring(0, loc));
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void toUpperCase(int tagId) {
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    if (standardTag != null) {
                        // Changes one char at a time with Character.toUpperCase(char), so the
                        // length of the value never changes.
                        for (int j = 0; j < standardTag.tagValue.length(); j++) {
                            standardTag.tagValue.setCharAt(j,
                                                           Character.toUpperCase(standardTag.tagValue
                                                                                         .charAt(j)));
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void toLowerCase(int tagId) {
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    if (standardTag != null) {
                        for (int j = 0; j < standardTag.tagValue.length(); j++) {
                            standardTag.tagValue.setCharAt(j,
                                                           Character.toLowerCase(standardTag.tagValue
                                                                                         .charAt(j)));
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void formatDouble(int tagId, String format) {
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    if (standardTag != null) {
                        FixMessage.formatDoubleValue(format, standardTag);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void formatDouble(List<Integer> tags, String format) {
        // Each id is handled on its own, formatting the first matching tag in every group.
        for (int tag : tags) {
            formatDouble(tag, format);
        }
    }

    @Override
    public void appendToTag(int tagId, String value) {
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    if (standardTag != null) {
                        // Appends in place to the first match in each group; groups without the id
                        // get nothing.
                        standardTag.tagValue.append(value);

                    }
                    break;
                }
            }
        }
    }

    @Override
    public void calculateTag(int tagId, char operation, Double operand, String format) {
        for (ArrayList<FixTag> group : theGroups) {
            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    StandardTag standardTag = SafeCast.as(StandardTag.class, tag);
                    if (standardTag != null) {
                        FixMessage.calculateValue(operation, operand, format, standardTag);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void splitTag(int tagId, String token, int targetTag1, int targetTag2,
                         boolean deleteOriginal) {
        // In each group, the last tags found with tagId, targetTag1 and targetTag2 are the ones
        // used.
        for (ArrayList<FixTag> group : theGroups) {
            StandardTag standardTag = null;
            FixTag target1 = null;
            FixTag target2 = null;

            for (FixTag tag : group) {
                if (tag.tagID == tagId) {
                    standardTag = SafeCast.as(StandardTag.class, tag);
                }
                if (tag.tagID == targetTag1) {
                    target1 = tag;
                }
                if (tag.tagID == targetTag2) {
                    target2 = tag;
                }
            }

            if (standardTag != null) {
                final int loc = standardTag.tagValue.indexOf(token);
                // Splits at the first token: EUR/USD with / puts EUR in targetTag1 and USD in
                // targetTag2, replacing one existing tag of each target id; without the token the
                // targets stay as they are.
                if (loc != -1) {
                    if (target1 != null) {
                        group.remove(target1);
                    }
                    if (target2 != null) {
                        group.remove(target2);
                    }
                    group.add(new StandardTag(targetTag1, standardTag.tagValue.substring(0, loc)));
                    group.add(new StandardTag(targetTag2, standardTag.tagValue.substring(loc
                                                                                         + token.length())));
                }
                // Runs whether or not the token was found, so the source can be removed even when
                // no split was made.
                if (deleteOriginal) {
                    group.remove(standardTag);
                }

            }
        }
    }
}
