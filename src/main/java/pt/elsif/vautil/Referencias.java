package pt.elsif.vautil;

import java.io.Serializable;

/**
 * A Ref0/Ref1/expiry-date combination of a product and its stock. Serializable because
 * frmDadosProdutos keeps its list in the saved instance state.
 */
public class Referencias implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Ref0 = "";
	public String Ref1 = "";
	public String RefDtValidade = "";
	public double Existe = 0;
}
