/*
 * A plain holder for one online product record, filled field by field by the screen; nothing in it
 * computes or checks values. Every field starts at "" or 0, so a field that was never filled reads
 * as empty or zero rather than null. Flags are ints, like Selecionado.
 */
package pt.elsif.vautil;

/**
 * Product as the server sends it for an online client document: prices, discounts and their
 * limits, promotions, VAT, stock and flags. The screen fills it from the downloaded Produto table.
 */
public class Produto_OL {
	public String Codigo = "";
	public String Descricao = "";
	public String TipoProduto = "";
	public String Localizacao = "";
	public String Ref0 = "";
	public String Ref1 = "";
	public String RefDtValidade = "";
	public double Existencia = 0;
	public String UnidadeVenda = "";
	public String Vendedor = "";
	public String OutUniDefault = "";

	/**
	 * PrecoVenda and PrecoVendaSemIva sit beside the four price levels. Which level feeds them is
	 * decided by the code that fills the object.
	 */
	public double PrecoVenda = 0;
	public double PrecoVendaSemIva = 0;
	public double PrecoVenda1 = 0;
	public double PrecoVenda2 = 0;
	public double PrecoVenda3 = 0;
	public double PrecoVenda4 = 0;
	public double PrecoCompra = 0;
	public double PrecoCusto = 0;
	public String PrecoEmPromocao = "";
	public String DescontoEmPromocao = "";
	public double DescontoPromocaoValor = 0;

	/**
	 * There are three discount slots, each paired with its own MaxDesconto limit.
	 */
	public double Desconto1 = 0;
	public double Desconto2 = 0;
	public double Desconto3 = 0;
	public double MaxDesconto1 = 0;
	public double MaxDesconto2 = 0;
	public double MaxDesconto3 = 0;

	public String IvaTabVenda = "";
	public double IvaTaxaVenda = 0;
	public int IvaIncluido = 0;
	public int ClienteIRS = 0;
	public double ClienteIRSTaxa = 0;

	public String SAFT_SerialNumber = "";
	public String SAFT_SerialNumberT = "";

	public int Movimenta = 0;
	public int Movimenta_ClienteProdutos = 0;
	public int CtrlExistencia = 0;
	public int ProdutoDiversos = 0;
	public int ProdutoOutUni = 0;
	public int ProdutoServicos = 0;
	public int ProdutoComposicao = 0;
	public int ProdutoPreco = 0;
	public int InibirMensagemAviso = 0;
	public int CodBarras_ActivaQuant = 0;
	public double CodBarras_Quant = 0;

	public int Selecionado = 0;
}
