/*
 * Serializable record of a client document: its type, client, totals and a flag marking it for
 * sending.
 */
package pt.elsif.vautil;

import java.io.Serializable;

public class DocCli implements Serializable{
	private static final long serialVersionUID = -6042019200892782509L;
	
	String Tipo = "";
	String Cliente = "";
	String NomeCliente = "";
	double TotMerc = 0;
	double TotDesc = 0;
	double TotIva = 0;
	double TotDoc = 0;
	boolean Enviar = false;
}
