// Stand-in de la librería MITyC: error del almacén de certificados.
package es.mityc.javasign.pkstore;

public class CertStoreException extends Exception {

	public CertStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
