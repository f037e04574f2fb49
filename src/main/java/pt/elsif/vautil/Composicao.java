package pt.elsif.vautil;

/**
 * A component line of a composite product: code, description, location, quantity, price, stock
 * and a 0/1 selection flag.
 */
public class Composicao {
	public int NumRegisto = 0;
	public int Selecionado = 0;
	public String Codigo = "";
	public String Descricao = "";
	public double Quantidade = 0;
	public double Preco = 0;
	public String Localizacao = "";
	public double Existencia = 0;
}
