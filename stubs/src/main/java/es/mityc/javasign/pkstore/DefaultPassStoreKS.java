// Stand-in de la librería MITyC: da la contraseña del almacén, leída de la propiedad mscapi.password.
package es.mityc.javasign.pkstore;

public class DefaultPassStoreKS {

	public char[] getPassword() {
		return System.getProperty("mscapi.password", "").toCharArray();
	}
}
