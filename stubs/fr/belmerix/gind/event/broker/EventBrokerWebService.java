package fr.belmerix.gind.event.broker;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;

import java.util.Map;

/**
 * Stand-in for the event broker, another program: serves one SubscriberBrokerManagerImpl as
 * "BrokerSubscriber" and "BrokerPublisher". Arguments: port.
 */
public class EventBrokerWebService extends SPIWebServicePrimitives {

	public void onInit(Map<String, Object> context) {
		SubscriberBrokerManagerImpl broker = new SubscriberBrokerManagerImpl();
		registerWSImplementation("BrokerSubscriber", broker);
		registerWSImplementation("BrokerPublisher", broker);
	}

	public static void main(String[] args) throws Exception {
		new EventBrokerWebService().start(Map.of("host", "localhost", "port", Integer.parseInt(args[0])), strictStandAloneMode);
	}
}
