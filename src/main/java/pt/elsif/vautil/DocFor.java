/*
 * Serializable record of a supplier document: its type, supplier, name and a flag marking it for
 * sending.
 */
package pt.elsif.vautil;

import java.io.Serializable;

public class DocFor implements Serializable{
	private static final long serialVersionUID = -7907888980793490803L;
	String Tipo = "";
	String Fornecedor = "";
	String NomeFornecedor = "";
	boolean Enviar = false;
}
