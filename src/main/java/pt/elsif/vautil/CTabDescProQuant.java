package pt.elsif.vautil;

/**
 * A quantity-discount row: for quantities from QuantIni to QuantFim, up to three discount
 * percentages, by record type (TipoReg) and grouping (Agrup).
 */
public class CTabDescProQuant {
	public String ChaveDescricao = "";
	public String TipoReg = "";
	public String Agrup = "";
	public double QuantIni = 0;
	public double QuantFim = 0;
	public double PerDesc1 = 0;
	public double PerDesc2 = 0;
	public double PerDesc3 = 0;
}
