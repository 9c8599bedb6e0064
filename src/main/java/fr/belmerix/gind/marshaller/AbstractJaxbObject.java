package fr.belmerix.gind.marshaller;

/**
 * Superclass of every class generated from the XSDs (see the globalBindings in genericmodel.xsd).
 */
public abstract class AbstractJaxbObject {
}
