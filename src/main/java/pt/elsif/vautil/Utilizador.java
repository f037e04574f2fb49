package pt.elsif.vautil;

import java.io.Serializable;

/**
 * The operator: user code, salesman, default origin and destination locations, price list mode
 * (Precario "P") and price level (PVP, "C" = the client's), and whether an expired reference may be
 * posted after a warning (NaoPermiteLanRefExpirada 0).
 */
public class Utilizador implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Utilizador = "";
	public String Vendedor = "";
	public String LocalizacaoOrigem = "";
	public String LocalizacaoDestino = "";
	public String Precario = "";
	public String PVP = "";
	public int NaoPermiteLanRefExpirada = 0;
}
