/*
 * Turns notified events into ML predictions and publishes the predicted models. For each
 * notification, notify reads the collaboration, knowledge space, data source and event id from the
 * context element, and drops event ids seen in the last ten seconds. It then collects the
 * interpretation configs registered for the event's qualified name and keeps those whose perimeter
 * includes the sensor. For each kept rule, it queries the governance core for the sensor's
 * Fixed_Onto chain to build a text description, a position and the impacted assets, then calls
 * cmc.predict. The predicted generic model is wrapped in a publishModelEvent and sent to every
 * destination of the rule's actions.
 */
package fr.belmerix.gind.event.ml.manager;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbMlPredictErrorEvent;
import fr.belmerix.gind.eventtype.GJaxbPublishModelEvent;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.json_connector.GJaxbSensorEvent;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbEventAction;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbOriginOfInputData;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictInputs;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exposed as the notifier endpoint, so the notification framework calls notify with each incoming
 * event.
 */
@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class MLManagerNotifier extends AbstractNotifierClient {

	private static final Logger LOG = LoggerFactory.getLogger(MLManagerNotifier.class.getName());
	/**
	 * Counts events that reach the end of notify; duplicates and events whose processing threw are
	 * not counted.
	 */
	private static final AtomicInteger cpt = new AtomicInteger();
	/**
	 * Supplies the runtime map of execution plans and performs the predictions.
	 */
	private MLConfigManagerCommand cmc = null;
	/**
	 * Used as the producer address of every outgoing notification.
	 */
	private String producerAddress = null;
	/**
	 * Built without interceptors; only used for destinations not registered in the local registry.
	 */
	private SOAPSender sender = new SOAPSender(new SOAPInterceptor[0]);
	/**
	 * Time window (ms) during which an already handled event id is considered a
	 * duplicate (see {@link #isDuplicateEvent}).
	 */
	private static final long DUPLICATE_WINDOW_MS = 10_000L;
	/**
	 * Maps event id to the time it was first accepted; it is static, so all notifier instances
	 * share one duplicate window.
	 */
	private static final Map<String, Long> RECENT_EVENTS = new ConcurrentHashMap<>();
	private CoreGov coreClient = null;
	/**
	 * When set, {@link #notify} forwards sensor events whose ML rule execution
	 * failed to this handler (best-effort, see {@link #notifyPredictError}).
	 */
	private Consumer<GJaxbMlPredictErrorEvent> predictErrorListener = null;

	/**
	 * The context must hold a governance entry, otherwise toString on the missing value throws.
	 * The core client address is derived by replacing every "/gov" with "/GovCore", e.g. ".../gov"
	 * becomes ".../GovCore".
	 */
	public MLManagerNotifier(String producerAddress, MLConfigManagerCommand cmc, Map<String, Object> context) throws Exception {
		super(producerAddress);
		this.producerAddress = producerAddress;
		this.cmc = cmc;
		this.coreClient = CoreGovClient.createClient(context.get("governance").toString().replace("/gov", "/GovCore"));
	}

	/**
	 * Runs the ML rules matching the notified event and publishes their
	 * predictions.
	 */
	@Override
	public synchronized void notify(GJaxbNotify t) {
		LOG.trace("Executing operation notify on ml");

		try {
			// Each of the five context fields is read with get(0), so a notification lacking one
			// throws, is logged at the bottom of the method and is not processed.
			Map<QName, Element> ctxt = WSNHelper.getInstance().getAdditionalInformationInNotification(t);
			Element context = ctxt.get(new QName("http://www.gind.belmerix.fr", "context"));
			String collaborationName = DOMUtil.getInstance()
					.findElementsByNameWithoutNS(context, "collaborationName", false).get(0).getTextContent();
			String knowledgeSpaceName = DOMUtil.getInstance()
					.findElementsByNameWithoutNS(context, "knowledgeSpaceName", false).get(0).getTextContent();
			String dataSourceId = DOMUtil.getInstance()
					.findElementsByNameWithoutNS(context, "dataSourceId", false).get(0).getTextContent();
			String dataSourceName = DOMUtil.getInstance()
					.findElementsByNameWithoutNS(context, "dataSourceName", false).get(0).getTextContent();
			String eventId = DOMUtil.getInstance()
					.findElementsByNameWithoutNS(context, "eventId", false).get(0).getTextContent();

			// The id is recorded before any processing, so a second delivery within the window is
			// ignored whether or not the first run succeeded.
			if (isDuplicateEvent(eventId)) {
				// Already handled event: do not let the ML rules react to it twice.
				return;
			}

			// When the notification carries several messages, only the last one's document is
			// used.
			Document event = getEventInNotify(t);
			LOG.trace("Notify on CEP:\n{}", XMLPrettyPrinter.print(event));
			// This qualified name is the key used to find the rules.
			QName eventQName = new QName(event.getDocumentElement().getNamespaceURI(), event.getDocumentElement().getLocalName());

			// Parse the sensor event's position once, not for each ML rule.
			GJaxbSensorEvent sensorEvent = null;
			// Only sensor events are unmarshalled; for any other event type the position fallback
			// below has nothing to use.
			if (eventQName.equals(new QName("http://www.gind.belmerix.fr/json_connector", "sensorEvent"))) {
				sensorEvent = XMLJAXBContext.getInstance().unmarshallDocument(event, GJaxbSensorEvent.class);
			}

			// Find all execution plans available.
			List<GJaxbInterpretationConfig> executionPlanRuntimes = findExecutionsPlanRuntime(eventQName);
			// The exception is caught by the outer handler, so an event with no rule ends with a
			// warning and an error log and nothing else.
			if (executionPlanRuntimes.isEmpty()) {
				String errorMsg = "Impossible to find rules corresponding to event: " + eventQName;
				LOG.warn(errorMsg);
				throw new RuntimeException(errorMsg);
			}

			// A rule may be restricted to a set of sensors: sensors outside
			// of the rule's perimeter must not trigger it. Empty list = no restriction.
			for (GJaxbInterpretationConfig executionPlanRuntime : executionPlanRuntimes) {
				if (!concerns(executionPlanRuntime, dataSourceId)) {
					continue;
				}
				// The query is rebuilt and sent again for every matching rule, so a sensor matched
				// by three rules costs three core queries.
				GJaxbQuery query = new GJaxbQuery();
				StringBuffer contextualData = new StringBuffer();
				// Returns every path from the sensor node along one or more Fixed_Onto edges; the
				// id is escaped because it is inlined into the Cypher string.
				query.setQuery("match path = (s { modelNodeId : '" + cypherStringLiteral(Neo4JId.createIdUsingCollaboration(dataSourceId, collaborationName, knowledgeSpaceName)) + "'})-[f:`" + GenericModelHelper.collab("Fixed_Onto") + "`*]->(g2) return path");
				query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				GJaxbQueryResponse queryResponse = coreClient.query(query);

				GJaxbPointType positionFound = new GJaxbPointType();
				List<GJaxbNode> impactedAssets = new ArrayList<>();
				GJaxbNode sensor = null;
				// The core may answer with a single model or several; several models are merged
				// and their duplicate nodes and edges removed so the chain walk sees each node
				// once.
				if (queryResponse.isSetSingle() && queryResponse.getSingle().isSetGenericModel() && queryResponse.getSingle().getGenericModel().isSetNode() && !queryResponse.getSingle().getGenericModel().getNode().isEmpty()) {

					GenericModelManager man = new GenericModelManager(queryResponse.getSingle().getGenericModel());

					// The sensor is looked up by cleaned id in the returned model and may be null
					// if the model lacks it.
					sensor = man.getNodeById(Neo4JId.cleanId(dataSourceId));
					contextualData.append(createContextualDataAndFoundPosition(sensor, man, queryResponse.getSingle().getGenericModel(), positionFound, impactedAssets));

				} else if (queryResponse.isSetMultiple() && queryResponse.getMultiple().isSetGenericModel() && !queryResponse.getMultiple().getGenericModel().isEmpty()) {

					GJaxbGenericModel mergeModel = new GJaxbGenericModel();
					for (GJaxbGenericModel model : queryResponse.getMultiple().getGenericModel()) {
						mergeModel.getNode().addAll(model.getNode());
						mergeModel.getEdge().addAll(model.getEdge());
					}
					GenericModelHelper.deleteDuplicateNodes(mergeModel.getNode());
					GenericModelHelper.deleteDuplicateEdges(mergeModel.getEdge());

					GenericModelManager man = new GenericModelManager(mergeModel);

					sensor = man.getNodeById(Neo4JId.cleanId(dataSourceId));
					contextualData.append(createContextualDataAndFoundPosition(sensor, man, mergeModel, positionFound, impactedAssets));
				}

				// Messaging sensors whose messages are not processed by the LLM are
				// skipped. The sensor is fetched by id when the neighborhood query did
				// not return it; a sensor not found is processed.
				GJaxbNode processedSensor = sensor != null ? sensor : findSensor(dataSourceId, collaborationName, knowledgeSpaceName);
				if (!processedByLLM(processedSensor)) {
					LOG.debug("Sensor '{}': messages not processed by the LLM", dataSourceName);
					continue;
				}

				// No position found from the sensor's geolocation: fall back on the
				// coordinates reported by the sensor event, when present.
				GJaxbPointType position = null;
				// A position from the sensor's geolocation wins over the one reported in the
				// event.
				if (positionFound.isSetLatitude() && positionFound.isSetLongitude()) {
					position = positionFound;
				} else if (sensorEvent != null && sensorEvent.getPosition() != null && sensorEvent.getPosition().getPoint() != null) {
					position = new GJaxbPointType();
					position.setLatitude(sensorEvent.getPosition().getPoint().getLatitude());
					position.setLongitude(sensorEvent.getPosition().getPoint().getLongitude());
				}

				GJaxbPredict predictReq = new GJaxbPredict();
				predictReq.setCollaborationName(collaborationName);
				predictReq.setKnowledgeSpaceName(knowledgeSpaceName);
				// The plugin to run comes from the rule's ML config module.
				predictReq.setPluginName(executionPlanRuntime.getMlConfig().getModule().getPluggedOn());

				predictReq.setOriginOfInputData(new GJaxbOriginOfInputData());
				predictReq.getOriginOfInputData().setSensorId(dataSourceId);
				predictReq.getOriginOfInputData().setSensorName(dataSourceName);
				predictReq.getOriginOfInputData().setSensorNode(new GJaxbOriginOfInputData.SensorNode());
				predictReq.getOriginOfInputData().getSensorNode().setNode(sensor);
				predictReq.getOriginOfInputData().setEventId(eventId);

				if (position != null) {
					predictReq.setPoint(position);
				}
				predictReq.setContextualData(contextualData.toString());
				predictReq.setImpactedAssets(new GJaxbPredict.ImpactedAssets());
				predictReq.getImpactedAssets().getNode().addAll(impactedAssets);

				predictReq.setPredictInputs(new GJaxbPredictInputs());
				predictReq.getPredictInputs().setDocument(new GJaxbPredictInputs.Document());
				// The raw event element is passed unchanged as the prediction input.
				predictReq.getPredictInputs().getDocument().setAny(event.getDocumentElement());

				// Resolved to a canonical absolute path so the plugin gets an unambiguous base
				// directory.
				predictReq.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());

				GJaxbPredictResponse predictResp = null;
				// Each rule's prediction is isolated: a failure only skips this rule.
				try {
					predictResp = cmc.predict(predictReq);
				} catch (Exception e) {
					// A failing rule must not stop the execution plans waiting to be
					// processed: log the failure, notify the predict error listener
					// (best effort) and move on to the next plans.
					LOG.error("ML rule '{}' failed on event {} of sensor '{}': {}", executionPlanRuntime.getName(), eventId, dataSourceName, e.getMessage(), e);
					notifyPredictError(executionPlanRuntime, dataSourceId, dataSourceName, eventId, collaborationName, knowledgeSpaceName, e);
					continue;
				}
				LOG.trace("predictResp = {}", predictResp);

				// Nothing is published when the plugin returns no generic model.
				if (predictResp != null && predictResp.getPredictOutputs() != null && predictResp.getPredictOutputs().getGenericModel() != null) {
					for (GJaxbEventAction eventAction : executionPlanRuntime.getEventAction()) {
						// Only publishModelEvent actions are supported; any other action throws,
						// which the outer handler catches, ending processing of this event's
						// remaining actions and rules.
						if (eventAction.getEventElementName().equals(new QName("http://www.gind.belmerix.fr/EventType", "publishModelEvent"))) {

							GJaxbPublishModelEvent publish = new GJaxbPublishModelEvent();
							publish.setCollaborationName(collaborationName);
							publish.setKnowledgeSpaceName(knowledgeSpaceName);
							publish.setModel(new GJaxbPublishModelEvent.Model());

							for (GJaxbNode nodeInPublish : predictResp.getPredictOutputs().getGenericModel().getNode()) {
								GJaxbPublishModelEvent.Model.Nodes nodesInPublishModel = new GJaxbPublishModelEvent.Model.Nodes();
								nodesInPublishModel.setNode(nodeInPublish);
								publish.getModel().getNodes().add(nodesInPublishModel);
							}

							for (GJaxbEdge edgeInPublish : predictResp.getPredictOutputs().getGenericModel().getEdge()) {
								GJaxbPublishModelEvent.Model.Edges edgeInPublishModel = new GJaxbPublishModelEvent.Model.Edges();
								edgeInPublishModel.setEdge(edgeInPublish);
								// Endpoint ids are copied next to the edge so receivers can link
								// it to the published nodes.
								edgeInPublishModel.setSourceNodeId(edgeInPublish.getSource().getId());
								edgeInPublishModel.setTargetNodeId(edgeInPublish.getTarget().getId());
								publish.getModel().getEdges().add(edgeInPublishModel);
							}

							// Context in the notification
							Map<QName, String> newContext = new HashMap<QName, String>();
							newContext.put(new QName("http://www.gind.belmerix.fr", "collaborationName"), executionPlanRuntime.getContext().getCollaborationName());
							newContext.put(new QName("http://www.gind.belmerix.fr", "knowledgeSpaceName"), executionPlanRuntime.getContext().getKnowledgeSpaceName());
							// Marshalled once per action and shared by all its destinations.
							Document doc = XMLJAXBContext.getInstance().marshallAnyElement(publish);
							QName topicUsed = eventAction.getTopic();
							for (String publisher : eventAction.getPublishDestination()) {
								GJaxbNotify t2 = WSNHelper.getInstance().createNotification(publisher, producerAddress, topicUsed, doc, newContext);
								LOG.trace("Notification created for {} producer: {} on topic {}", publisher, producerAddress, topicUsed);
								Document requestResultEvent = XMLJAXBContext.getInstance().marshallAnyElement(t2);
								LOG.trace("Sending complex event from ML:\n{}", XMLPrettyPrinter.print(requestResultEvent));

								// Destinations hosted in this process are notified directly; the
								// others receive a SOAP request.
								AbstractNotifierClient localNotifier = LocalRegistry.getInstance().findNotifierByAddress(publisher);
								if (localNotifier != null) {
									localNotifier.notify(t2);
								} else {
									sender.sendSoapRequest(requestResultEvent, publisher, null);
								}
							}
						} else {
							throw new Exception("Not implemented !!!");
						}
					}
				}
			}

			LOG.trace("Number of notifications received on ML: {}", cpt.incrementAndGet());
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Fetches the node of the sensor from knowledge space when the fixed-onto
	 * neighborhood did not provide it.
	 */
	private GJaxbNode findSensor(String dataSourceId, String collaborationName, String knowledgeSpaceName) {
		// Any failure, including an unknown node, yields null, which processedByLLM treats as a
		// sensor to process.
		try {
			GJaxbGetNode getNode = new GJaxbGetNode();
			getNode.setId(Neo4JId.cleanId(dataSourceId));
			getNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			getNode.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			getNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			return coreClient.getNode(getNode).getNode();
		} catch (Exception e) {
			LOG.debug("Sensor {} not found: {}", dataSourceId, e.getMessage());
			return null;
		}
	}

	/**
	 * Whether the sensor's messages must be processed by the LLM. Only messaging
	 * sensors may opt out, through their "message processing" property; sensors
	 * without that property, non messaging sensors and unknown sensors are
	 * processed.
	 */
	static boolean processedByLLM(GJaxbNode sensor) {
		// Unknown sensors are processed.
		if (sensor == null) {
			return true;
		}
		GJaxbProperty nature = GenericModelHelper.findProperty("nature", sensor.getProperty());
		// Only a nature of "messaging", ignoring case and surrounding spaces, allows opting out.
		// Example: processing "LLM " returns true, a blank or missing value returns true, any
		// other value returns false.
		if (nature != null && nature.getValue() != null && "messaging".equalsIgnoreCase(nature.getValue().trim())) {
			GJaxbProperty processing = GenericModelHelper.findProperty("message processing", sensor.getProperty());
			return processing == null || processing.getValue() == null || processing.getValue().isBlank() || "llm".equalsIgnoreCase(processing.getValue().trim());
		}
		return true;
	}

	/**
	 * A rule applies to a sensor when its perimeter is unrestricted (no
	 * dataSourcesConcerned list, or an empty one) or contains the sensor, ids
	 * being compared once cleaned.
	 */
	static boolean concerns(GJaxbInterpretationConfig rule, String dataSourceId) {
		// A rule without a context, without a list or with an empty list applies to every sensor.
		if (rule.getContext() == null || rule.getContext().getDataSourcesConcerned() == null || rule.getContext().getDataSourcesConcerned().getDataSourceId().isEmpty()) {
			return true;
		}
		String sensorId = Neo4JId.cleanId(dataSourceId);
		// Both sides are cleaned before comparing, so ids in different raw forms can still match;
		// null entries are skipped.
		for (String concerned : rule.getContext().getDataSourcesConcerned().getDataSourceId()) {
			if (concerned != null && Neo4JId.cleanId(concerned).equals(sensorId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the listener notified of ML rule execution failures (see
	 * {@link #notifyPredictError}).
	 */
	public void setPredictErrorListener(Consumer<GJaxbMlPredictErrorEvent> predictErrorListener) {
		this.predictErrorListener = predictErrorListener;
	}

	/**
	 * Forwards an ML rule execution failure to the predict error listener.
	 * Best-effort only: a failing listener must never hide or worsen the (already
	 * handled) rule execution failure.
	 */
	private void notifyPredictError(GJaxbInterpretationConfig executionPlanRuntime, String dataSourceId, String dataSourceName, String eventId, String collaborationName, String knowledgeSpaceName, Exception e) {
		// With no listener set, failures are only logged.
		if (predictErrorListener == null) {
			return;
		}
		try {
			GJaxbMlPredictErrorEvent event = new GJaxbMlPredictErrorEvent();
			event.setRuleName(executionPlanRuntime.getName());
			event.setSensorId(dataSourceId);
			event.setSensorName(dataSourceName);
			event.setSourceEventId(eventId);
			// Falls back on the exception class name when the message is null, so the error event
			// always has a message.
			event.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
			event.setCreatedAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(collaborationName, knowledgeSpaceName));
			event.setCollaborationName(collaborationName);
			event.setKnowledgeSpaceName(knowledgeSpaceName);
			predictErrorListener.accept(event);
		} catch (Exception ex) {
			// Listener failures are only logged and never propagate to notify.
			LOG.warn(ex.getMessage(), ex);
		}
	}

	/**
	 * Scans the geometries in order, and each geometry's parts in order, returning the first
	 * non-empty polygon, or null when there are only points, lines or empty polygons.
	 */
	private static Polygon findFirstPolygon(List<Geometry> geometries) {
		for (Geometry geometry : geometries) {
			for (int i = 0; i < geometry.getNumGeometries(); i++) {
				if (geometry.getGeometryN(i) instanceof Polygon polygon && !polygon.isEmpty()) {
					return polygon;
				}
			}
		}
		return null;
	}

	/**
	 * Backslashes are escaped before quotes; in the other order the backslash added before each
	 * quote would itself be doubled. Example: it's becomes it\'s and a\b becomes a\\b.
	 */
	private static String cypherStringLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Expired entries are purged first, then putIfAbsent atomically records the id and reports
	 * whether it was already present. Example: an id accepted at 0 ms is a duplicate at 5000 ms;
	 * at 12000 ms its entry has been purged, so it is accepted again with a new timestamp. A
	 * rejected duplicate does not refresh the timestamp.
	 */
	private static boolean isDuplicateEvent(String eventId) {
		long now = System.currentTimeMillis();
		RECENT_EVENTS.values().removeIf(receivedAt -> now - receivedAt > DUPLICATE_WINDOW_MS);
		return RECENT_EVENTS.putIfAbsent(eventId, now) != null;
	}

    /**
     * Returns null when the sensor is null, otherwise a sentence fragment describing what the
     * sensor is fixed onto. It fills positionFound and impactedAssets through the arguments. The
     * position is taken from the first item view, in this order of priority: its point, a random
     * point inside its first polygon, its circle centre, or the first point of its first line.
     */
    protected String createContextualDataAndFoundPosition(GJaxbNode sensor, GenericModelManager man, GJaxbGenericModel genericModel, GJaxbPointType positionFound, List<GJaxbNode> impactedAssets) throws Exception {
        String res = null;
        if(sensor != null){
            res = " knowing that the photo was taken from a ";

            // Position of the sensor
            if(sensor.isSetGeolocation() && sensor.getGeolocation().isSetItemView() && !sensor.getGeolocation().getItemView().isEmpty()){
                GJaxbNode.Geolocation.ItemView iv = sensor.getGeolocation().getItemView().get(0);
                if(iv.isSetPoint()){
                    positionFound.setLatitude(iv.getPoint().getLatitude());
                    positionFound.setLongitude(iv.getPoint().getLongitude());
                } else if (iv.isSetMultiPolygons()) {
                    List<Geometry> polygons = GeometryHelper.getInstance().extractGeometryFromGJaxbNode(sensor);
                    Polygon polygon = findFirstPolygon(polygons);
                    if (polygon != null) {
                        // The point is random, so the same sensor can get a different position for
                        // each event.
                        Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(polygon);
                        // The JTS point stores longitude in X and latitude in Y.
                        positionFound.setLatitude(randomPoint.getY());
                        positionFound.setLongitude(randomPoint.getX());
                    }
                } else if (iv.isSetCircle()) {
                    positionFound.setLatitude(iv.getCircle().getCenter().getLatitude());
                    positionFound.setLongitude(iv.getCircle().getCenter().getLongitude());
                } else if (iv.isSetMultiLines()) {
                    positionFound.setLatitude(iv.getMultiLines().getLine().getFirst().getPoint().getFirst().getLatitude());
                    positionFound.setLongitude(iv.getMultiLines().getLine().getFirst().getPoint().getFirst().getLongitude());
                }
            }
            // Underscores become spaces and text is lower-cased, e.g. a nature "SECURITY_CAMERA"
            // yields " fixed onto security camera sensor".
            String natureSensor = GenericModelHelper.findProperty("nature", sensor.getProperty(), true).getValue().toLowerCase().replace("_", " ");
            res += " fixed onto " + natureSensor + " sensor";

            // Find some data where sensor is fixed onto
            List<GJaxbEdge> outputEdgesSensor = man.findOutputEdgesOfNode(sensor);
            if (!outputEdgesSensor.isEmpty()) {
                List<GJaxbEdge> fixed_ontos = GenericModelHelper.findEdgesByType(GenericModelHelper.collab("Fixed_Onto"), outputEdgesSensor);
                // Walks the chain one hop at a time, following only the first Fixed_Onto edge at
                // each node; fixed_ontos is reset to null so the loop stops unless the target has
                // its own outgoing Fixed_Onto edges.
                while (fixed_ontos != null && !fixed_ontos.isEmpty()) {
                    GJaxbEdge fixed_onto = fixed_ontos.getFirst();
                    fixed_ontos = null;

                    // Find target node now
                    GJaxbNode goodOrTerritory = fixed_onto.getTarget();
                    // Territories are described with their type property, e.g. " fixed onto the
                    // zone 'North'", other targets only by name.
                    if(goodOrTerritory.getType().equals(GenericModelHelper.collab("Territory"))){
                        String type = GenericModelHelper.findProperty("type", goodOrTerritory.getProperty(), true).getValue().toLowerCase().replace("_", " ");
                        res += " fixed onto the " + type + " '" +GenericModelHelper.getName(goodOrTerritory) +"'";
                    }else{
                        res += " fixed onto '" + GenericModelHelper.getName(goodOrTerritory) + "'";
                    }

                    // Every node reached along the chain counts as an impacted asset, in walk
                    // order.
                    impactedAssets.add(goodOrTerritory);

                    List<GJaxbEdge> outputEdgesGood = man.findOutputEdgesOfNode(goodOrTerritory);
                    if (!outputEdgesGood.isEmpty()) {
                        fixed_ontos = GenericModelHelper.findEdgesByType(GenericModelHelper.collab("Fixed_Onto"), outputEdgesGood);
                    }
                }
            }
        }
        return res;
    }

	/**
	 * Returns null when the notification holds no message.
	 */
	private Document getEventInNotify(GJaxbNotify t) throws Exception {
		Document doc = null;
		for (GJaxbNotificationMessageHolderType msgh : t.getNotificationMessage()) {
			if (msgh.getMessage().getAny() instanceof Element) {
				Element elmt = (Element) msgh.getMessage().getAny();
				doc = DOMUtil.getInstance().newDocument();
				// The element is adopted, so it moves out of the notification into the new
				// document.
				doc.appendChild(doc.adoptNode(elmt));
			} else {
				// Non-DOM payloads are marshalled into a new document.
				doc = XMLJAXBContext.getInstance().marshallAnyElement(msgh.getMessage().getAny());
			}
		}
		return doc;
	}

	/**
	 * Search for all the execution plans runtime corresponding to event as input.
	 */
	private synchronized List<GJaxbInterpretationConfig> findExecutionsPlanRuntime(QName eventQName) {
		// Merges the matching lists of every entry of the runtime map, so a config registered in
		// several entries appears several times; the result is empty when no entry has the name.
		List<GJaxbInterpretationConfig> res = new ArrayList<>();
		for (Map<QName, List<GJaxbInterpretationConfig>> mapExec : cmc.getMapExecRuntime().values()) {
			if (mapExec.get(eventQName) != null) {
				res.addAll(mapExec.get(eventQName));
			}
		}
		return res;
	}
}
