package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.event.broker.SubscriberBrokerManagerImpl;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;

import javax.xml.namespace.QName;

/**
 * Receives the notifications sent to its address, and subscribes that address on topics.
 */
public abstract class AbstractNotifierClient {

	private String address = null;

	public AbstractNotifierClient(String address) {
		this.address = address;
	}

	public abstract void notify(GJaxbNotify notify);

	/**
	 * Sends a Subscribe over SOAP to the subscriber address of a broker.
	 */
	public void subscribeOn(String subscriberAddress, QName topic) throws Exception {
		new SOAPSender(new SOAPInterceptor[0]).sendSoapRequest(XMLJAXBContext.getInstance().marshallAnyElement(createSubscribe(topic)), subscriberAddress, null);
	}

	/**
	 * Hands the Subscribe to a broker running in this JVM.
	 */
	public void subscribeOn(SubscriberBrokerManagerImpl broker, QName topic) {
		broker.subscribe(createSubscribe(topic));
	}

	private GJaxbSubscribe createSubscribe(QName topic) {
		GJaxbSubscribe subscribe = new GJaxbSubscribe();
		subscribe.setConsumerReference(address);
		subscribe.setTopicExpression(topic);
		return subscribe;
	}
}
