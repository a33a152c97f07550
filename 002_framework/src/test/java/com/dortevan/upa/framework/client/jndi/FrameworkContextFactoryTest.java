/*
 * Checks that a context made directly by FrameworkContextFactory and an InitialContext built from
 * the same environment share their bindings. Objects bound through one are looked up, listed,
 * renamed and unbound through the other. Names registered with addClass then appear in the
 * xxQueueNames or xxTopicNames list according to their class.
 */
package com.dortevan.upa.framework.client.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.upa.framework.client.jndi.context.DelegatingContext;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.Test;

/**
 * J-J1: the JMS objects EMSMessagingHandler looks up, bound, listed, renamed and unbound through contexts of
 * FrameworkContextFactory (one namespace for the JVM), and DelegatingContext's queue and topic name lists.
 */
class FrameworkContextFactoryTest
{
    @Test
    void bindsLooksUpListsRenamesUnbindsAndListsQueueAndTopicNames() throws Exception
    {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, FrameworkContextFactory.class.getName());
        // The cast is needed because addClass, used below, is not part of javax.naming.Context.
        DelegatingContext binder = (DelegatingContext) new FrameworkContextFactory().getInitialContext(env);
        // JNDI makes InitialContext delegate to the factory named under INITIAL_CONTEXT_FACTORY,
        // so this is a second, separate view of the same names.
        Context reader = new InitialContext(env);

        // The factory is only bound and never connects, so its broker URL need not exist.
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://unused");
        ActiveMQQueue queue = new ActiveMQQueue("Q.IN");
        binder.bind("com.tfn.autex.TargetQueueConnectionFactory", factory);
        binder.bind("Q.IN", queue);
        assertSame(factory, reader.lookup("com.tfn.autex.TargetQueueConnectionFactory"));
        assertSame(queue, reader.lookup("Q.IN"));
        // A name already bound through binder must be refused through reader, not overwritten.
        assertThrows(NameAlreadyBoundException.class, () -> reader.bind("Q.IN", queue));
        assertThrows(NameNotFoundException.class, () -> reader.lookup("Q.NONE"));

        List<String> listed = new ArrayList<>();
        NamingEnumeration<NameClassPair> names = reader.list("");
        while (names.hasMore())
        {
            NameClassPair pair = names.next();
            listed.add(pair.getName() + "=" + pair.getClassName());
        }
        // This checks containment rather than the whole list, because the listing also holds the
        // connection factory and any other bindings in the namespace.
        assertTrue(listed.contains("Q.IN=" + ActiveMQQueue.class.getName()), listed.toString());

        // The rename is done through reader and checked through binder: the queue moves to the new
        // name and the old name stops resolving.
        reader.rename("Q.IN", "Q.OUT");
        assertSame(queue, binder.lookup("Q.OUT"));
        assertThrows(NameNotFoundException.class, () -> binder.lookup("Q.IN"));
        reader.unbind("Q.OUT");
        assertThrows(NameNotFoundException.class, () -> binder.lookup("Q.OUT"));

        // Of these three entries, only the ActiveMQQueue name is expected in xxQueueNames and only
        // the ActiveMQTopic name in xxTopicNames. The connection factory belongs to neither list.
        binder.addClass("Q.IN", ActiveMQQueue.class);
        binder.addClass("T.NEWS", ActiveMQTopic.class);
        binder.addClass("com.tfn.autex.TargetQueueConnectionFactory", ActiveMQConnectionFactory.class);
        assertEquals(List.of("Q.IN"), reader.lookup("xxQueueNames"));
        assertEquals(List.of("T.NEWS"), reader.lookup("xxTopicNames"));
    }
}
