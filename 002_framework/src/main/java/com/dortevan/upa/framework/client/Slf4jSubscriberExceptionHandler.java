/*
 * Routes exceptions thrown by Guava EventBus subscribers to an SLF4J logger named after this class
 * plus a caller-supplied identifier. For example, identifier "x" gives a logger name ending in
 * ".Slf4jSubscriberExceptionHandler.x"; a null identifier fails construction.
 */
package com.dortevan.upa.framework.client;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Slf4jSubscriberExceptionHandler implements SubscriberExceptionHandler {
	private final Logger logger;

	public Slf4jSubscriberExceptionHandler(String identifier) {
		logger = LoggerFactory.getLogger(Slf4jSubscriberExceptionHandler.class.getName() + "." + Preconditions.checkNotNull(identifier));
	}

	@Override
	public void handleException(final Throwable exception, final SubscriberExceptionContext context) {
		logger.error("Could not dispatch event: {} to {}", context.getSubscriber(), context.getSubscriberMethod(), exception);
	}
}
