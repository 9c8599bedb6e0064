package fr.belmerix.gind.commons.utils.xml;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianCalendarHelper {

	private static final XMLGregorianCalendarHelper INSTANCE = new XMLGregorianCalendarHelper();

	public static XMLGregorianCalendarHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Now, in the time zone of this machine. The collaboration and knowledge space do not change it.
	 */
	public XMLGregorianCalendar getNewCalendar(String collaborationName, String knowledgeSpaceName) throws Exception {
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
	}
}
