package pt.elsif.vautil;

/**
 * An entry made in this session: the record number and the mode ("N" inserted, "A" changed).
 */
public class CLancEfect {
	public long NumRegisto = 0;
	public String Modo = "";

	public CLancEfect(long numRegisto, String modo) {
		NumRegisto = numRegisto;
		Modo = modo;
	}
}
