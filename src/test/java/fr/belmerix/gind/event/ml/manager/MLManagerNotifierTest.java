/*
 * Tests MLManagerNotifier end to end. A one-time setup starts the governance stub on a sample
 * model, the ML config manager service and a sink endpoint. It keeps the service's command and
 * notifier in static fields that every test shares. Rules reach the notifier in one of two ways:
 * deployed over SOAP with a broker subscription, or put straight into the command's runtime map by
 * run(). Events then come from a broker or from direct notify calls, and published() decodes what
 * the sink received into model nodes.
 */
package fr.belmerix.gind.event.ml.manager;

import static fr.belmerix.gind.event.ml.manager.TestSupport.SENSOR_EVENT;
import static fr.belmerix.gind.event.ml.manager.TestSupport.call;
import static fr.belmerix.gind.event.ml.manager.TestSupport.config;
import static fr.belmerix.gind.event.ml.manager.TestSupport.deploy;
import static fr.belmerix.gind.event.ml.manager.TestSupport.freePort;
import static fr.belmerix.gind.event.ml.manager.TestSupport.sensorEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.event.broker.EventBrokerWebService;
import fr.belmerix.gind.event.broker.SubscriberBrokerManagerImpl;
import fr.belmerix.gind.eventtype.GJaxbMlPredictErrorEvent;
import fr.belmerix.gind.eventtype.GJaxbPublishModelEvent;
import fr.belmerix.gind.gov.core.GovCoreWebService;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.json_connector.GJaxbSensorEvent;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeployResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class MLManagerNotifierTest {

	/**
	 * Subscription entries and test events use this same topic, and the broker stub looks
	 * consumers up by the exact QName of each message's topic.
	 */
	private static final QName TOPIC = new QName("http://www.gind.belmerix.fr/topics", "sensors");
	private static String manager;
	private static MLConfigManagerCommand command;
	private static MLManagerNotifier notifier;
	private static String sinkAddress;
	private static TestSupport.Sink sink;

	@BeforeAll
	static void start() throws Exception {
		// The governance stub opens the model path with a FileInputStream, so it is resolved
		// against the working directory of the test run.
		int governancePort = freePort();
		new GovCoreWebService().start(Map.of("host", "localhost", "port", governancePort, "model", "stubs/sample-model.xml"), SPIWebServicePrimitives.strictStandAloneMode);
		int port = freePort();
		MLConfigManagerWebService service = MLConfigManagerWebService.createAndStart(port, "http://localhost/storage", "http://localhost:" + governancePort + "/gov");
		manager = "http://localhost:" + port + "/mlConfigsManager";
		// The tests work on the service's own command and notifier objects, so they can change its
		// rules and push events without going over SOAP.
		command = (MLConfigManagerCommand) service.getImplementation(MLConfigManagerCommand.class);
		notifier = (MLManagerNotifier) service.getImplementation(MLManagerNotifier.class);
		int sinkPort = freePort();
		sinkAddress = "http://localhost:" + sinkPort + "/sink";
		sink = new TestSupport.Sink(sinkAddress);
		TestSupport.serve(sinkPort, "sink", sink);
	}

	@BeforeEach
	void clear() {
		// Without this, rules left by an earlier test would fire again, and the sink's size checks
		// would not count from zero.
		command.getMapExecRuntime().clear();
		sink.received.clear();
	}

	/**
	 * Reads the first notification message of each received Notify as a PublishModelEvent DOM
	 * element and flattens its model's nodes in the order they were received.
	 */
	private static List<GJaxbNode> published() throws Exception {
		List<GJaxbNode> nodes = new ArrayList<>();
		for (GJaxbNotify notify : sink.received) {
			Element message = (Element) notify.getNotificationMessage().get(0).getMessage().getAny();
			XMLJAXBContext.getInstance().unmarshallDocument(message, GJaxbPublishModelEvent.class).getModel().getNodes().forEach(n -> nodes.add(n.getNode()));
		}
		return nodes;
	}

	private static void run(GJaxbInterpretationConfig... rules) {
		// Puts the rules under the "rules" key, keyed by the sensorEvent name, with no deploy or
		// subscription. The HashMap and ArrayList are needed because Map.of and List.of throw on
		// change. The list holds the same rule objects, so editing a rule later affects the next
		// notify.
		command.getMapExecRuntime().put("rules", new HashMap<>(Map.of(SENSOR_EVENT, new ArrayList<>(List.of(rules)))));
	}

	@Test
	void remoteBrokerSubscriptionRunsTheRuleUntilUndeployed() throws Exception {
		// A broker of another program: no EventBrokerWebService runs in this JVM.
		int brokerPort = freePort();
		String broker = "http://localhost:" + brokerPort + "/BrokerSubscriber";
		SPIWebServicePrimitives server = TestSupport.serve(brokerPort, "BrokerSubscriber", new SubscriberBrokerManagerImpl());
		// Given a subscriber address, the rule gets a subscription entry on TOPIC and
		// activateRequiredSubscriptions set, so deploying it subscribes the manager at the broker.
		call(manager, deploy("c", config("remote", "LLMPredictModule", broker, TOPIC, sinkAddress)), GJaxbDeployResponse.class);
		// Deployed again under the same id: the rule still runs once per event.
		call(manager, deploy("c", config("remote", "LLMPredictModule", broker, TOPIC, sinkAddress)), GJaxbDeployResponse.class);
		// The data source id is camera1 in collaboration form for "c"/"k", and event id "remote-1"
		// becomes the LLM stub's node id "observation_remote-1".
		call(broker, sensorEvent(TOPIC, Neo4JId.createIdUsingCollaboration("camera1", "c", "k"), "remote-1"), Void.class);

		List<GJaxbNode> nodes = published();
		// The LLM stub puts the observation first and then the impacted assets it is given, so
		// building1 then block1 are the assets the governance model yields for camera1.
		assertEquals(List.of("observation_remote-1", "building1", "block1"), nodes.stream().map(GJaxbNode::getId).toList());
		// Property 1 is the "description" that the LLM stub fills with the contextual data.
		assertTrue(nodes.get(0).getProperty().get(1).getValue().endsWith("fixed onto fixed camera sensor fixed onto 'Town hall' fixed onto the city block 'North'"));
		assertEquals(43.6, nodes.get(0).getGeolocation().getItemView().get(0).getPoint().getLatitude());

		// Undeploys by rule id within "c"/"k". A non-null response means the service answered with
		// a body.
		GJaxbUndeploy undeploy = new GJaxbUndeploy();
		undeploy.setCollaborationName("c");
		undeploy.setKnowledgeSpaceName("k");
		undeploy.setRequest(new GJaxbUndeploy.Request());
		undeploy.getRequest().getRuleId().add("remote");
		assertNotNull(call(manager, undeploy, GJaxbUndeployResponse.class));
		sink.received.clear();
		call(broker, sensorEvent(TOPIC, "camera1", "remote-2"), Void.class);
		assertTrue(sink.received.isEmpty());
		server.stop();
	}

	@Test
	void inProcessBrokerTakesTheLocalPath() throws Exception {
		EventBrokerWebService broker = new EventBrokerWebService();
		broker.start(Map.of("host", "localhost", "port", freePort()), SPIWebServicePrimitives.strictStandAloneMode);
		try {
			// Nothing answers at this address: only the broker of this JVM can take the subscription.
			call(manager, deploy("c", config("local", "LLMPredictModule", "http://localhost:" + freePort() + "/BrokerSubscriber", TOPIC, sinkAddress)), GJaxbDeployResponse.class);
			((SubscriberBrokerManagerImpl) broker.getImplementation(SubscriberBrokerManagerImpl.class)).notify(sensorEvent(TOPIC, "camera1", "local-1"));
			// One publication shows that the broker started above took the subscription, although
			// the deploy named an address where nothing answers.
			assertEquals(1, sink.received.size());
		} finally {
			// Stopping in finally frees the broker's port and endpoints even when an assertion
			// fails.
			broker.stop();
		}
	}

	@Test
	void duplicateForeignAndMessagingSensorEventsPublishNothing() throws Exception {
		GJaxbInterpretationConfig rule = config("rule", "LLMPredictModule", null, null, sinkAddress);
		run(rule);
		// Both calls carry event id "duplicate", and the second is expected to publish nothing,
		// leaving the count at 1.
		notifier.notify(sensorEvent(TOPIC, "camera1", "duplicate"));
		notifier.notify(sensorEvent(TOPIC, "camera1", "duplicate"));
		assertEquals(1, sink.received.size());
		// chat1 is a messaging sensor whose messages are not processed by the LLM.
		notifier.notify(sensorEvent(TOPIC, "chat1", "message"));
		assertEquals(1, sink.received.size());

		// With camera2 as its only concerned data source, the rule is expected to skip the camera1
		// event, so the count stays at 1.
		rule.getContext().setDataSourcesConcerned(new GJaxbInterpretationConfig.Context.DataSourcesConcerned());
		rule.getContext().getDataSourcesConcerned().getDataSourceId().add("camera2");
		notifier.notify(sensorEvent(TOPIC, "camera1", "foreign"));
		assertEquals(1, sink.received.size());
		// The id is added in collaboration form although the Notify carries plain "camera1". The
		// event is then expected to be accepted, taking the count from 1 to 2.
		rule.getContext().getDataSourcesConcerned().getDataSourceId().add(Neo4JId.createIdUsingCollaboration("camera1", "c", "k"));
		notifier.notify(sensorEvent(TOPIC, "camera1", "concerned"));
		assertEquals(2, sink.received.size());
	}

	@Test
	void predictFailureReachesTheListenerAndTheNextRuleRuns() throws Exception {
		List<GJaxbMlPredictErrorEvent> errors = new ArrayList<>();
		notifier.setPredictErrorListener(errors::add);
		// "broken" names module "Unknown" and runs first. "working" still publishes after it,
		// giving the single Notify asserted below.
		run(config("broken", "Unknown", null, null, sinkAddress), config("working", "LLMPredictModule", null, null, sinkAddress));
		notifier.notify(sensorEvent(TOPIC, "camera1", "failing"));
		// The listener is reset before the assertions, so a failing assertion cannot leave it set
		// on the shared notifier.
		notifier.setPredictErrorListener(null);
		assertEquals("rule broken", errors.get(0).getRuleName());
		assertEquals("Impossible to find predict module: Unknown", errors.get(0).getErrorMessage());
		assertEquals(1, sink.received.size());
	}

	@Test
	void sensorWithoutGeolocationTakesTheEventPosition() throws Exception {
		run(config("rule", "LLMPredictModule", null, null, sinkAddress));
		GJaxbNotify notify = sensorEvent(TOPIC, "camera2", "positioned");
		GJaxbSensorEvent event = new GJaxbSensorEvent();
		event.setPosition(new GJaxbSensorEvent.Position());
		event.getPosition().setPoint(point(7, 8));
		// Replaces the empty marshalled payload with a SensorEvent at point (7, 8), whose latitude
		// 7 should reach the observation.
		notify.getNotificationMessage().get(0).getMessage().setAny(event);
		notifier.notify(notify);
		assertEquals(7.0, published().get(0).getGeolocation().getItemView().get(0).getPoint().getLatitude());
	}

	private static GJaxbPointType point(double latitude, double longitude) {
		GJaxbPointType point = new GJaxbPointType();
		point.setLatitude(latitude);
		point.setLongitude(longitude);
		return point;
	}

	/**
	 * Builds a one-node model holding a drone sensor with the given view and passes an empty point
	 * for createContextualDataAndFoundPosition to fill. It checks the drone phrase at the end of
	 * the returned text and returns the filled point.
	 */
	private static GJaxbPointType position(GJaxbNode.Geolocation.ItemView itemView) throws Exception {
		GJaxbNode sensor = new GJaxbNode();
		sensor.setId("drone1");
		sensor.getProperty().add(new GJaxbProperty());
		sensor.getProperty().get(0).setName("nature");
		sensor.getProperty().get(0).setValue("DRONE");
		sensor.setGeolocation(new GJaxbNode.Geolocation());
		sensor.getGeolocation().getItemView().add(itemView);
		GJaxbGenericModel model = new GJaxbGenericModel();
		model.getNode().add(sensor);
		GJaxbPointType found = new GJaxbPointType();
		assertTrue(notifier.createContextualDataAndFoundPosition(sensor, new GenericModelManager(model), model, found, new ArrayList<>()).endsWith(" fixed onto drone sensor"));
		return found;
	}

	@Test
	void positionComesFromCircleLinesOrPolygon() throws Exception {
		GJaxbNode.Geolocation.ItemView circle = new GJaxbNode.Geolocation.ItemView();
		circle.setCircle(new GJaxbNode.Geolocation.ItemView.Circle());
		circle.getCircle().setCenter(point(1, 2));
		// A circle gives its center: center (1, 2) yields longitude 2.
		assertEquals(2.0, position(circle).getLongitude());

		GJaxbNode.Geolocation.ItemView lines = new GJaxbNode.Geolocation.ItemView();
		lines.setMultiLines(new GJaxbMultiLines());
		lines.getMultiLines().getLine().add(new GJaxbMultiLines.Line());
		lines.getMultiLines().getLine().get(0).getPoint().addAll(List.of(point(3, 4), point(5, 6)));
		// Lines give the first point: of (3, 4) and (5, 6), latitude 3 is expected.
		assertEquals(3.0, position(lines).getLatitude());

		GJaxbNode.Geolocation.ItemView polygon = new GJaxbNode.Geolocation.ItemView();
		polygon.setMultiPolygons(new GJaxbMultiPolygons());
		polygon.getMultiPolygons().getPolygon().add(new GJaxbMultiPolygons.Polygon());
		polygon.getMultiPolygons().getPolygon().get(0).getPoint().addAll(List.of(point(10, 20), point(10, 21), point(11, 21), point(11, 20)));
		GJaxbPointType inside = position(polygon);
		// For the square with corners (10, 20) and (11, 21), only a point strictly inside passes,
		// so a corner or edge point fails.
		assertTrue(inside.getLatitude() > 10 && inside.getLatitude() < 11 && inside.getLongitude() > 20 && inside.getLongitude() < 21);
	}
}
