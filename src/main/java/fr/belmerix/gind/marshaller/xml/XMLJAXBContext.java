/*
 * Lazily builds one shared JAXBContext over the listed generated packages and uses it to turn
 * objects into DOM documents and back. getInstance is synchronized, so only one context is ever
 * created.
 */
package fr.belmerix.gind.marshaller.xml;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import jakarta.xml.bind.JAXBContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One JAXB context over every package generated from src/main/resources/xsd.
 */
public class XMLJAXBContext {

	private static XMLJAXBContext instance = null;
	private final JAXBContext context;

	private XMLJAXBContext() throws Exception {
		// A colon-separated package list, so a type outside these packages cannot be marshalled;
		// the class's own loader finds their generated factories.
		context = JAXBContext.newInstance("gind.org.oasis_open.docs.wsn.b_2:fr.belmerix.gind.model.interpretation.config:fr.belmerix.gind.eventtype:fr.belmerix.gind.json_connector:fr.belmerix.gind.modeler.genericmodel:fr.belmerix.gind.sharedOptions:fr.belmerix.gind.gov.core_gov", XMLJAXBContext.class.getClassLoader());
	}

	public static synchronized XMLJAXBContext getInstance() throws Exception {
		if (instance == null) {
			instance = new XMLJAXBContext();
		}
		return instance;
	}

	public Document marshallAnyElement(Object element) throws Exception {
		Document doc = DOMUtil.getInstance().newDocument();
		// A marshaller is made per call, since JAXB marshallers and unmarshallers are not
		// thread-safe, unlike the context.
		context.createMarshaller().marshal(element, doc);
		return doc;
	}

	/**
	 * Unmarshalls a document (or an element) as the declared type, whatever its element name.
	 */
	public <T> T unmarshallDocument(Node node, Class<T> type) throws Exception {
		return context.createUnmarshaller().unmarshal(node, type).getValue();
	}
}
