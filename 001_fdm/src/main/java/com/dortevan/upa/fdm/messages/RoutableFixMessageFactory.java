package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.exceptions.FixDomainException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the list of authorised classes for decoding from UPA messages and provides the
 * instantiation service.
 *
 */
public class RoutableFixMessageFactory {

    private static final HashMap<Integer, Constructor<? extends RoutableFixMessage>> messageClasses = new HashMap<>();
    private static final HashMap<Class<? extends RoutableFixMessage>, Integer> elementListNumbers = new HashMap<>();

    private static final Logger logger= LoggerFactory.getLogger(RoutableFixMessageFactory.class);


    /**
     * Static method intended to be called (before configuration) to register any custom decoders that this particular build is capable of
     * handling with the message decoding
     * @param elementListNumber the list number that the class can handle
     * @param messageClass the concrete class that will be instanciated for this list number
     */
    static public void addMessageClass(int elementListNumber, Class<? extends RoutableFixMessage> messageClass) throws FixDomainException {
        try {
            // get constructor for the class
            Constructor<? extends RoutableFixMessage> constructor = messageClass.getConstructor(UPAStreamProperties.class);

            // add to collections
            messageClasses.put( elementListNumber, constructor );
            elementListNumbers.put( messageClass, elementListNumber);
            logger.trace("Adding {} to list for {}", elementListNumber, messageClass.getCanonicalName());
        } catch (NoSuchMethodException nsme) {
            throw new FixDomainException("Invalid class specified for decoder");
        }
    }

    static public Optional<Integer>  getNumberForClass(Class<? extends RoutableFixMessage> messageClass) {
        return Optional.ofNullable(elementListNumbers.get(messageClass));
    }
    /**
     * Attempts to create an concrete instance of a class for the supplied list number.  If none of the configured classes can decode
     * the list number then a RoutableEquityMessage will be created for that list number
     * @param elementListNumber the list number being decoded
     * @param streamProperties the stream properties passed to the created instance
     * @return the created instance (implemented by a decoder utilising the FIX dictionary)
     * @throws FixDomainException if an error is encountered while attempting to create the requested decoder (typically an error class is
     * supplied that does not generate a instance therefore cannot exist)
     */
    static public Optional<RoutableFixMessage> getRoutableFixMessage(int elementListNumber, UPAStreamProperties streamProperties) throws FixDomainException {

        try {
            Constructor<? extends RoutableFixMessage> constructor = messageClasses.get(elementListNumber);
            if (constructor == null) {
                logger.trace("No suitable constructor for routable fix message with list number {}.", elementListNumber);
                return Optional.of(new RoutableEquityMessage(streamProperties));
            } else
                return Optional.ofNullable(constructor.newInstance(streamProperties));

        } catch (InstantiationException| IllegalAccessException | InvocationTargetException e) {
            logger.error("Error instantiating routable message from lsit number {}", elementListNumber);
            throw new FixDomainException(e.getMessage());
        }

    }
}
