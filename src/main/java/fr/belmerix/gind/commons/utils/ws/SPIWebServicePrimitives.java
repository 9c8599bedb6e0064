package fr.belmerix.gind.commons.utils.ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A service that runs its own HTTP server and serves its implementations as SOAP 1.1, one per
 * name, at http://host:port/name.
 */
public abstract class SPIWebServicePrimitives {

	private static final Logger LOG = LoggerFactory.getLogger(SPIWebServicePrimitives.class.getName());

	/** The service runs its own HTTP server. */
	public static final String strictStandAloneMode = "strictStandAloneMode";

	final Map<String, Object> implementations = new ConcurrentHashMap<>();
	private Map<String, Object> context = null;
	private HttpServer server = null;
	private ExecutorService executor = null;

	public abstract void onInit(Map<String, Object> context);

	/**
	 * Calls onInit, then serves on the context's host and port. A notification handled here may
	 * call another server that calls back, hence a pool of threads rather than one.
	 */
	public void start(Map<String, Object> context, String mode) throws Exception {
		this.context = context;
		onInit(context);
		server = HttpServer.create(new InetSocketAddress((String) context.get("host"), (Integer) context.get("port")), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		LocalRegistry.getInstance().register(this);
		LOG.info("{} started on {}", getClass().getSimpleName(), address(""));
	}

	public void stop() {
		LocalRegistry.getInstance().unregister(this);
		server.stop(0);
		executor.shutdownNow();
	}

	public void registerWSImplementation(String name, Object implementation) {
		implementations.put(name, implementation);
		LocalRegistry.getInstance().register(address(name), implementation);
	}

	public Object getImplementation(Class<?> type) {
		return implementations.values().stream().filter(type::isInstance).findFirst().orElse(null);
	}

	/**
	 * The address at which the implementation registered under that name is served.
	 */
	protected String address(String name) {
		return "http://" + context.get("host") + ":" + context.get("port") + "/" + name;
	}

	/**
	 * The Body's first element names the operation: the implementation's public one-parameter
	 * method of that name, case ignored. Its result goes back in the response Body; an exception
	 * gives a Fault whose faultstring is its message.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Document response;
			try {
				response = SOAPSender.envelope(invoke(exchange));
			} catch (Exception e) {
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				LOG.debug("SOAP fault: {}", cause.getMessage(), cause);
				status = 500;
				response = SOAPSender.envelope(fault(cause.getMessage()));
			}
			DOMUtil.getInstance().write(response, out, false);
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.size());
		try (OutputStream body = exchange.getResponseBody()) {
			out.writeTo(body);
		}
	}

	private Element invoke(HttpExchange exchange) throws Exception {
		Object implementation = implementations.get(exchange.getRequestURI().getPath().substring(1));
		if (implementation == null) {
			throw new Exception("No service at " + exchange.getRequestURI().getPath());
		}
		Element request = SOAPSender.bodyContent(DOMUtil.getInstance().parse(exchange.getRequestBody()));
		String name = request != null ? request.getLocalName() : null;
		for (Method method : implementation.getClass().getMethods()) {
			if (method.getParameterCount() == 1 && method.getName().equalsIgnoreCase(name)) {
				Object result = method.invoke(implementation, XMLJAXBContext.getInstance().unmarshallDocument(request, method.getParameterTypes()[0]));
				return result != null ? XMLJAXBContext.getInstance().marshallAnyElement(result).getDocumentElement() : null;
			}
		}
		throw new Exception("Unknown operation: " + name);
	}

	private static Element fault(String message) throws Exception {
		Document doc = DOMUtil.getInstance().newDocument();
		Element fault = (Element) doc.appendChild(doc.createElementNS(SOAPSender.SOAP_ENV, "soap:Fault"));
		fault.appendChild(doc.createElement("faultcode")).setTextContent("soap:Server");
		fault.appendChild(doc.createElement("faultstring")).setTextContent(message);
		return fault;
	}
}
