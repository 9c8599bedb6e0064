/*
 * Stores machine-learning interpretation configs per collaboration and knowledge space, subscribes
 * to the topics they require, and forwards predict requests to plug-in modules. deploy extracts
 * configs from the request and files each one under a key built by collabKnownKey. When a config's
 * required subscriptions are activated, deploy also subscribes through the notifier and lists the
 * config under each corresponding event in mapExecRuntime. update, undeploy and the two getters
 * work on the same keyed mapRules store, and undeploy also drops the config from mapExecRuntime.
 * The notifier must be set before deploy meets a config with activated subscriptions, and predict
 * does not use the stored configs.
 */
package fr.belmerix.gind.event.ml.manager;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.event.broker.EventBrokerWebService;
import fr.belmerix.gind.event.broker.SubscriberBrokerManagerImpl;
import fr.belmerix.gind.event.interpretation.config.InterpretationConfigDeployHelper;
import fr.belmerix.gind.event.interpretation.predict.SPIAbstractPredictModule;
import fr.belmerix.gind.event.interpretation.predict.SPIPredictModuleService;
import fr.belmerix.gind.interpretationconfigs.DeployFault;
import fr.belmerix.gind.interpretationconfigs.GetInterpretationConfigFault;
import fr.belmerix.gind.interpretationconfigs.GetInterpretationConfigsFault;
import fr.belmerix.gind.interpretationconfigs.InterpretationCommand;
import fr.belmerix.gind.interpretationconfigs.PredictCommand;
import fr.belmerix.gind.interpretationconfigs.PredictFault;
import fr.belmerix.gind.interpretationconfigs.UndeployFault;
import fr.belmerix.gind.interpretationconfigs.UpdateInterpretationConfigFault;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResult;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbSubscriptionRequiredType;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeployResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbUpdateInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbUpdateInterpretationConfigResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MLConfigManagerCommand implements InterpretationCommand, PredictCommand {
	private static final Logger LOG = LoggerFactory.getLogger(MLConfigManagerCommand.class.getName());

	private SPIPredictModuleService predictor = null;
	private MLManagerNotifier notifier = null;
	/**
	 * Keyed by collabKnownKey, then by the QName of the event that a subscription corresponds to,
	 * giving the configs listed for that event; getMapExecRuntime returns this same map, so
	 * callers see later changes.
	 */
	private Map<String, Map<QName, List<GJaxbInterpretationConfig>>> mapExecRuntime = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Keyed by collabKnownKey, then by config id. Deploying an id again under the same key
	 * replaces the earlier config. Requests run concurrently, so both levels are synchronized.
	 */
	private Map<String, Map<String, GJaxbInterpretationConfig>> mapRules = Collections.synchronizedMap(new HashMap<>());
	private Map<String, Object> context = null;

	/**
	 * Builds the predict module service from the same context; any failure there makes
	 * construction throw.
	 */
	public MLConfigManagerCommand(Map<String, Object> context) throws Exception {
		this.context = context;
		this.predictor = new SPIPredictModuleService(context);
	}

	/**
	 * Set after construction because the notifier is itself built with this command; deploy calls
	 * subscribeOn on it.
	 */
	public void setNotifier(MLManagerNotifier notifier) {
		this.notifier = notifier;
	}

	public Map<String, Map<QName, List<GJaxbInterpretationConfig>>> getMapExecRuntime() {
		return mapExecRuntime;
	}

	/**
	 * Both names pass through RegExpHelper.toRegexFriendlyName and a null name becomes empty, so
	 * with both names null the key is "_c___k__". Every operation must receive the same names to
	 * reach the same entries.
	 */
	static String collabKnownKey(String collaborationName, String knowledgeSpaceName) {
		String collab = collaborationName != null ? RegExpHelper.toRegexFriendlyName(collaborationName) : "";
		String knowledge = knowledgeSpaceName != null ? RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) : "";
		return "_c__" + collab + "_k__" + knowledge;
	}

	@Override
	public GJaxbDeployResponse deploy(GJaxbDeploy request) throws DeployFault {
		GJaxbDeployResponse response = new GJaxbDeployResponse();
		response.setResult(new GJaxbDeployResult());

		LOG.info("Deploying ML config for collaboration={}, knowledgeSpace={}", request.getCollaborationName(), request.getKnowledgeSpaceName());
		try {
			// Any exception in this block, including one from extraction, is rethrown as
			// DeployFault; configs handled before it stay stored and subscribed.
			GJaxbInterpretationConfigs configs = InterpretationConfigDeployHelper.extractInterpretationConfig(request);

			for (GJaxbInterpretationConfig config : configs.getInterpretationConfig()) {
				// The key depends only on the request, so it is the same for every config of one
				// deploy.
				String collabKnownKey = collabKnownKey(request.getCollaborationName(), request.getKnowledgeSpaceName());

				// computeIfAbsent on the synchronized outer map creates the inner map only once,
				// even when two deploys race on a new key.
				mapRules.computeIfAbsent(collabKnownKey, k -> Collections.synchronizedMap(new HashMap<>()));
				mapRules.get(collabKnownKey).put(config.getId(), config);
				// A config deployed again under the same id no longer runs in its earlier form.
				removeFromExecRuntime(collabKnownKey, config.getId());

				// The root folder of the resources must be set at this time, to be uses after (process !!!)
				config.getContext().setResourcesFolderDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());

				// Configs whose required subscriptions are not activated are stored in mapRules
				// only and are not listed in mapExecRuntime.
				if (config.getMlConfig().isActivateRequiredSubscriptions()) {
					// Register for required subscriptions and prepare 
					if (mapExecRuntime.get(collabKnownKey) == null) {
						mapExecRuntime.put(collabKnownKey, new HashMap<>());
					}
					// Every required entry triggers a subscribeOn call, including entries that
					// repeat a topic, and the config is filed under the entry's corresponding
					// event rather than under its topic.
					for (GJaxbSubscriptionRequiredType entry : config.getContext().getSubscriptionsRequired().getEntry()) {
						QName topicUsed = entry.getTopic();
						String subscriptionAddress = entry.getEndpointAddressToSubscribe();

						LOG.trace("Subscribing to topic {}", topicUsed);

						// The in-process route is taken only when the address ends with
						// "/BrokerSubscriber" and the local registry holds an
						// EventBrokerWebService; the same address with no local broker is
						// subscribed to by address instead.
						if (subscriptionAddress.endsWith("/BrokerSubscriber") && (LocalRegistry.getInstance().findWS(EventBrokerWebService.class) != null)) {
							// If the broker is local, connect in local
							EventBrokerWebService localEventBroker = (EventBrokerWebService) LocalRegistry.getInstance().findWS(EventBrokerWebService.class);
							SubscriberBrokerManagerImpl localEventBrokerNotifier = (SubscriberBrokerManagerImpl) localEventBroker.getImplementation(SubscriberBrokerManagerImpl.class);
							notifier.subscribeOn(localEventBrokerNotifier, topicUsed);
						} else {
							notifier.subscribeOn(subscriptionAddress, topicUsed);
						}

						if (mapExecRuntime.get(collabKnownKey) == null) {
							mapExecRuntime.put(collabKnownKey, new HashMap<>());
						}
						// Event lists are created the first time an event is named under the key.
						if (mapExecRuntime.get(collabKnownKey).get(entry.getCorrespondingEvent()) == null) {
							mapExecRuntime.get(collabKnownKey).put(entry.getCorrespondingEvent(), new ArrayList<GJaxbInterpretationConfig>());
						}
						// A config is listed once per event, however many required entries name it.
						if (!mapExecRuntime.get(collabKnownKey).get(entry.getCorrespondingEvent()).contains(config)) {
							mapExecRuntime.get(collabKnownKey).get(entry.getCorrespondingEvent()).add(config);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new DeployFault(e.getMessage(), null, e);
		}

		return response;
	}

	/**
	 * Takes the config of that id off every event of the key in mapExecRuntime.
	 */
	private void removeFromExecRuntime(String collabKnownKey, String ruleId) {
		// An unknown key or id leaves the map unchanged; matching is by id, so the earlier config
		// object is removed before deploy lists the new one.
		if (mapExecRuntime.get(collabKnownKey) != null) {
			mapExecRuntime.get(collabKnownKey).values().forEach(configs -> configs.removeIf(c -> c.getId().equals(ruleId)));
		}
	}

	@Override
	public GJaxbUpdateInterpretationConfigResponse updateInterpretationConfig(GJaxbUpdateInterpretationConfig parameters) throws UpdateInterpretationConfigFault {
		// The config replaces the stored one of the same id, under the same key as deploy.
		String collabKnownKey = collabKnownKey(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
		// mapExecRuntime is not touched and no subscriptions are made, so the event lists keep
		// whichever config object deploy last listed for that id.
		mapRules.computeIfAbsent(collabKnownKey, k -> Collections.synchronizedMap(new HashMap<>())).put(parameters.getInterpretationConfig().getId(), parameters.getInterpretationConfig());
		return new GJaxbUpdateInterpretationConfigResponse();
	}

	@Override
	public GJaxbUndeployResponse undeploy(GJaxbUndeploy parameters) throws UndeployFault {
		GJaxbUndeployResponse res = new GJaxbUndeployResponse();
		try {
			// An empty id list returns an empty response without touching either map.
			if (!parameters.getRequest().getRuleId().isEmpty()) {
				String collabKnownKey = collabKnownKey(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
				if (this.mapRules != null && !this.mapRules.isEmpty()) {
					for (String ruleName : parameters.getRequest().getRuleId()) {
						if (mapRules.get(collabKnownKey) != null) {
							// An id not stored under the key is ignored, since removing it changes
							// neither map.
							mapRules.get(collabKnownKey).remove(ruleName);
							// The config no longer runs on notifications; the subscriptions stay.
							removeFromExecRuntime(collabKnownKey, ruleName);

						}
					}
				}
			}
		} catch (Exception e) {
			throw new UndeployFault(e.getMessage(), null, e);
		}
		return res;
	}

	@Override
	public GJaxbGetInterpretationConfigResponse getInterpretationConfig(GJaxbGetInterpretationConfig parameters) throws GetInterpretationConfigFault {
		GJaxbGetInterpretationConfigResponse res = new GJaxbGetInterpretationConfigResponse();
		String collabKnownKey = collabKnownKey(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
		if (mapRules.get(collabKnownKey) != null) {
			// An unknown key or id yields a response with no config set rather than a fault.
			GJaxbInterpretationConfig rule = mapRules.get(collabKnownKey).get(parameters.getRuleId());
			if (rule != null) {
				res.setInterpretationConfig(rule);
			}
		}
		return res;
	}

	@Override
	public GJaxbGetInterpretationConfigsResponse getInterpretationConfigs(GJaxbGetInterpretationConfigs parameters) throws GetInterpretationConfigsFault {
		GJaxbGetInterpretationConfigsResponse res = new GJaxbGetInterpretationConfigsResponse();
		try {

			String collabKnownKey = collabKnownKey(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
			if (mapRules.get(collabKnownKey) != null) {
				// The result order follows the inner HashMap, not the deploy order.
				for (Map.Entry<String, GJaxbInterpretationConfig> entry_rules : mapRules.get(collabKnownKey).entrySet()) {
					GJaxbInterpretationConfig rule = entry_rules.getValue();
					res.getInterpretationConfig().add(rule);
				}
			}
		} catch (Exception e) {
			throw new GetInterpretationConfigsFault(e.getMessage(), null, e);
		}
		return res;
	}

	@Override
	public GJaxbPredictResponse predict(GJaxbPredict parameters) throws PredictFault {
		try {
			// Modules are looked up by plugin name in the map that the predict service exposes.
			SPIAbstractPredictModule predictModule = predictor.getPredictModules().get(parameters.getPluginName());
			if (predictModule == null) {
				// This message reaches the caller inside PredictFault; exceptions thrown by the
				// module itself are wrapped the same way.
				throw new Exception("Impossible to find predict module: " + parameters.getPluginName());
			}

			return predictModule.predict(parameters);
		} catch (Exception e) {
			throw new PredictFault(e.getMessage(), null, e);
		}
	}

}
