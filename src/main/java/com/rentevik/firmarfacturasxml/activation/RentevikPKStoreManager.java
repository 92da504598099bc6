package com.rentevik.firmarfacturasxml.activation;

import es.mityc.javasign.pkstore.CertStoreException;
import es.mityc.javasign.pkstore.DefaultPassStoreKS;
import es.mityc.javasign.pkstore.IPKStoreManager;
import es.mityc.javasign.pkstore.mscapi.MSCAPIStore;

import org.apache.log4j.Logger;

/**
 * Clase que realiza la obtención del almacén de certificados en Windows
 */
public class RentevikPKStoreManager extends GenericCertificateStoreListing {

	
	/**
	 * Obtención del gestor de almacén de certificados para cargar la lista de los mismos
	 */
	@Override
	protected IPKStoreManager getPKStoreManager() throws CertStoreException {
		IPKStoreManager mscapiStoreManager;
		// The certificates come from the Windows store through MSCAPI.
		try {
			mscapiStoreManager = new MSCAPIStore(new DefaultPassStoreKS());
		} catch (CertStoreException e) {
			Logger.getLogger(RentevikPKStoreManager.class).error(e.toString());
			// The CertStoreException is rethrown as an unchecked exception, so callers never see
			// the declared checked type. Its message goes only to the log.
			throw new RuntimeException("Error al crear el almacén");
		}
		return mscapiStoreManager;
	}

}
