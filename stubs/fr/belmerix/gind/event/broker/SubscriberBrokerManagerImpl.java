package fr.belmerix.gind.event.broker;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Stand-in for the event broker's subscription and publication endpoints: records the consumers
 * per topic, and sends each Notify to the consumers of its topics.
 */
public class SubscriberBrokerManagerImpl {

	private static final Logger LOG = LoggerFactory.getLogger(SubscriberBrokerManagerImpl.class.getName());
	private final Map<QName, Set<String>> consumers = new ConcurrentHashMap<>();
	private final SOAPSender sender = new SOAPSender(new SOAPInterceptor[0]);

	public void subscribe(GJaxbSubscribe subscribe) {
		LOG.info("Subscription of {} on topic {}", subscribe.getConsumerReference(), subscribe.getTopicExpression());
		consumers.computeIfAbsent(subscribe.getTopicExpression(), topic -> ConcurrentHashMap.newKeySet()).add(subscribe.getConsumerReference());
	}

	/**
	 * Consumers in this JVM are called directly, the others over SOAP.
	 */
	public void notify(GJaxbNotify notify) throws Exception {
		Document doc = XMLJAXBContext.getInstance().marshallAnyElement(notify);
		LOG.info("Notify received:\n{}", XMLPrettyPrinter.print(doc));
		for (GJaxbNotificationMessageHolderType message : notify.getNotificationMessage()) {
			for (String consumer : consumers.getOrDefault(message.getTopic(), Set.of())) {
				LOG.info("Sending notification on topic {} to {}", message.getTopic(), consumer);
				AbstractNotifierClient localConsumer = LocalRegistry.getInstance().findNotifierByAddress(consumer);
				if (localConsumer != null) {
					localConsumer.notify(notify);
				} else {
					sender.sendSoapRequest(doc, consumer, null);
				}
			}
		}
	}
}
