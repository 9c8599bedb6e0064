/*
 * Loads the predict modules that ServiceLoader finds, once, at construction, and keeps them by
 * class simple name; of two modules sharing a simple name, the one loaded last stays.
 */
package fr.belmerix.gind.event.interpretation.predict;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class SPIPredictModuleService {

	private Map<String, SPIAbstractPredictModule> predictModules = new HashMap<>();

	public SPIPredictModuleService(Map<String, Object> context) {
		// Keyed by simple class name, as a config's module names it.
		for (SPIAbstractPredictModule module : ServiceLoader.load(SPIAbstractPredictModule.class)) {
			predictModules.put(module.getClass().getSimpleName(), module);
		}
	}

	public Map<String, SPIAbstractPredictModule> getPredictModules() {
		return predictModules;
	}
}
