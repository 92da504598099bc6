// Stand-in de la librería MITyC de Facturae: firma con el primer certificado del almacén y valida firmas.
package es.mityc.facturae.utils;

import es.mityc.firmaJava.libreria.xades.DataToSign;
import es.mityc.firmaJava.libreria.xades.FirmaXML;
import es.mityc.firmaJava.libreria.xades.XAdESSchemas;
import es.mityc.javasign.EnumFormatoFirma;
import es.mityc.javasign.pkstore.CertStoreException;
import es.mityc.javasign.pkstore.DefaultPassStoreKS;
import es.mityc.javasign.pkstore.IPKStoreManager;
import es.mityc.javasign.pkstore.mscapi.MSCAPIStore;
import es.mityc.javasign.xml.refs.AllXMLToSign;
import es.mityc.javasign.xml.refs.ObjectToSign;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureUtil {

	public static File sign(File facturae, String pathSignedFile) throws Exception {
		IPKStoreManager store = new MSCAPIStore(new DefaultPassStoreKS());
		List<X509Certificate> certificates = store.getSignCertificates();
		if (certificates.isEmpty()) {
			throw new CertStoreException("No hay certificados de firma en el almacén", null);
		}
		DataToSign dataToSign = new DataToSign();
		dataToSign.setXadesFormat(EnumFormatoFirma.XAdES_BES);
		dataToSign.setEsquema(XAdESSchemas.XAdES_132);
		dataToSign.setPolicyKey("facturae31");
		dataToSign.setAddPolicy(true);
		dataToSign.setXMLEncoding("UTF-8");
		dataToSign.setEnveloped(true);
		dataToSign.addObject(new ObjectToSign(new AllXMLToSign(), "Description", null, "text/xml", null));
		dataToSign.setDocument(parse(facturae));
		if (!new FirmaXML().signFile(certificates.get(0), dataToSign, store, "", pathSignedFile)) {
			throw new Exception("No se ha podido firmar " + facturae.getName());
		}
		return new File(pathSignedFile);
	}

	public static Map<String, Object> validateSignature(File signed) throws Exception {
		Document doc = parse(signed);
		String encoded = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)));
		DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(),
				doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		context.setIdAttributeNS((Element) doc.getElementsByTagNameNS("*", "SignedProperties").item(0), null, "Id");
		if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
			throw new Exception("La firma de " + signed.getName() + " no es válida");
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sign.certificate", certificate);
		return result;
	}

	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(file);
	}
}
