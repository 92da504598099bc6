// Stand-in de la librería MITyC: objeto a firmar con su descripción y tipo mime.
package es.mityc.javasign.xml.refs;

import java.net.URI;

public class ObjectToSign {

	public final String description;
	public final String mimeType;

	public ObjectToSign(AllXMLToSign toSign, String description, String identifier, String mimeType, URI encoding) {
		this.description = description;
		this.mimeType = mimeType;
	}
}
