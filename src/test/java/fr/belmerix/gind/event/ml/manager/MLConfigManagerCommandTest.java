/*
 * Integration tests that start the ML config manager web service once on a free port, then
 * exchange SOAP messages with it through TestSupport.call to deploy, list, fetch, update and
 * predict. Each test uses its own collaboration name, so the configs stored by the shared server
 * do not interfere; the knowledge space is always k.
 */
package fr.belmerix.gind.event.ml.manager;

import static fr.belmerix.gind.event.ml.manager.TestSupport.call;
import static fr.belmerix.gind.event.ml.manager.TestSupport.config;
import static fr.belmerix.gind.event.ml.manager.TestSupport.deploy;
import static fr.belmerix.gind.event.ml.manager.TestSupport.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbOriginOfInputData;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbUpdateInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbUpdateInterpretationConfigResponse;

import java.io.File;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MLConfigManagerCommandTest {

	private static String manager;

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		// main must return with the server listening, since the tests' calls follow directly.
		MLConfigManagerWebService.main(new String[] { String.valueOf(port), "http://localhost/storage", "http://localhost:1/gov" });
		// mlConfigsManager is the path under which the manager's implementation is served.
		manager = "http://localhost:" + port + "/mlConfigsManager";
	}

	private static GJaxbGetInterpretationConfigResponse get(String collaborationName, String ruleId) throws Exception {
		GJaxbGetInterpretationConfig get = new GJaxbGetInterpretationConfig();
		get.setCollaborationName(collaborationName);
		get.setKnowledgeSpaceName("k");
		get.setRuleId(ruleId);
		return call(manager, get, GJaxbGetInterpretationConfigResponse.class);
	}

	private static int count(String collaborationName) throws Exception {
		GJaxbGetInterpretationConfigs list = new GJaxbGetInterpretationConfigs();
		list.setCollaborationName(collaborationName);
		list.setKnowledgeSpaceName("k");
		// The number of configs stored for that collaboration in knowledge space k.
		return call(manager, list, GJaxbGetInterpretationConfigsResponse.class).getInterpretationConfig().size();
	}

	@Test
	void startServesTheManagerAndRequiresAStorage() throws Exception {
		// An unknown collaboration lists zero configs rather than raising a fault.
		assertEquals(0, count("nobody"));
		// With only a port given, main fails for lack of a storage, with this exact message.
		UncheckedException e = assertThrows(UncheckedException.class, () -> MLConfigManagerWebService.main(new String[] { String.valueOf(freePort()) }));
		assertEquals("Configuration Error: storage cannot be null!!!", e.getMessage());
	}

	@Test
	void deployedConfigsAreListedFetchedAndReplaced() throws Exception {
		// Two configs with distinct rule ids in one Deploy; only a non-null result is checked.
		assertNotNull(call(manager, deploy("deploy", config("r1", "LLMPredictModule", null, null, null), config("r2", "LLMPredictModule", null, null, null)), GJaxbDeployResponse.class).getResult());
		assertEquals(2, count("deploy"));
		// The stored context's resources folder is the canonical path of the resources folder,
		// resolved against the working directory.
		assertEquals(new File("resources").getCanonicalPath(), get("deploy", "r1").getInterpretationConfig().getContext().getResourcesFolderDir());
		// The expected name, rule r2, is the one config derives from the rule id.
		assertEquals("rule r2", get("deploy", "r2").getInterpretationConfig().getName());

		// Redeploying r1 replaces it: the count stays 2, and its module becomes Other.
		GJaxbDeployResponse again = call(manager, deploy("deploy", config("r1", "Other", null, null, null)), GJaxbDeployResponse.class);
		assertNotNull(again);
		assertEquals(2, count("deploy"));
		assertEquals("Other", get("deploy", "r1").getInterpretationConfig().getMlConfig().getModule().getPluggedOn());

		// An unknown rule id or a different collaboration gives a response without a config, not a
		// fault.
		assertNull(get("deploy", "unknown").getInterpretationConfig());
		assertNull(get("another", "r1").getInterpretationConfig());
	}

	@Test
	void keyIsMadeOfFriendlyNames() throws Exception {
		// Null names give empty friendly parts, leaving only the separators _c__ and _k__.
		assertEquals("_c___k__", MLConfigManagerCommand.collabKnownKey(null, null));
		call(manager, deploy("my collab", config("r1", "LLMPredictModule", null, null, null)), GJaxbDeployResponse.class);
		// "my collab" and "my-collab" both become my_collab, so a config deployed under one is
		// found under the other.
		assertNotNull(get("my-collab", "r1").getInterpretationConfig());
	}

	@Test
	void failedSubscriptionIsADeployFaultAndKeepsTheConfig() throws Exception {
		// A free port with nothing listening, so the Subscribe sent there is refused.
		String unreachable = "http://localhost:" + freePort() + "/subscriber";
		Exception e = assertThrows(Exception.class, () -> call(manager, deploy("fault", config("r1", "LLMPredictModule", unreachable, new QName("t"), null)), GJaxbDeployResponse.class));
		// The connection error's message reaches the caller unchanged as the fault's text.
		assertEquals("Connection refused", e.getMessage());
		// The config stays stored despite the failed subscription.
		assertNotNull(get("fault", "r1").getInterpretationConfig());
	}

	@Test
	void updateReplacesTheStoredConfig() throws Exception {
		call(manager, deploy("update", config("r1", "LLMPredictModule", null, null, null)), GJaxbDeployResponse.class);
		GJaxbUpdateInterpretationConfig update = new GJaxbUpdateInterpretationConfig();
		update.setCollaborationName("update");
		update.setKnowledgeSpaceName("k");
		update.setInterpretationConfig(config("r1", "Updated", null, null, null));
		assertNotNull(call(manager, update, GJaxbUpdateInterpretationConfigResponse.class));
		assertEquals("Updated", get("update", "r1").getInterpretationConfig().getMlConfig().getModule().getPluggedOn());
		// An update replaces rather than adds: one config remains.
		assertEquals(1, count("update"));
	}

	@Test
	void predictRunsTheNamedModule() throws Exception {
		GJaxbPredict predict = new GJaxbPredict();
		predict.setCollaborationName("c");
		predict.setKnowledgeSpaceName("k");
		predict.setPluginName("LLMPredictModule");
		predict.setOriginOfInputData(new GJaxbOriginOfInputData());
		predict.getOriginOfInputData().setSensorId("camera1");
		predict.getOriginOfInputData().setSensorName("Camera 1");
		predict.getOriginOfInputData().setEventId("ev1");
		GJaxbPredictResponse response = call(manager, predict, GJaxbPredictResponse.class);
		// The module's output model holds a node whose id is observation_ followed by the event
		// id, ev1 here.
		assertEquals("observation_ev1", response.getPredictOutputs().getGenericModel().getNode().get(0).getId());

		predict.setPluginName("Unknown");
		// A plugin name with no loaded module gives a fault that names it.
		Exception e = assertThrows(Exception.class, () -> call(manager, predict, GJaxbPredictResponse.class));
		assertEquals("Impossible to find predict module: Unknown", e.getMessage());
	}
}
