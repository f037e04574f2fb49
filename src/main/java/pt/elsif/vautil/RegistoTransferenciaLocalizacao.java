package pt.elsif.vautil;

/**
 * An origin/destination pair of pending transfers: selected to send, notes, and the error text
 * the server gave back for it.
 */
public class RegistoTransferenciaLocalizacao {
	public boolean Sel = false;
	public String LocOri = "";
	public String LocDest = "";
	public String Observacoes = "";
	public String MsgErro = "";
}
