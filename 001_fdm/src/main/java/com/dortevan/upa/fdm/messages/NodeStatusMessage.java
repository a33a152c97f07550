/*
 * Carries one node's name and its up-or-down state. Equality and hashing use both fields, and
 * getBufferSize gives a sizing figure that grows with the name length.
 */
package com.dortevan.upa.fdm.messages;

import com.google.common.base.Objects;

public class NodeStatusMessage extends FrameworkMessage {

    public static final int NODE_STATUS_DOMAIN = 254;

    public enum NodeState {
        Up,
        Down
    }

    /**
     * Defaults to empty so a no-argument instance can be sized. The two-argument constructor
     * stores whatever it is given, and getBufferSize needs a non-null name.
     */
    private String name = "";
    /**
     * Stays null until it is set or passed to the constructor. equals compares it with ==, which
     * is exact for enum constants.
     */
    private NodeState state;

    public void setName(final String newName) {
        name = newName;
    }

    public void setState(final NodeState newState) {
        state = newState;
    }

    public NodeStatusMessage() {
    }

    public NodeStatusMessage(String name, NodeState state) {
        this.name = name;
        this.state = state;
    }

    public NodeState getState() {
        return state;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getBufferSize() {
        // Name length plus a fixed 96; for example "node1" gives 5 + 96 = 101.
        return name.length() + 96;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeStatusMessage)) {
            return false;
        }
        NodeStatusMessage that = (NodeStatusMessage) o;
        return Objects.equal(getName(), that.getName()) && getState() == that.getState();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getName(), getState());
    }
}
