/*
 * Helpers for the notifier tests: a free port finder, a SOAP client call, and a way to serve any
 * object as a SOAP endpoint. It also builds rules, deploy requests and sensor event notifications
 * on knowledge space "k", with collaboration "c" except where deploy is given another. Sink
 * records the notifications sent to it.
 */
package fr.belmerix.gind.event.ml.manager;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.json_connector.GJaxbSensorEvent;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbEventAction;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbSubscriptionRequiredType;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

final class TestSupport {

	/**
	 * Keys the rules in the runtime map and is the corresponding event of each subscription entry
	 * config builds.
	 */
	static final QName SENSOR_EVENT = new QName("http://www.gind.belmerix.fr/json_connector", "sensorEvent");

	static int freePort() throws Exception {
		// Port 0 lets the operating system pick an unused port, and the socket is closed before
		// the number is returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A SOAP call as a client makes it; null when the response Body is empty. */
	static <T> T call(String address, Object request, Class<T> responseType) throws Exception {
		// The request is marshalled to a DOM document and sent without interceptors, and a
		// non-null reply is unmarshalled into responseType.
		Document response = new SOAPSender(new SOAPInterceptor[0]).sendSoapRequest(XMLJAXBContext.getInstance().marshallAnyElement(request), address, null);
		return response == null ? null : XMLJAXBContext.getInstance().unmarshallDocument(response, responseType);
	}

	static SPIWebServicePrimitives serve(int port, String name, Object implementation) throws Exception {
		SPIWebServicePrimitives server = new SPIWebServicePrimitives() {
			public void onInit(Map<String, Object> context) {
				registerWSImplementation(name, implementation);
			}
		};
		server.start(Map.of("host", "localhost", "port", port), SPIWebServicePrimitives.strictStandAloneMode);
		return server;
	}

	/** A rule of collaboration "c", knowledge space "k" on sensorEvent, subscribed when a subscriber is given. */
	static GJaxbInterpretationConfig config(String id, String module, String subscriber, QName topic, String destination) {
		GJaxbInterpretationConfig config = new GJaxbInterpretationConfig();
		config.setId(id);
		config.setName("rule " + id);
		config.setContext(new GJaxbInterpretationConfig.Context());
		config.getContext().setCollaborationName("c");
		config.getContext().setKnowledgeSpaceName("k");
		// Set even without a subscriber, so the rule has an empty entry list rather than null.
		config.getContext().setSubscriptionsRequired(new GJaxbInterpretationConfig.Context.SubscriptionsRequired());
		config.setMlConfig(new GJaxbInterpretationConfig.MlConfig());
		config.getMlConfig().setModule(new GJaxbInterpretationConfig.MlConfig.Module());
		config.getMlConfig().getModule().setPluggedOn(module);
		// A subscriber adds one entry (topic, address to subscribe to, SENSOR_EVENT as the event
		// it carries) and turns on activateRequiredSubscriptions.
		if (subscriber != null) {
			config.getMlConfig().setActivateRequiredSubscriptions(true);
			GJaxbSubscriptionRequiredType entry = new GJaxbSubscriptionRequiredType();
			entry.setTopic(topic);
			entry.setEndpointAddressToSubscribe(subscriber);
			entry.setCorrespondingEvent(SENSOR_EVENT);
			config.getContext().getSubscriptionsRequired().getEntry().add(entry);
		}
		// A destination adds an action that publishes a publishModelEvent on topic "models" to
		// that address. The test's published() decodes these events.
		if (destination != null) {
			GJaxbEventAction action = new GJaxbEventAction();
			action.setEventElementName(new QName("http://www.gind.belmerix.fr/EventType", "publishModelEvent"));
			action.setTopic(new QName("http://www.gind.belmerix.fr/topics", "models"));
			action.getPublishDestination().add(destination);
			config.getEventAction().add(action);
		}
		return config;
	}

	static GJaxbDeploy deploy(String collaborationName, GJaxbInterpretationConfig... configs) {
		GJaxbDeploy deploy = new GJaxbDeploy();
		deploy.setCollaborationName(collaborationName);
		// The knowledge space is fixed to "k" like config's rules, while the collaboration comes
		// from the argument.
		deploy.setKnowledgeSpaceName("k");
		deploy.setInterpretationConfigs(new GJaxbInterpretationConfigs());
		deploy.getInterpretationConfigs().getInterpretationConfig().addAll(List.of(configs));
		return deploy;
	}

	/** A Notify of a sensorEvent with the context a connector gives it. */
	static GJaxbNotify sensorEvent(QName topic, String sensorId, String eventId) throws Exception {
		Document payload = XMLJAXBContext.getInstance().marshallAnyElement(new GJaxbSensorEvent());
		String ns = "http://www.gind.belmerix.fr";
		// Map.of rejects null values, so sensorId and eventId must be non-null. The sensor id
		// serves as both data source id and data source name.
		Map<QName, String> context = Map.of(new QName(ns, "collaborationName"), "c", new QName(ns, "knowledgeSpaceName"), "k", new QName(ns, "dataSourceId"), sensorId, new QName(ns, "dataSourceName"), sensorId, new QName(ns, "eventId"), eventId);
		return WSNHelper.getInstance().createNotification(null, "test", topic, payload, context);
	}

	/** Records the notifications it receives. */
	static class Sink extends AbstractNotifierClient {
		/**
		 * CopyOnWriteArrayList lets server threads append while a test iterates or clears the
		 * list, without ConcurrentModificationException.
		 */
		final List<GJaxbNotify> received = new CopyOnWriteArrayList<>();

		Sink(String address) {
			super(address);
		}

		@Override
		public void notify(GJaxbNotify notify) {
			received.add(notify);
		}
	}
}
