/*
 * A marker type with no methods, passed to SOAPSender as empty arrays.
 */
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

public interface SOAPInterceptor {
}
