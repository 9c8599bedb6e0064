/*
 * Namespace-aware DOM helpers shared through one instance: building and parsing documents, writing
 * a node to a stream, and listing child elements. findElementsByNameWithoutNS builds on
 * getElements and compares local names only, so prefixed elements such as soap:Body are found
 * whatever prefix a sender chose.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMUtil {

	private static final DOMUtil INSTANCE = new DOMUtil();
	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	private DOMUtil() {
		// Without namespace awareness, parsed nodes report a null local name, so the local-name
		// lookups here and in SOAPSender would find nothing.
		factory.setNamespaceAware(true);
	}

	public static DOMUtil getInstance() {
		return INSTANCE;
	}

	public Document newDocument() throws Exception {
		return factory.newDocumentBuilder().newDocument();
	}

	public Document parse(InputStream in) throws Exception {
		return factory.newDocumentBuilder().parse(in);
	}

	public void write(Node node, OutputStream out, boolean indent) throws Exception {
		// A new Transformer per call; the identity transform copies the node as it is, indenting
		// only when asked.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		transformer.transform(new DOMSource(node), new StreamResult(out));
	}

	/**
	 * The child elements of the element, in document order.
	 */
	public List<Element> getElements(Element element) {
		List<Element> res = new ArrayList<>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element child) {
				res.add(child);
			}
		}
		return res;
	}

	/**
	 * The child elements (all descendants when deep) of that local name, whatever their
	 * namespace.
	 */
	public List<Element> findElementsByNameWithoutNS(Element element, String localName, boolean deep) {
		List<Element> res = new ArrayList<>();
		for (Element child : getElements(element)) {
			if (localName.equals(child.getLocalName())) {
				res.add(child);
			}
			if (deep) {
				// Recursion goes into every child, matched or not, so in deep mode a matching
				// parent comes before its matching descendants, in document order.
				res.addAll(findElementsByNameWithoutNS(child, localName, true));
			}
		}
		return res;
	}
}
