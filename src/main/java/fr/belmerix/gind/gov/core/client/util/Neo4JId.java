package fr.belmerix.gind.gov.core.client.util;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;

/**
 * Ids of the governance's graph, suffixed by their collaboration and knowledge space.
 */
public class Neo4JId {

	public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeSpaceName) {
		return id + "_c__" + RegExpHelper.toRegexFriendlyName(collaborationName) + "_k__" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
	}

	/**
	 * The id without its collaboration and knowledge space suffix; unchanged when it has none.
	 */
	public static String cleanId(String id) {
		return id.replaceFirst("_c__\\w*_k__\\w*$", "");
	}
}
