package pt.elsif.vautil;

import java.io.Serializable;

/**
 * A record picked from an online table search (a product or a client): its code and description.
 */
public class RegistoTabela_OL implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Codigo = "";
	public String Descricao = "";
}
