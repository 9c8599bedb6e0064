package fr.belmerix.gind.gov.core;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**
 * Stand-in for the governance server, another program: serves a CoreGov as "GovCore" over one
 * generic model read from an XML file, whatever the collaboration and knowledge space asked.
 * Of the graph queries it answers the one MLManagerNotifier writes: the paths from a node along
 * the outgoing edges of one type. Arguments: port, model file.
 */
public class GovCoreWebService extends SPIWebServicePrimitives implements CoreGov {

	private static final Pattern MODEL_NODE_ID = Pattern.compile("modelNodeId : '((?:\\\\.|[^\\\\'])*)'");
	private static final Pattern RELATIONSHIP_TYPE = Pattern.compile("\\[f:`([^`]*)`");
	private GenericModelManager manager = null;

	public void onInit(Map<String, Object> context) {
		try (InputStream in = new FileInputStream((String) context.get("model"))) {
			manager = new GenericModelManager(XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().parse(in), GJaxbGenericModel.class));
		} catch (Exception e) {
			throw new UncheckedException(e.getMessage(), e);
		}
		registerWSImplementation("GovCore", this);
	}

	/**
	 * One generic model per path (s->a, s->a->b), as a graph database returns one row per path.
	 */
	public GJaxbQueryResponse query(GJaxbQuery parameters) throws Exception {
		Matcher nodeId = MODEL_NODE_ID.matcher(parameters.getQuery());
		Matcher relationshipType = RELATIONSHIP_TYPE.matcher(parameters.getQuery());
		if (!nodeId.find() || !relationshipType.find()) {
			throw new Exception("Unsupported query: " + parameters.getQuery());
		}
		GJaxbQueryResponse res = new GJaxbQueryResponse();
		res.setMultiple(new GJaxbQueryResponse.Multiple());
		GJaxbNode start = manager.getNodeById(Neo4JId.cleanId(nodeId.group(1).replaceAll("\\\\(.)", "$1")));
		if (start != null) {
			addPaths(List.of(start), List.of(), QName.valueOf(relationshipType.group(1)), res.getMultiple().getGenericModel());
		}
		return res;
	}

	private void addPaths(List<GJaxbNode> nodes, List<GJaxbEdge> edges, QName type, List<GJaxbGenericModel> res) {
		for (GJaxbEdge edge : GenericModelHelper.findEdgesByType(type, manager.findOutputEdgesOfNode(nodes.getLast()))) {
			if (!nodes.contains(edge.getTarget())) {
				GJaxbGenericModel path = new GJaxbGenericModel();
				path.getNode().addAll(nodes);
				path.getNode().add(edge.getTarget());
				path.getEdge().addAll(edges);
				path.getEdge().add(edge);
				res.add(path);
				addPaths(path.getNode(), path.getEdge(), type, res);
			}
		}
	}

	public GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws Exception {
		GJaxbNode node = manager.getNodeById(Neo4JId.cleanId(parameters.getId()));
		if (node == null) {
			throw new Exception("Node not found: " + parameters.getId());
		}
		GJaxbGetNodeResponse res = new GJaxbGetNodeResponse();
		res.setNode(node);
		return res;
	}

	public static void main(String[] args) throws Exception {
		new GovCoreWebService().start(Map.of("host", "localhost", "port", Integer.parseInt(args[0]), "model", args[1]), strictStandAloneMode);
	}
}
