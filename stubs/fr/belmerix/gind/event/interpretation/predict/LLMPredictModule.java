package fr.belmerix.gind.event.interpretation.predict;

import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

/**
 * Stand-in for the LLM predict module, another program: it asks no model. Its generic model is
 * built from the request: a node for the observation (named after the sensor, described by the
 * contextual data, at the point when given), the impacted assets, and an edge from the
 * observation to each of them.
 */
public class LLMPredictModule extends SPIAbstractPredictModule {

	@Override
	public GJaxbPredictResponse predict(GJaxbPredict predict) {
		GJaxbGenericModel model = new GJaxbGenericModel();
		GJaxbNode observation = new GJaxbNode();
		observation.setId("observation_" + predict.getOriginOfInputData().getEventId());
		observation.setType(GenericModelHelper.collab("Observation"));
		observation.getProperty().add(property("name", predict.getOriginOfInputData().getSensorName()));
		observation.getProperty().add(property("description", predict.getContextualData()));
		if (predict.getPoint() != null) {
			observation.setGeolocation(new GJaxbNode.Geolocation());
			observation.getGeolocation().getItemView().add(new GJaxbNode.Geolocation.ItemView());
			observation.getGeolocation().getItemView().get(0).setPoint(predict.getPoint());
		}
		model.getNode().add(observation);
		if (predict.getImpactedAssets() != null) {
			for (GJaxbNode asset : predict.getImpactedAssets().getNode()) {
				GJaxbEdge edge = new GJaxbEdge();
				edge.setId(observation.getId() + "_" + asset.getId());
				edge.setType(GenericModelHelper.collab("Concerns"));
				edge.setSource(observation);
				edge.setTarget(asset);
				model.getNode().add(asset);
				model.getEdge().add(edge);
			}
		}
		GJaxbPredictResponse res = new GJaxbPredictResponse();
		res.setPredictOutputs(new GJaxbPredictResponse.PredictOutputs());
		res.getPredictOutputs().setGenericModel(model);
		return res;
	}

	private static GJaxbProperty property(String name, String value) {
		GJaxbProperty property = new GJaxbProperty();
		property.setName(name);
		property.setValue(value);
		return property;
	}
}
