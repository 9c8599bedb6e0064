package fr.belmerix.gind.event.ml;

import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * Runs on an event with the context of its notification (see MLManager, MLConfigManagerNotifier).
 */
public interface MLHandler {

	void execute(Document event, Map<QName, String> context) throws Exception;
}
