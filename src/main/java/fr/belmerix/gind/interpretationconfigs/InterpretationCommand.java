/*
 * The operations of the interpretation-config manager, each taking one JAXB request and returning
 * its response, each with its own fault type. Configs are kept per collaboration and knowledge
 * space and found by rule id, as the test exercises by deploying, listing, fetching and replacing
 * them.
 */
package fr.belmerix.gind.interpretationconfigs;

import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeployResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbUpdateInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbUpdateInterpretationConfigResponse;

public interface InterpretationCommand {

	/**
	 * Deploying a rule id already stored replaces it; when the subscription fails, a fault is
	 * raised, yet the config stays stored, as the test checks.
	 */
	GJaxbDeployResponse deploy(GJaxbDeploy request) throws DeployFault;

	GJaxbUpdateInterpretationConfigResponse updateInterpretationConfig(GJaxbUpdateInterpretationConfig parameters) throws UpdateInterpretationConfigFault;

	GJaxbUndeployResponse undeploy(GJaxbUndeploy parameters) throws UndeployFault;

	GJaxbGetInterpretationConfigResponse getInterpretationConfig(GJaxbGetInterpretationConfig parameters) throws GetInterpretationConfigFault;

	GJaxbGetInterpretationConfigsResponse getInterpretationConfigs(GJaxbGetInterpretationConfigs parameters) throws GetInterpretationConfigsFault;
}
