/*
 * Finds MLHandler implementations through ServiceLoader when constructed and exposes them keyed by
 * simple class name.
 */
package fr.belmerix.gind.event.ml.manager;

import fr.belmerix.gind.event.ml.MLHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

public class MLManager {

	private ServiceLoader<MLHandler> handlerLoader = ServiceLoader.load(MLHandler.class);
	private Map<String, MLHandler> mlhandlers = new HashMap<>();

	public MLManager() {
		init();
	}

	private void init() {
		mlhandlers.clear();
		handlerLoader.reload();
		Iterator<MLHandler> handlersIterator = handlerLoader.iterator();
		while (handlersIterator.hasNext()) {
			MLHandler handler = handlersIterator.next();
			// Two implementations sharing a simple name in different packages collide; the later
			// one replaces the earlier.
			mlhandlers.put(handler.getClass().getSimpleName(), handler);
		}
	}

	public Map<String, MLHandler> getMlhandlers() {
		return mlhandlers;
	}
}
