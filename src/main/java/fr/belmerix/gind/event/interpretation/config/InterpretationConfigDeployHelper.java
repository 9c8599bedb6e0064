/*
 * Gives the interpretation configs carried by a Deploy request, as its getter returns them, null
 * included.
 */
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;

public class InterpretationConfigDeployHelper {

	public static GJaxbInterpretationConfigs extractInterpretationConfig(GJaxbDeploy deploy) {
		return deploy.getInterpretationConfigs();
	}
}
