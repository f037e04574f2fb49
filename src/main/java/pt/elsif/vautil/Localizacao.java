package pt.elsif.vautil;

import java.io.Serializable;

/**
 * A location (warehouse): code, description, stock of the product shown and a 0/1 "on" flag.
 */
public class Localizacao implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Codigo = "";
	public String Descricao = "";
	public double Existencia = 0;
	public int Ligado = 0;
}
