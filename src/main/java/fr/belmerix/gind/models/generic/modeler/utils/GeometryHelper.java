/*
 * Converts a generic-model node's geolocation into JTS multi-polygons and draws random points
 * inside a polygon, sharing one GeometryFactory and one Random. Each polygon of an item view
 * becomes a shell without holes. An item view without multiPolygons is skipped, and a node without
 * geolocation gives an empty list.
 */
package fr.belmerix.gind.models.generic.modeler.utils;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GeometryHelper {

	private static final GeometryHelper INSTANCE = new GeometryHelper();
	private final GeometryFactory factory = new GeometryFactory();
	private final Random random = new Random();

	public static GeometryHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * One multi-polygon per item view of the node that has multiPolygons, x being the longitude
	 * and y the latitude. An open ring is closed on its first point.
	 */
	public List<Geometry> extractGeometryFromGJaxbNode(GJaxbNode node) {
		List<Geometry> res = new ArrayList<>();
		if (node.getGeolocation() == null) {
			return res;
		}
		for (GJaxbNode.Geolocation.ItemView itemView : node.getGeolocation().getItemView()) {
			if (itemView.isSetMultiPolygons()) {
				List<Polygon> polygons = new ArrayList<>();
				for (GJaxbMultiPolygons.Polygon polygon : itemView.getMultiPolygons().getPolygon()) {
					List<Coordinate> ring = new ArrayList<>();
					for (GJaxbPointType point : polygon.getPoint()) {
						ring.add(new Coordinate(point.getLongitude(), point.getLatitude()));
					}
					// JTS needs a closed ring of zero or at least four points. Three points A, B,
					// C become A, B, C, A; two points A, B become A, B, A, which makes
					// createLinearRing throw. An empty ring stays empty and gives an empty
					// polygon.
					if (!ring.isEmpty() && !ring.getFirst().equals2D(ring.getLast())) {
						ring.add(ring.getFirst());
					}
					polygons.add(factory.createPolygon(factory.createLinearRing(ring.toArray(new Coordinate[0])), null));
				}
				res.add(factory.createMultiPolygon(polygons.toArray(new Polygon[0])));
			}
		}
		return res;
	}

	/**
	 * A random point inside the polygon, drawn in its envelope until one falls inside.
	 */
	public Point generateRandomPointInsidePolygon(Polygon polygon) {
		Envelope envelope = polygon.getEnvelopeInternal();
		Point point;
		do {
			// Rejection sampling: the expected number of draws is the envelope's area divided by
			// the polygon's, so a triangle filling half its box takes two draws on average.
			point = factory.createPoint(new Coordinate(envelope.getMinX() + random.nextDouble() * envelope.getWidth(), envelope.getMinY() + random.nextDouble() * envelope.getHeight()));
		} while (!polygon.contains(point));
		return point;
	}
}
