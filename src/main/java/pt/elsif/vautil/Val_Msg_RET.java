package pt.elsif.vautil;

/**
 * A check's result: Val (0 = warning, ask before going on) and the message to show.
 */
public class Val_Msg_RET {
	public int Val = 0;
	public String Msg = "";
}
