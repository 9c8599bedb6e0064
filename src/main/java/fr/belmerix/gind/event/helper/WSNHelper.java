package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSNHelper {

	private static final WSNHelper INSTANCE = new WSNHelper();

	public static WSNHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * The elements that the Notify carries beside its messages, by QName.
	 */
	public Map<QName, Element> getAdditionalInformationInNotification(GJaxbNotify notify) {
		Map<QName, Element> res = new HashMap<>();
		for (Object any : notify.getAny()) {
			if (any instanceof Element element) {
				res.put(new QName(element.getNamespaceURI(), element.getLocalName()), element);
			}
		}
		return res;
	}

	/**
	 * A Notify of one message holding the payload's root, with the context beside it as
	 * {http://www.gind.belmerix.fr}context, one child element per entry. The destination is where
	 * the caller sends it; it is not written in the Notify.
	 */
	public GJaxbNotify createNotification(String destination, String producer, QName topic, Document payload, Map<QName, String> context) throws Exception {
		GJaxbNotify notify = new GJaxbNotify();
		GJaxbNotificationMessageHolderType message = new GJaxbNotificationMessageHolderType();
		message.setTopic(topic);
		message.setProducerReference(producer);
		message.setMessage(new GJaxbNotificationMessageHolderType.Message());
		message.getMessage().setAny(payload.getDocumentElement());
		notify.getNotificationMessage().add(message);

		Document doc = DOMUtil.getInstance().newDocument();
		Element contextElement = (Element) doc.appendChild(doc.createElementNS("http://www.gind.belmerix.fr", "context"));
		for (Map.Entry<QName, String> entry : context.entrySet()) {
			contextElement.appendChild(doc.createElementNS(entry.getKey().getNamespaceURI(), entry.getKey().getLocalPart())).setTextContent(entry.getValue());
		}
		notify.getAny().add(contextElement);
		return notify;
	}
}
