package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.exceptions.FixDomainException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixMessageFactory {
	private static final HashMap<Integer, Constructor<? extends FixMessage>> messageClasses = new HashMap<>();
	
	private static final HashMap<Class<? extends FixMessage>, Integer> elementListNumbers = new HashMap<>();
	
	private static final Logger logger = LoggerFactory.getLogger(FixMessageFactory.class);
	
	public static void addMessageClass(int elementListNumber, Class<? extends FixMessage> messageClass) throws FixDomainException {
		try {
			// Looking the constructor up here rejects a class without it at registration time
			// instead of when a message is built.
			final Constructor<? extends FixMessage> constructor = messageClass.getConstructor(UPAStreamProperties.class);
			logger.trace("Adding {} to list for {}", elementListNumber, messageClass.getCanonicalName());
			// Registering a number again replaces its constructor, but the earlier class keeps its
			// reverse entry.
			elementListNumbers.put(messageClass, elementListNumber);
			messageClasses.put(elementListNumber, constructor);
		} catch (NoSuchMethodException nsme) {
			throw new FixDomainException("Invalid class specified for decoder");
		}
	}
	
	public static Optional<Integer> getNumberForClass(Class<? extends FixMessage> messageClass) {
		return Optional.ofNullable(elementListNumbers.get(messageClass));
	}
	
	public static Optional<FixMessage> getFixMessage(int elementListNumber, UPAStreamProperties streamProperties) throws FixDomainException {
		Constructor<? extends FixMessage> constructor;
		try {
			constructor = messageClasses.get(elementListNumber);
			if (constructor == null) {
				logger.trace("No suitable constructor for fix message with list number {}.", elementListNumber);
				return Optional.of(new FixMessage(streamProperties));
			}
			return Optional.ofNullable(constructor.newInstance(streamProperties));
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			logger.error("Error instantiating fix message from list number {}", elementListNumber);
			// Only the cause's message is carried into the new exception.
			throw new FixDomainException(e.getMessage());
		}
	}
}
