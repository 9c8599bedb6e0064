package fr.belmerix.gind.event.ml.manager;

import fr.belmerix.gind.event.ml.MLHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

public class MLManager {

	private ServiceLoader<MLHandler> commandLoader = ServiceLoader.load(MLHandler.class);
	private Map<String, MLHandler> mlhandlers = new HashMap<>();

	public MLManager() {
		init();
	}

	private void init() {
		mlhandlers.clear();
		commandLoader.reload();
		Iterator<MLHandler> commandsIterator = commandLoader.iterator();
		while (commandsIterator.hasNext()) {
			MLHandler command = commandsIterator.next();
			// Keyed by simple class name, so a later provider with the same simple name replaces
			// an earlier one.
			mlhandlers.put(command.getClass().getSimpleName(), command);
		}
	}

	public Map<String, MLHandler> getMlhandlers() {
		// Returns the live map, not a copy.
		return mlhandlers;
	}
}
