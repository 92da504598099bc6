/*
 * Runs FirmarMain as a separate Java process on a JUnit temporary folder and checks the report it
 * writes there, facturasFirmadas.txt. Each test first writes its invoice files into the folder.
 * The child JVM gets the system properties mscapi.store and mscapi.password, which name a PKCS#12
 * file and its password. The rule gives every test a fresh, empty folder.
 */
package com.rentevik.firmarfacturasxml.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.mityc.facturae.utils.SignatureUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmarMainTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/** Ejecuta el programa como lo arranca el usuario y devuelve las líneas del informe */
	private List<String> firmar() throws Exception {
		// waitFor blocks until the child exits, so the report is complete before it is read. The
		// exit code is ignored, and if no report was written, readAllLines throws.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.awt.headless=true", "-Dmscapi.store=stubs/almacen.p12", "-Dmscapi.password=prueba",
				FirmarMain.class.getName(), carpeta.getRoot().getPath()).inheritIO().start().waitFor();
		return Files.readAllLines(new File(carpeta.getRoot(), "facturasFirmadas.txt").toPath());
	}

	private void factura(String nombre, String contenido) throws Exception {
		Files.write(carpeta.newFile(nombre).toPath(), contenido.getBytes("UTF-8"));
	}

	@Test
	public void firmaLasFacturasConElCertificadoDeLaPrimera() throws Exception {
		factura("a.xml", "<Facturae><Importe>100</Importe></Facturae>");
		factura("b.xml", "<Facturae><Importe>200</Importe></Facturae>");
		// An unclosed root element cannot be parsed, so c.xml must be reported as an error while
		// the other two invoices are still signed.
		factura("c.xml", "<Facturae>");
		List<String> informe = firmar();
		assertTrue(informe.get(2), informe.get(2).startsWith("c.xml\t\tError al firmar: "));
		assertEquals(Arrays.asList("b.xml\t\tFirmada", "a.xml\t\tFirmada"), informe.subList(3, 5));
		// validateSignature throws on a bad signature, so these calls also check that both files
		// in firmadas/ are valid. Equal certificates show that both invoices were signed with the
		// same one.
		Object certificado = SignatureUtil.validateSignature(new File(carpeta.getRoot(), "firmadas/b.xsig")).get("sign.certificate");
		assertEquals(certificado, SignatureUtil.validateSignature(new File(carpeta.getRoot(), "firmadas/a.xsig")).get("sign.certificate"));
	}

	@Test
	public void informaCuandoNoHayFacturas() throws Exception {
		// With no invoices in the folder, the first line of the report must be the not-found
		// error.
		String linea = firmar().get(0);
		assertTrue(linea, linea.startsWith("Error antes de firmar: Ficheros xml no encontrados en"));
	}
}
