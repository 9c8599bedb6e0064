package fr.belmerix.gind.event.interpretation.predict;

import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;

/**
 * A predict module, found by SPIPredictModuleService through META-INF/services and named by
 * its class simple name.
 */
public abstract class SPIAbstractPredictModule {

	public abstract GJaxbPredictResponse predict(GJaxbPredict predict) throws Exception;
}
