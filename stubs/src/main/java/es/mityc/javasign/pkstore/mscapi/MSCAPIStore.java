// Stand-in del almacén de certificados de Windows: un fichero PKCS#12 nombrado por la propiedad mscapi.store.
package es.mityc.javasign.pkstore.mscapi;

import es.mityc.javasign.pkstore.CertStoreException;
import es.mityc.javasign.pkstore.DefaultPassStoreKS;
import es.mityc.javasign.pkstore.IPKStoreManager;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MSCAPIStore implements IPKStoreManager {

	private final KeyStore ks;
	private final char[] password;

	public MSCAPIStore(DefaultPassStoreKS pass) throws CertStoreException {
		password = pass.getPassword();
		try {
			ks = KeyStore.getInstance("PKCS12");
			// Without the mscapi.store property or its file, this throws CertStoreException. The
			// MITyC class reads the Windows store and has no file to open.
			FileInputStream in = new FileInputStream(System.getProperty("mscapi.store"));
			try {
				ks.load(in, password);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new CertStoreException("No se puede abrir el almacén", e);
		}
	}

	public List<X509Certificate> getSignCertificates() throws CertStoreException {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					certificates.add((X509Certificate) ks.getCertificate(alias));
				}
			}
			return certificates;
		} catch (Exception e) {
			throw new CertStoreException("Error al leer el almacén", e);
		}
	}

	public PrivateKey getPrivateKey(X509Certificate certificate) throws CertStoreException {
		try {
			return (PrivateKey) ks.getKey(ks.getCertificateAlias(certificate), password);
		} catch (Exception e) {
			throw new CertStoreException("Error al leer el almacén", e);
		}
	}
}
