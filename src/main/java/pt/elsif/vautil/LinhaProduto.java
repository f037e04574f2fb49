package pt.elsif.vautil;

import java.io.Serializable;

/**
 * A product line of an online client document, handed to the edit screen.
 */
public class LinhaProduto implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Identifica = "";
	public String Codigo = "";
	public String Localizacao = "";
	public String Ref0 = "";
	public String Ref1 = "";
	public String RefDtValidade = "";
	public String UnidadeVenda = "";
	public String PVPAplicado = "";
	public double Quantidade = 0;
	public double Preco = 0;
	public double Desconto1 = 0;
	public double Desconto2 = 0;
	public double Desconto3 = 0;
	public String Observacoes = "";
	public String SAFT_SerialNumber = "";
}
