/*
 * Receives WS-Notification messages, turns the carried event into a standalone DOM document,
 * gathers any context values sent alongside it, and runs every handler registered for that event's
 * root element name with both. The handler table is a shared two-level map whose inner lists are
 * merged across all outer entries at lookup time. Both public and lookup methods are synchronized,
 * so notifications are processed one at a time per instance. Errors, including the no-handler
 * case, are logged and swallowed rather than returned to the sender.
 */
package fr.belmerix.gind.event.ml.manager;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.ml.MLHandler;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MLConfigManagerNotifier extends AbstractNotifierClient {

	private static final Logger LOG = LoggerFactory.getLogger(MLConfigManagerNotifier.class.getName());
	/**
	 * Static, so the count is shared by every instance and only grows after all handlers for a
	 * notification have run without error.
	 */
	private static final AtomicInteger cpt = new AtomicInteger();
	/**
	 * Kept by reference, so entries the caller adds or removes later are seen on the next lookup.
	 */
	private Map<String, Map<QName, List<MLHandler>>> mapExecRuntime = null;
	private String producerAddress = null;

	public MLConfigManagerNotifier(String producerAddress, Map<String, Map<QName, List<MLHandler>>> map) throws Exception {
		super(producerAddress);
		this.producerAddress = producerAddress;
		this.mapExecRuntime = map;
	}

	@Override
	public synchronized void notify(GJaxbNotify notify) {
		LOG.debug("Executing operation notify on cep");
		try {
			Document event = getEventInNotify(notify);
			LOG.debug("****** Notify on CEP: \n" + XMLPrettyPrinter.print(event));
			Map<QName, String> context = new HashMap<>();
			for (Object obj : notify.getAny()) {
				Element elmt = (Element) obj;
				// Only direct child elements of this context element become entries; a repeated
				// qualified name keeps the last text value.
				if (elmt.getLocalName().equals("context") && elmt.getNamespaceURI().equals("http://www.gind.belmerix.fr")) {
					List<Element> children = DOMUtil.getInstance().getElements(elmt);
					children.forEach(e -> {
						QName qname = new QName(e.getNamespaceURI(), e.getLocalName());
						String value = e.getTextContent();
						context.put(qname, value);
					});
				}
			}

			// Lookup key is namespace plus local name of the root, ignoring any prefix.
			QName eventQName = new QName(event.getDocumentElement().getNamespaceURI(), event.getDocumentElement().getLocalName());

			List<MLHandler> mlHandlers = findMLHandlers(eventQName);
			if (mlHandlers.isEmpty()) {
				LOG.warn("Impossible to find rules corresponding to event: " + eventQName);
				// Caught just below, so the sender never sees it and the counter is not
				// incremented.
				throw new RuntimeException("Impossible to find rules corresponding to event: " + eventQName + ":\n" + XMLPrettyPrinter.print(event));
			}
			for (MLHandler mlHandler : mlHandlers) {
				mlHandler.execute(event, context);
			}
			LOG.debug("****** NUMBER OF NOTIFICATION RECEIVED ON CEP: " + cpt.incrementAndGet());

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Handlers for the same event from several outer entries are concatenated in map iteration
	 * order; an empty list means no entry knows the event.
	 */
	private synchronized List<MLHandler> findMLHandlers(QName eventQName) {
		List<MLHandler> res = new ArrayList<>();
		for (Map<QName, List<MLHandler>> mapExec : mapExecRuntime.values()) {
			if (mapExec.get(eventQName) != null) {
				res.addAll(mapExec.get(eventQName));
			}
		}
		return res;
	}

	private Document getEventInNotify(GJaxbNotify notify) throws Exception {
		Document doc = null;
		// With several messages only the last one's document survives; with none the result is
		// null and the root lookup in notify fails into its catch.
		for (GJaxbNotificationMessageHolderType msgh : notify.getNotificationMessage()) {
			if (msgh.getMessage().getAny() instanceof Element) {
				Element elmt = (Element) msgh.getMessage().getAny();
				doc = DOMUtil.getInstance().newDocument();
				// adoptNode moves the element out of the incoming notify tree rather than copying
				// it.
				doc.appendChild(doc.adoptNode(elmt));
			} else {
				doc = XMLJAXBContext.getInstance().marshallAnyElement(msgh.getMessage().getAny());
			}
		}
		return doc;
	}
}
