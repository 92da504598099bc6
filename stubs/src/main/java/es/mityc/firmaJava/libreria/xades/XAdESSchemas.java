// Stand-in de la librería MITyC: esquemas XAdES con su espacio de nombres.
package es.mityc.firmaJava.libreria.xades;

public enum XAdESSchemas {
	XAdES_132("http://uri.etsi.org/01903/v1.3.2#");

	final String namespace;

	XAdESSchemas(String namespace) {
		this.namespace = namespace;
	}
}
