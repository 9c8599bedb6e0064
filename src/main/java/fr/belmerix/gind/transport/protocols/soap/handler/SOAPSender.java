package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends SOAP 1.1 requests over HTTP. The interceptors the callers pass are accepted; none is
 * applied.
 */
public class SOAPSender {

	public static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public SOAPSender(SOAPInterceptor[] interceptors) {
	}

	/**
	 * Posts the document's root in an Envelope and returns the first element of the response
	 * Body as a document, or null when the Body is empty. A Fault is thrown with its faultstring.
	 */
	public Document sendSoapRequest(Document request, String address, String soapAction) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) URI.create(address).toURL().openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction != null ? soapAction : "\"\"");
		try (OutputStream out = connection.getOutputStream()) {
			DOMUtil.getInstance().write(envelope(request.getDocumentElement()), out, false);
		}
		Document response;
		try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
			response = DOMUtil.getInstance().parse(in);
		}
		Element content = bodyContent(response);
		if (content == null) {
			return null;
		}
		if (SOAP_ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
			throw new Exception(DOMUtil.getInstance().findElementsByNameWithoutNS(content, "faultstring", false).get(0).getTextContent());
		}
		Document res = DOMUtil.getInstance().newDocument();
		res.appendChild(res.importNode(content, true));
		return res;
	}

	/**
	 * A new Envelope whose Body holds a copy of the content (nothing when it is null).
	 */
	public static Document envelope(Node content) throws Exception {
		Document doc = DOMUtil.getInstance().newDocument();
		Element envelope = (Element) doc.appendChild(doc.createElementNS(SOAP_ENV, "soap:Envelope"));
		Element body = (Element) envelope.appendChild(doc.createElementNS(SOAP_ENV, "soap:Body"));
		if (content != null) {
			body.appendChild(doc.importNode(content, true));
		}
		return doc;
	}

	/**
	 * The first element of the Body of the envelope, or null.
	 */
	public static Element bodyContent(Document envelope) {
		List<Element> body = DOMUtil.getInstance().findElementsByNameWithoutNS(envelope.getDocumentElement(), "Body", false);
		List<Element> content = body.isEmpty() ? List.of() : DOMUtil.getInstance().getElements(body.get(0));
		return content.isEmpty() ? null : content.get(0);
	}
}
