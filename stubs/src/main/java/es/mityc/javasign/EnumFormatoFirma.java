// Stand-in de la librería MITyC: formatos de firma.
package es.mityc.javasign;

public enum EnumFormatoFirma { XAdES_BES }
