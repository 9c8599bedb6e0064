/*
 * Runs a predict request on the module named by its plugin name; failures come as PredictFault.
 */
package fr.belmerix.gind.interpretationconfigs;

import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;

public interface PredictCommand {

	GJaxbPredictResponse predict(GJaxbPredict parameters) throws PredictFault;
}
