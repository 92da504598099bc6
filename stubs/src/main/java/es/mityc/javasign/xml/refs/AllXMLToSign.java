// Stand-in de la librería MITyC: referencia al documento XML entero.
package es.mityc.javasign.xml.refs;

public class AllXMLToSign {
}
