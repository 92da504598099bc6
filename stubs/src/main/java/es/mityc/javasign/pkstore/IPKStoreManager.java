// Stand-in de la librería MITyC: gestor de un almacén de certificados.
package es.mityc.javasign.pkstore;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public interface IPKStoreManager {

	List<X509Certificate> getSignCertificates() throws CertStoreException;

	PrivateKey getPrivateKey(X509Certificate certificate) throws CertStoreException;
}
