package pt.elsif.vautil;

/**
 * A column of ListViewManager: the query column it shows (Campo), its caption, its width,
 * alignment (0 left, 1 right, 2 centre), data type (0 text, 1 date "yyyy-MM-dd", 2 number shown
 * with CasasDecimais decimals, 3 value list such as "0:Não;1:Sim;"), whether the text may wrap
 * over several lines, and whether the column takes the width left over in the grid.
 * A width of 0 hides the column; its values can still be read.
 */
public class ListViewColumn {
	public String Campo = "";
	public String Titulo = "";
	public int Largura = 0;
	public int Alinhamento = 0;
	public int TipoDados = 0;
	public String Valores = "";
	public int CasasDecimais = 0;
	public boolean QuebraLinha = false;
	public boolean Expande = false;
	public int paddingLeft = 0;

	public ListViewColumn(String campo, String titulo, int largura, int alinhamento, int tipoDados,
			String valores, int casasDecimais) {
		this(campo, titulo, largura, alinhamento, tipoDados, valores, casasDecimais, false, false);
	}

	public ListViewColumn(String campo, String titulo, int largura, int alinhamento, int tipoDados,
			String valores, int casasDecimais, boolean quebraLinha, boolean expande) {
		Campo = campo;
		Titulo = titulo;
		Largura = largura;
		Alinhamento = alinhamento;
		TipoDados = tipoDados;
		Valores = valores;
		CasasDecimais = casasDecimais;
		QuebraLinha = quebraLinha;
		Expande = expande;
	}
}
