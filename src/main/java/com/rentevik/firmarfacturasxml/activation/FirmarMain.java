/*
 * Signs each XML invoice in the folder given as the only argument, writing signed copies with an
 * .xsig name into a "firmadas" subfolder and one status line per invoice into facturasFirmadas.txt
 * in that folder. main first configures log4j, then checks the folder, then collects and sorts the
 * candidate files, then signs them in one loop. Until a certificate has been obtained, each file
 * is signed through SignatureUtil and the certificate is read back from the resulting signature.
 * Later files are signed directly with FirmaXML, using that certificate and the store from
 * RentevikPKStoreManager. Any error before the loop logs it, shows a dialog and exits with -1.
 */
package com.rentevik.firmarfacturasxml.activation;

import es.mityc.facturae.utils.SignatureUtil;
import es.mityc.firmaJava.libreria.xades.DataToSign;
import es.mityc.firmaJava.libreria.xades.FirmaXML;
import es.mityc.firmaJava.libreria.xades.XAdESSchemas;
import es.mityc.javasign.EnumFormatoFirma;
import es.mityc.javasign.xml.refs.AllXMLToSign;
import es.mityc.javasign.xml.refs.ObjectToSign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;

public class FirmarMain {

	public static void main(String[] args) {
		
		try {
            // The path is relative to the working directory, and a failure here ends the run
            // before the argument is even checked.
            PropertyConfigurator.configure(System.getProperty("user.dir") +"/configuration/log.properties");
        } catch (Exception e) {
            Logger.getLogger( FirmarMain.class).error("Error en la inicialización " + (e.getMessage()) );
            JOptionPane.showMessageDialog( null, "Error en la inicialización " + e.getMessage() );
            System.exit( -1);
        }
		
			
		// Exactly one non-blank argument is required; zero or two or more arguments all take this
		// exit.
		if ( args.length != 1 || args[0].trim().length() == 0 ) {
			Logger.getLogger( FirmarMain.class).error( "Debe pasar por parametro la ruta de la carpeta donde se encuentren las facturas en formato xml." );
			JOptionPane.showMessageDialog( null, "Error:\nDebe pasar por parametro la ruta de la carpeta donde se encuentren las facturas en formato xml." );
			System.exit( -1 );
		}
		
		File inputFolder = null;
		File outputFolder = null;
		List<File> files = new ArrayList<File>();
		FileOutputStream report = null;
		PrintWriter rw = null;
		
		try {
		    inputFolder = new File(args[0]);
		    if ( !inputFolder.exists() ) {
				Logger.getLogger( FirmarMain.class ).error( "Carpeta " + args[0]  + " no encontrada" );
				JOptionPane.showMessageDialog( null, "Carpeta " + args[0] + " no encontrada" );
				System.exit( -1 );
			}
		    if ( !inputFolder.isDirectory() ) {
				Logger.getLogger( FirmarMain.class ).error( args[0] + " no corresponde a la ruta de una carpeta." );
				JOptionPane.showMessageDialog( null, args[0]+ " no corresponde a la ruta de una carpeta." );
				System.exit( -1 );
			}
		    //Creamos carpeta facturas firmadas si no existe
		    outputFolder = new File(inputFolder.getAbsolutePath()+"/firmadas/");
		    // mkdir creates only the last level, which is enough because the input folder has
		    // already been checked to exist.
		    if ( !outputFolder.exists() ) {
		    	if (!outputFolder.mkdir()) {
		    		Logger.getLogger( FirmarMain.class ).error( "No se ha podido crear la carpeta destino: " + inputFolder.getAbsolutePath()+"/firmadas/");
					JOptionPane.showMessageDialog( null, "No se ha podido crear la carpeta destino: " + inputFolder.getAbsolutePath()+"/firmadas/");
					System.exit( -1 );	
		    	}
			}
		  //Creamos el fichero report si no existe
		    File reportFile = new File(inputFolder.getAbsolutePath()+"/facturasFirmadas.txt");
		    if ( !reportFile.exists() ) {
		    	if (!reportFile.createNewFile()) {
		    		Logger.getLogger( FirmarMain.class ).error( "No se ha podido crear el fichero destino: " + inputFolder.getAbsolutePath()+"/facturasFirmadas.txt");
					JOptionPane.showMessageDialog( null, "No se ha podido crear el fichero destino: " + inputFolder.getAbsolutePath()+"/facturasFirmadas.txt");
					System.exit( -1 );	
		    	}
			}
		    // FileOutputStream truncates an existing report, so each run replaces the previous
		    // run's list.
		    report = new FileOutputStream(reportFile);
		    rw = new PrintWriter(report);
		    
		    // The listing is not recursive, and the isFile test below skips the firmadas subfolder
		    // itself.
		    File[] fIn = inputFolder.listFiles();
		 
		    for(int i=0;i<fIn.length;i++){
		    	if(fIn[i].isFile()){
		    		// The test is a case-insensitive substring match, so "A.XML" and "a.xml.bak"
		    		// are both picked up.
		    		if (fIn[i].getName().toLowerCase().contains(".xml")){
		    			files.add(fIn[i]);
		    		}
		    	}
		    }
		    
			// An empty list is reported in the report file as well as the log before exiting.
			if(files.size()<=0){
				rw.println( "Error antes de firmar: Ficheros xml no encontrados en " + args[0]);
				rw.close();
    			try {report.close();} catch (IOException exep) {/* Ignoramos */}
    			Logger.getLogger( FirmarMain.class ).error( "Ficheros xml no encontrados en " + args[0] );
				JOptionPane.showMessageDialog( null, "Ficheros xml no encontrados en " + args[0]);
				System.exit( -1 );
			}else{
					// Sorts by name in descending order, so "b.xml" comes before "a.xml" and the
					// last name alphabetically is the first to be signed.
					Collections.sort(files, new Comparator<File>(){
	                public int compare(File o1, File o2) {
	                return o2.getName().compareTo(o1.getName());
	                }});
			}
		}catch(Exception e) {
			// rw and report stay null if the failure happened before they were opened.
			if(rw!=null){
				rw.println( "Error antes de firmar: "+e.getMessage());
				rw.close();
			}
			if(report!=null){
				try {report.close();} catch (IOException exep) {/* Ignoramos */}
			}
			Logger.getLogger( FirmarMain.class).error( "Error grave. No se ha podido realizar el proceso de firmas:\n"+ e.getMessage() );
			JOptionPane.showMessageDialog( null, "Error grave. No se ha podido realizar el proceso de firmas:\n"+ e.getMessage() );
			System.exit(-1);
		}
		
		
		
		// A null certificate selects the first branch of the loop; it stays null until a signature
		// has been read back successfully.
		X509Certificate certificate = null; 
		FirmaXML firma = new FirmaXML();
		RentevikPKStoreManager store = new RentevikPKStoreManager();
				
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// XML Signature needs to be namespace aware
		dbf.setNamespaceAware(true);

		rw.println( "LISTA DE FACTURAS FIRMADAS:" );
		rw.println( "\t" );

		
		for(int i=0;i<files.size();i++){
			// La primera factura se firma seleccionando el certificado; las siguientes reutilizan ese certificado
		    if (certificate == null) {
		    	File signedFactura = null;
		    	try {
					Logger.getLogger( FirmarMain.class).info( "Firmando " + files.get(i).getName() );
					// The output name replaces ".xml" case-sensitively on the original name, so
					// "a.xml" becomes firmadas/a.xsig.
					signedFactura = SignatureUtil.sign( files.get(i), outputFolder.getAbsolutePath() +"/"+files.get(i).getName().replace(".xml",".xsig"));
		    		Logger.getLogger( FirmarMain.class).info( "Firmado OK "+files.get(i).getName()  );
		    		rw.println( files.get(i).getName()+"\t"+"\t"+"Firmada");
		    	} catch (Exception exp) {
		    		rw.println( files.get(i).getName()+"\t"+"\t"+"Error al firmar: " +exp.getMessage());
		    		Logger.getLogger( FirmarMain.class).error( files.get(i).getName()+"\t"+"\t"+"Error al firmar: " +exp.getMessage());
		    		// Skipping here leaves certificate null, so the next file also goes through
		    		// SignatureUtil.
		    		continue;
		    	} 

		    	try {
					Logger.getLogger( FirmarMain.class).info( "Buscamos el certificado" );
		    		// The certificate is taken from the validation map under "sign.certificate".
		    		// If this fails, the file is still reported as signed, but the next file
		    		// repeats the first branch.
		    		Map<?,?> map = SignatureUtil.validateSignature(signedFactura);
					certificate = (X509Certificate) map.get("sign.certificate");
				} catch (Exception exp) {
					Logger.getLogger( FirmarMain.class).error("Error en la obtencion del certificado: "+exp.getMessage() );
				}
		    } else {
			try {
				// Crea el documento, lectura su contenido desde el archivo.
				Document docU =	dbf.newDocumentBuilder().parse(files.get(i));
				DataToSign dataToSign = new DataToSign();
				// Builds an enveloped XAdES-BES signature with schema 1.3.2 and the facturae31
				// policy over the whole document.
				dataToSign.setXadesFormat(EnumFormatoFirma.XAdES_BES);
	
				dataToSign.setEsquema(XAdESSchemas.XAdES_132);
				dataToSign.setPolicyKey("facturae31");
				dataToSign.setAddPolicy(true);
				dataToSign.setXMLEncoding("UTF-8");
				dataToSign.setEnveloped(true);
				dataToSign.addObject(new ObjectToSign(new AllXMLToSign(), "Description", null, "text/xml", null));
				
		
				dataToSign.setDocument(docU);

				Logger.getLogger( FirmarMain.class).info( "Firmando " + files.get(i).getName() );
				// Each call builds a new store. A false result is reported as an error, and the
				// loop goes on to the next file.
				if (firma.signFile(certificate, dataToSign, store.getPKStoreManager(),
						outputFolder.getAbsolutePath(), "/" + files.get(i).getName().toLowerCase().replace(".xml",".xsig"))) {
					rw.println( files.get(i).getName() + "\t" + "\t"+"Firmada" );
					Logger.getLogger( FirmarMain.class).info( "Firmado OK "+files.get(i).getName());
				} else {
					// Algun error ha surgido al intentar realizar la firma
					rw.println( files.get(i).getName()+ "\t"+ "\t"+ "Error al firmar: No se ha podido usar el certificado seleccionado previamente" );
					Logger.getLogger( FirmarMain.class).info( files.get(i).getName()+ "\t"+ "\t"+ "Error al firmar: No se ha podido usar el certificado seleccionado previamente" );
				}
			} catch (Exception exp) {
				rw.println( files.get(i).getName()+ "\t" + "\t"+ "Error al firmar: " + exp.getMessage());
				Logger.getLogger( FirmarMain.class).error( files.get(i).getName()+ "\t" + "\t"+ "Error al firmar: " + exp.getMessage());
				}
			}
		}

		// Closing the writer flushes every status line written during the loop into the report
		// file.
		rw.close();
		try {report.close();} catch (IOException exep) {/* Ignoramos */}
		Logger.getLogger( FirmarMain.class).info( "Proceso terminado" );
		System.exit(-1);
	}
}
