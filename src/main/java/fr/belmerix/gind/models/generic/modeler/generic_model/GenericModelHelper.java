/*
 * Static lookups over generic-model nodes, edges and properties: finding a property by name,
 * filtering edges by type, reading a node's name, and removing duplicate nodes or edges by id.
 * Searches scan the lists in order.
 */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;

public class GenericModelHelper {

	public static final String COLLABORATION_DOMAIN = "http://www.gind.belmerix.fr/collaboration";

	/**
	 * The type of that name in the collaboration domain.
	 */
	public static QName collab(String name) {
		return new QName(COLLABORATION_DOMAIN, name);
	}

	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
		return findProperty(name, properties, false);
	}

	/**
	 * The first property of that name, or null.
	 */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean ignoreCase) {
		for (GJaxbProperty property : properties) {
			// name is dereferenced, so a null name throws NullPointerException, while a property
			// whose name is null simply does not match.
			if (ignoreCase ? name.equalsIgnoreCase(property.getName()) : name.equals(property.getName())) {
				return property;
			}
		}
		return null;
	}

	public static List<GJaxbEdge> findEdgesByType(QName type, List<GJaxbEdge> edges) {
		// Calling equals on the given type skips edges without a type instead of failing; the
		// returned list cannot be modified.
		return edges.stream().filter(edge -> type.equals(edge.getType())).toList();
	}

	/**
	 * The value of the node's "name" property, or null.
	 */
	public static String getName(GJaxbNode node) {
		GJaxbProperty name = findProperty("name", node.getProperty());
		return name != null ? name.getValue() : null;
	}

	public static void deleteDuplicateNodes(List<GJaxbNode> nodes) {
		deleteDuplicates(nodes, GJaxbNode::getId);
	}

	public static void deleteDuplicateEdges(List<GJaxbEdge> edges) {
		deleteDuplicates(edges, GJaxbEdge::getId);
	}

	/**
	 * Keeps, in place, the first element of each id.
	 */
	private static <T> void deleteDuplicates(List<T> elements, Function<T, String> id) {
		Set<String> seen = new HashSet<>();
		// Set.add returns false for an id already seen, so with ids a, b, a only the third element
		// is removed; the list must be modifiable, and a null id is kept once like any other.
		elements.removeIf(element -> !seen.add(id.apply(element)));
	}
}
