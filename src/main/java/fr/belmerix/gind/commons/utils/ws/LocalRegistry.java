package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.event.consumer.AbstractNotifierClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The services started in this JVM and the implementations they serve, by address, so that
 * callers in the same JVM can reach them without SOAP.
 */
public class LocalRegistry {

	private static final LocalRegistry INSTANCE = new LocalRegistry();
	private final List<SPIWebServicePrimitives> services = new CopyOnWriteArrayList<>();
	private final Map<String, Object> implementations = new ConcurrentHashMap<>();

	public static LocalRegistry getInstance() {
		return INSTANCE;
	}

	void register(SPIWebServicePrimitives service) {
		services.add(service);
	}

	void register(String address, Object implementation) {
		implementations.put(address, implementation);
	}

	void unregister(SPIWebServicePrimitives service) {
		services.remove(service);
		implementations.values().removeIf(service.implementations::containsValue);
	}

	/**
	 * The started service of that class in this JVM, or null.
	 */
	public SPIWebServicePrimitives findWS(Class<?> type) {
		return services.stream().filter(type::isInstance).findFirst().orElse(null);
	}

	/**
	 * The notifier served at that address in this JVM, or null.
	 */
	public AbstractNotifierClient findNotifierByAddress(String address) {
		return implementations.get(address) instanceof AbstractNotifierClient notifier ? notifier : null;
	}
}
