/*
 * Writes a whole document as an indented string, decoding the transformer's bytes as UTF-8, its
 * default XML output encoding.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

public class XMLPrettyPrinter {

	public static String print(Document document) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DOMUtil.getInstance().write(document, out, true);
		return out.toString(StandardCharsets.UTF_8);
	}
}
