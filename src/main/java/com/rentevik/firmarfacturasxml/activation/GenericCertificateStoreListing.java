package com.rentevik.firmarfacturasxml.activation;

import es.mityc.javasign.pkstore.CertStoreException;
import es.mityc.javasign.pkstore.IPKStoreManager;

/**
 * Clase base para el listado de los certificados de un almacén
 */
public abstract class GenericCertificateStoreListing {

	/**
	 * Obtención del gestor de almacén de certificados para cargar la lista de los mismos
	 */
	protected abstract IPKStoreManager getPKStoreManager() throws CertStoreException;

}
