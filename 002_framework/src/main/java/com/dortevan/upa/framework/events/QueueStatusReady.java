/*
 * Declares no fields or methods, so an instance carries nothing beyond its type.
 */
package com.dortevan.upa.framework.events;

public class QueueStatusReady {

}
