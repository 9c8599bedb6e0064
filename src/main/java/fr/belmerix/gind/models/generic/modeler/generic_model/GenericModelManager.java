package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.List;

public class GenericModelManager {

	private GJaxbGenericModel model = null;

	public GenericModelManager(GJaxbGenericModel model) {
		this.model = model;
	}

	/**
	 * The first node of that id, or null.
	 */
	public GJaxbNode getNodeById(String id) {
		return model.getNode().stream().filter(node -> node.getId().equals(id)).findFirst().orElse(null);
	}

	/**
	 * The edges whose source has the node's id.
	 */
	public List<GJaxbEdge> findOutputEdgesOfNode(GJaxbNode node) {
		return model.getEdge().stream().filter(edge -> edge.getSource() != null && node.getId().equals(edge.getSource().getId())).toList();
	}
}
