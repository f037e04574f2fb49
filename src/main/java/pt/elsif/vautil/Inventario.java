package pt.elsif.vautil;

/**
 * One ProdutosInventario row as the screens use it: product and location, references (Ref0, Ref1,
 * expiry date "yyyy-MM-dd"), stock on hand, the quantity entered and a 0/1 selection flag.
 */
public class Inventario {
	public int NumRegisto = 0;
	public String Produto = "";
	public String ProdutoDescricao = "";
	public String CodigoBarras = "";
	public String Identifica = "";
	public String Localizacao = "";
	public String Ref0 = "";
	public String Ref1 = "";
	public String RefDtValidade = "";
	public double Existencia = 0;
	public double Quantidade = 0;
	public int CtrlExistencia = 0;
	public int Inventariado = 0;
	public int Selecionado = 0;
	public String TipoProduto = "";
	public String IvaTabVenda = "";
	public String IvaTabCompra = "";
	public String UnidadeVenda = "";
	public int OutUnidades = 0;
	public String OutUniCod = "";
	public String Grupo = "";
	public String Familia = "";
	public String SubFamilia = "";
}
