/*
 * Hosts the ML config manager as web services. onInit checks the context, registers an
 * MLConfigManagerCommand as "mlConfigsManager" and an MLManagerNotifier as "mlNotifier", and links
 * the two. createAndStart builds the context from its arguments and starts the server in strict
 * stand-alone mode, and main feeds it from the command line.
 */
package fr.belmerix.gind.event.ml.manager;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class MLConfigManagerWebService extends SPIWebServicePrimitives {

	private String storageAddress = null;
	private Map<QName, Class<?>> jaxbMapper = new HashMap<>();

	public MLConfigManagerWebService() throws Exception {
	}

	public void onInit(Map<String, Object> context) {
		try {
			// A missing or null "storage" entry, or a non-String one at the cast below, ends in an
			// UncheckedException.
			if (context.get("storage") == null) {
				throw new UncheckedException("Configuration Error: storage cannot be null!!!");
			}
			this.storageAddress = (String) context.get("storage");

			MLConfigManagerCommand command = new MLConfigManagerCommand(context);
			registerWSImplementation("mlConfigsManager", command);
			// The ML notifier receives the notifications of the subscriptions made on deploy.
			MLManagerNotifier notifier = new MLManagerNotifier(address("mlNotifier"), command, context);
			command.setNotifier(notifier);
			registerWSImplementation("mlNotifier", notifier);
		} catch (Exception e) {
			throw new UncheckedException(e.getMessage(), e);
		}
	}

	public static MLConfigManagerWebService createAndStart(int port, String eventStorageAddr, String govAddr) throws Exception {
		MLConfigManagerWebService mlConfigManagerServer = new MLConfigManagerWebService();

		mlConfigManagerServer.start(new HashMap<String, Object>() {
			{
				put("host", "localhost");
				put("port", port);
				put("storage", eventStorageAddr);
				put("governance", govAddr);
			}
		}, SPIWebServicePrimitives.strictStandAloneMode);

		return mlConfigManagerServer;
	}

	/**
	 * Arguments: port, storage address, governance address.
	 */
	public static void main(String[] args) throws Exception {
		// Only the port is required; a missing storage or governance argument is passed as null.
		createAndStart(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
	}

}
