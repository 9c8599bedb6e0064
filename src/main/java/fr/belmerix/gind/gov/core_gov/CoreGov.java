package fr.belmerix.gind.gov.core_gov;

/**
 * The governance server's core: queries on a knowledge space and its nodes.
 */
public interface CoreGov {

	GJaxbQueryResponse query(GJaxbQuery parameters) throws Exception;

	GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws Exception;
}
