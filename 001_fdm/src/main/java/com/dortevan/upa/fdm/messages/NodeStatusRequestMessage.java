/*
 * Turns the node-status message into a request. The requestor takes the place of the inherited
 * name, and addInterest fills an ordered list of node names that is read back by iteration. The
 * buffer size grows with each listed name. Equality and hashing use only the list and the
 * requestor, so the inherited state has no effect on them.
 */
package com.dortevan.upa.fdm.messages;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

public class NodeStatusRequestMessage extends NodeStatusMessage implements Iterable<String> {

    /**
     * Keeps insertion order and duplicates; iteration, size and equality all read this list.
     */
    private final List<String> nodeList = new ArrayList<>();
    private String requestor = "";

    public NodeStatusRequestMessage(final String name) {
        requestor = name;
    }

    public NodeStatusRequestMessage() {
    }

    public void addInterest(final String name) {
        nodeList.add(name);
    }

    public int size() {
        return nodeList.size();
    }

    /**
     * Writes the requestor, not the inherited name field, so setName and getName stay paired in
     * this subclass.
     */
    @Override
    public void setName(final String newName) {
        requestor = newName;
    }

    @Override
    public String getName() {
        return requestor;
    }

    @Override
    public int getBufferSize() {
        // For example, requestor "a1" with nodes "n1" and "n22" gives 2 + 128 + (2 + 32) + (3 +
        // 32) = 199.
        int size = requestor.length() + 128;
        for (String name : nodeList) {
            size += name.length() + 32;
        }
        return size;
    }

    @Override
    public Iterator<String> iterator() {
        return nodeList.iterator();
    }

    @Override
    public void forEach(Consumer<? super String> action) {
        nodeList.forEach(action);
    }

    @Override
    public Spliterator<String> spliterator() {
        return nodeList.spliterator();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeStatusRequestMessage)) {
            return false;
        }
        NodeStatusRequestMessage that = (NodeStatusRequestMessage) o;
        // The list comparison depends on order, so the same nodes added in a different order make
        // unequal messages.
        return Objects.equal(nodeList, that.nodeList)
                && Objects.equal(requestor, that.requestor);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeList, requestor);
    }
}
