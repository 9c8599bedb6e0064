/*
 * Builds a CoreGov client as a dynamic proxy: each interface call marshals its single argument,
 * posts it over SOAP with the method name as SOAPAction, and unmarshals the response Body into the
 * method's return type.
 */
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import java.lang.reflect.Proxy;

import org.w3c.dom.Document;

public class CoreGovClient {

	/**
	 * A CoreGov whose each call sends its request over SOAP to the address and returns the
	 * unmarshalled response.
	 */
	public static CoreGov createClient(String address) {
		// One sender serves every call of the proxy; it holds no state, the interceptor array
		// being empty.
		SOAPSender sender = new SOAPSender(new SOAPInterceptor[0]);
		return (CoreGov) Proxy.newProxyInstance(CoreGov.class.getClassLoader(), new Class<?>[] { CoreGov.class }, (proxy, method, args) -> {
			Document response = sender.sendSoapRequest(XMLJAXBContext.getInstance().marshallAnyElement(args[0]), address, method.getName());
			return XMLJAXBContext.getInstance().unmarshallDocument(response, method.getReturnType());
		});
	}
}
