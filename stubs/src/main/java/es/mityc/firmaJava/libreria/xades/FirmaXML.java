// Stand-in de la librería MITyC: firma XAdES enveloped hecha con javax.xml.crypto.dsig del JDK.
package es.mityc.firmaJava.libreria.xades;

import es.mityc.javasign.pkstore.IPKStoreManager;
import es.mityc.javasign.xml.refs.ObjectToSign;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FirmaXML {

	public boolean signFile(X509Certificate certificate, DataToSign data, IPKStoreManager store, String dir, String name) {
		try {
			Document doc = data.document;
			String etsi = data.esquema.namespace;
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
			Element qualifying = doc.createElementNS(etsi, "etsi:QualifyingProperties");
			qualifying.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:etsi", etsi);
			qualifying.setAttribute("Target", "#Signature");
			Element signed = add(qualifying, "etsi:SignedProperties", null);
			signed.setAttribute("Id", "SignedProperties");
			signed.setIdAttribute("Id", true);
			Element properties = add(signed, "etsi:SignedSignatureProperties", null);
			// The etsi:Cert built here holds only a CertDigest. XAdES 1.3.2 also gives it an
			// IssuerSerial element, which the MITyC library writes and this stub leaves out.
			Element cert = add(add(properties, "etsi:SigningCertificate", null), "etsi:Cert", null);
			digest(add(cert, "etsi:CertDigest", null), DigestMethod.SHA256, Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
			if (data.addPolicy) {
				if (!"facturae31".equals(data.policyKey)) {
					return false;
				}
				Element policy = add(add(properties, "etsi:SignaturePolicyIdentifier", null), "etsi:SignaturePolicyId", null);
				add(add(policy, "etsi:SigPolicyId", null), "etsi:Identifier", "http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf");
				digest(add(policy, "etsi:SigPolicyHash", null), DigestMethod.SHA1, "Ohixl6upD6av8N7pEvDABhEL6hM=");
			}
			Element formats = add(signed, "etsi:SignedDataObjectProperties", null);
			for (ObjectToSign object : data.objects) {
				Element format = add(formats, "etsi:DataObjectFormat", null);
				format.setAttribute("ObjectReference", "#Reference-Documento");
				add(format, "etsi:Description", object.description);
				add(format, "etsi:MimeType", object.mimeType);
			}
			SignedInfo info = fac.newSignedInfo(
					fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
					Arrays.asList(
							fac.newReference("", sha256, Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, "Reference-Documento"),
							fac.newReference("#SignedProperties", sha256, null, "http://uri.etsi.org/01903#SignedProperties", null)));
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			XMLSignature signature = fac.newXMLSignature(info, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate)))),
					Collections.singletonList(fac.newXMLObject(Collections.singletonList(new DOMStructure(qualifying)), null, null, null)), "Signature", null);
			DOMSignContext context = new DOMSignContext(store.getPrivateKey(certificate), doc.getDocumentElement());
			context.setDefaultNamespacePrefix("ds");
			signature.sign(context);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, data.xmlEncoding);
			transformer.transform(new DOMSource(doc), new StreamResult(new File(dir + name)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static Element add(Node parent, String name, String text) {
		Document doc = parent.getOwnerDocument();
		Element element = doc.createElementNS(name.startsWith("ds:") ? XMLSignature.XMLNS : parent.getNamespaceURI(), name);
		element.setTextContent(text);
		parent.appendChild(element);
		return element;
	}

	private static void digest(Element parent, String algorithm, String value) {
		add(parent, "ds:DigestMethod", null).setAttribute("Algorithm", algorithm);
		add(parent, "ds:DigestValue", value);
	}
}
