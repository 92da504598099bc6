// Stand-in de la librería MITyC: datos y opciones de una firma XAdES.
package es.mityc.firmaJava.libreria.xades;

import es.mityc.javasign.EnumFormatoFirma;
import es.mityc.javasign.xml.refs.ObjectToSign;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class DataToSign {

	/**
	 * No stub reads xadesFormat or enveloped, so signing stays enveloped; the MITyC library uses
	 * both settings.
	 */
	EnumFormatoFirma xadesFormat;
	XAdESSchemas esquema;
	String policyKey;
	boolean addPolicy;
	String xmlEncoding;
	boolean enveloped;
	List<ObjectToSign> objects = new ArrayList<ObjectToSign>();
	Document document;

	public void setXadesFormat(EnumFormatoFirma xadesFormat) {
		this.xadesFormat = xadesFormat;
	}

	public void setEsquema(XAdESSchemas esquema) {
		this.esquema = esquema;
	}

	public void setPolicyKey(String policyKey) {
		this.policyKey = policyKey;
	}

	public void setAddPolicy(boolean addPolicy) {
		this.addPolicy = addPolicy;
	}

	public void setXMLEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	public void setEnveloped(boolean enveloped) {
		this.enveloped = enveloped;
	}

	public void addObject(ObjectToSign object) {
		objects.add(object);
	}

	public void setDocument(Document document) {
		this.document = document;
	}
}
